/*
 * Turns a held two-second use into the start of a FrostRite eight blocks ahead of the player. The
 * checks in problem are run on the server at both ends of the use. At the start they refuse the
 * use with an overlay message and a soft sound. At the finish they run again, since the player may
 * have moved or turned during the wait. spot locates the ground ahead and needs a 5×5 footprint
 * clear of colliding blocks for nine blocks up. problem also uses spot, and finishUsingItem reads
 * the same spot to place the rite.
 */
package dev.talvilor.frostlord;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Frostbound Crown. Use it for two seconds to start a {@link FrostRite} ahead of you, which calls a Frost Lord.
 *
 * <p>Summoning needs a biome cold enough to snow, sky overhead, a clear room on the ground ahead, and no other Frost Lord
 * or rite nearby.
 */
public class FrostboundCrownItem extends Item {

  /** Ticks of use before the rite starts. */
  private static final int USE_TICKS = 40;
  /** How far ahead of you the Lord is called. */
  static final double AHEAD = 8.0;
  /** The room: clear within this square footprint... */
  static final int ROOM_RADIUS = 2;
  /** ...and this many blocks tall. */
  static final int ROOM_HEIGHT = 9;

  /**
   * Item settings such as stack size come from the caller's properties.
   */
  public FrostboundCrownItem(Properties properties) {
    super(properties);
  }

  @Override
  public InteractionResult use(Level level, Player player, InteractionHand hand) {
    // The client skips the checks and starts using at once; the server's FAIL result is what stops
    // a refused use.
    if (level instanceof ServerLevel sl) {
      String problem = problem(sl, player);
      if (problem != null) {
        player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.frostbound_crown." + problem));
        sl.playSound(null, player.getX(), player.getY(), player.getZ(), FrostLord.CROWN.get(),
            SoundSource.PLAYERS, 0.5f, 1.6f);
        // FAIL returns before startUsingItem, so a refused crown never begins its 40-tick wait.
        return InteractionResult.FAIL;
      }
      sl.playSound(null, player.getX(), player.getY(), player.getZ(), FrostLord.CROWN.get(), SoundSource.PLAYERS, 2.0f, 0.8f);
    }
    player.startUsingItem(hand);
    return InteractionResult.CONSUME;
  }

  @Override
  public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
    // Fires on the server on every fourth remaining tick, giving ten snow puffs over the 40-tick
    // use, about head height above the user.
    if (level instanceof ServerLevel sl && remaining % 4 == 0) {
      sl.sendParticles(ParticleTypes.SNOWFLAKE, entity.getX(), entity.getY() + 2.6, entity.getZ(), 6, 0.3, 0.3, 0.3, 0.05);
    }
  }

  @Override
  public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
    // Client-side finishes, and non-player users, return the crown unchanged and start nothing.
    if (!(level instanceof ServerLevel sl) || !(entity instanceof Player player)) return stack;
    String problem = problem(sl, player);
    BlockPos spot = spot(sl, player);
    // problem already fails when spot is null, so "cramped" stands in only if the spot check
    // disagrees in this same call.
    if (problem != null || spot == null) {
      player.sendOverlayMessage(Component.translatable(
          "message.forsaken_bosses.frostbound_crown." + (problem != null ? problem : "cramped")));
      return stack;
    }
    FrostRite rite = new FrostRite(FrostLord.RITE.get(), sl);
    // Centred on top of the ground block.
    rite.setPos(spot.getX() + 0.5, spot.getY() + 1.0, spot.getZ() + 0.5);
    // The rite learns who called it before it enters the world.
    rite.setup(player);
    sl.addFreshEntity(rite);
    player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.frostbound_crown.started"));
    // A 100-tick cooldown applies even in creative mode, where the crown is not used up.
    player.getCooldowns().addCooldown(stack, 100);
    if (!player.getAbilities().instabuild) stack.shrink(1);
    return stack;
  }

  @Override
  public int getUseDuration(ItemStack stack, LivingEntity user) {
    // Forty ticks is two seconds at the normal twenty ticks per second; finishUsingItem runs only
    // if the use is held this long.
    return USE_TICKS;
  }

  @Override
  public ItemUseAnimation getUseAnimation(ItemStack stack) {
    return ItemUseAnimation.TRIDENT;
  }

  /** Why this crown can't be used right now, as a message key suffix, or null if it can. */
  static @Nullable String problem(ServerLevel level, Player player) {
    BlockPos pos = player.blockPosition();
    // The player's spot must be cold enough to snow.
    if (!level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel())) return "not_cold";
    // The block above the player's feet must see the sky, so standing under any roof fails.
    if (!level.canSeeSky(pos.above())) return "no_sky";
    BlockPos spot = spot(level, player);
    // Checks run in order and the first failure names the message, so a player both indoors and
    // cramped hears "no_sky".
    if (spot == null) return "cramped";
    // No Frost Lord or rite may already be within 96 blocks of the spot.
    AABB nearby = new AABB(spot).inflate(96);
    if (!level.getEntitiesOfClass(FrostLordEntity.class, nearby).isEmpty()
        || !level.getEntitiesOfClass(FrostRite.class, nearby).isEmpty()) return "already";
    return null;
  }

  /** The room for the Lord, or null: the ground below the point {@link #AHEAD} blocks along your horizontal look, with no
   *  colliding block within {@value #ROOM_RADIUS} blocks sideways and {@value #ROOM_HEIGHT} blocks above it. */
  static @Nullable BlockPos spot(ServerLevel level, Player player) {
    // Only the horizontal part of the look is kept, so looking up or down still aims along the
    // ground.
    Vec3 look = player.getLookAngle().multiply(1, 0, 1);
    // Looking straight up or down leaves almost no horizontal part; then it falls back to the +Z
    // direction rather than normalising a near-zero vector.
    Vec3 dir = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
    Vec3 at = player.position().add(dir.scale(AHEAD));
    // A null from this ground search means there is nowhere to stand the Lord, and no room is
    // checked.
    BlockPos ground = FrostLordFightGoal.groundBelow(level, at, 4);
    if (ground == null) return null;
    // The loops test 5 × 5 columns, 9 blocks each, 225 blocks in all; grass and flowers pass
    // because only blocks with a collision shape fail.
    for (int x = -ROOM_RADIUS; x <= ROOM_RADIUS; x++) {
      for (int z = -ROOM_RADIUS; z <= ROOM_RADIUS; z++) {
        for (int y = 1; y <= ROOM_HEIGHT; y++) {
          BlockPos p = ground.offset(x, y, z);
          if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return null;
        }
      }
    }
    return ground;
  }
}
