/*
 * Runs a held item that casts one of two spells on release, chosen by how long it was held. A
 * short hold calls rimeLine, which queues a line of FrostSpike spawns one tick apart in a shared
 * static list. tickSpikes drains that list after each level's tick. A hold of CHARGE_TICKS or more
 * calls grasp, which entombs or chills nearby hostile mobs. register must be called once to hook
 * both tickSpikes and the frostbite damage listener onto the NeoForge bus, or queued spikes never
 * spawn and holding gives no protection.
 */
package dev.talvilor.frostlord;

import dev.talvilor.TalviLorConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The Heart of Winter.
 *
 * <p>Release quickly to send a line of {@link FrostSpike}s along your look, each dealing
 * {@link TalviLorConfig#WINTER_SPIKE_DAMAGE}; hold for {@link #CHARGE_TICKS} before releasing to freeze nearby
 * hostile mobs instead. While it is held, freezing damage is ignored and direct attackers are slowed and frozen.
 */
public class HeartOfWinterItem extends Item {

  /** Ticks of holding before a release casts the grasp instead of the line. */
  static final int CHARGE_TICKS = 20;
  /** Spikes in the ice line. */
  static final int LINE_SPIKES = 10;
  /** Ticks between lines. */
  static final int LINE_COOLDOWN = 50;
  /** Ticks between grasps. */
  static final int GRASP_COOLDOWN = 300;
  /** Most mobs entombed by one grasp. */
  static final int MAX_TOMBS = 10;
  /** Blocks between spikes in the line. */
  static final double LINE_SPACING = 1.6;
  /** The grasp's reach. */
  static final double GRASP_RADIUS = 8.0;
  /** Spike damage. */
  static final float SPIKE_DAMAGE = 10.0f;

  /** A spike of a cast line waiting for game tick {@code at} to be spawned. Server-only. */
  private record Pending(ServerLevel level, Player owner, Vec3 pos, long at) {}

  /**
   * Shared by every level and every caster; each entry carries its own level, so tickSpikes spawns
   * it only during that level's tick.
   */
  private static final List<Pending> PENDING = new ArrayList<>();

  /**
   * Item settings such as durability come from the caller's properties.
   */
  public HeartOfWinterItem(Properties properties) {
    super(properties);
  }

  /** Hooks the spike march and the Heart's frostbite onto the NeoForge event bus. */
  static void register() {
    // Post runs after each level's own tick, once per level per game tick.
    NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, HeartOfWinterItem::tickSpikes);
    NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, HeartOfWinterItem::frostbite);
  }

  @Override
  public int getUseDuration(ItemStack stack, LivingEntity user) {
    // The 72000-tick use is long enough that holding never ends by itself; the spell is chosen
    // only in releaseUsing.
    return 72000; // hold as long as you like; release decides
  }

  @Override
  public ItemUseAnimation getUseAnimation(ItemStack stack) {
    return ItemUseAnimation.TRIDENT;
  }

  @Override
  public InteractionResult use(Level level, Player player, InteractionHand hand) {
    // Use starts the same way for both spells, since the hold time is only known at release.
    player.startUsingItem(hand);
    return InteractionResult.CONSUME;
  }

  @Override
  public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
    // used counts up from 0 as remaining counts down from 72000; for example, remaining 71985
    // gives used 15, not yet charged.
    int used = getUseDuration(stack, entity) - remaining;
    boolean charged = used >= CHARGE_TICKS;
    if (level.isClientSide()) {
      // Cold gathering around you: one snowflake closing in while charging, a steady ring of three once charged.
      int count = charged ? 3 : 1;
      for (int i = 0; i < count; i++) {
        // The angle moves 0.35 radians per tick, and the three charged particles sit 2.1 radians
        // (about 120°) apart.
        double a = (used * 0.35 + i * 2.1) % (Math.PI * 2);
        // While charging the radius closes from 2.2 (used 0) to 1.44 (used 19), then holds at 1.4
        // once charged.
        double r = charged ? 1.4 : 2.2 - used * 0.04;
        // Height cycles every ten ticks, from 0.3 up to 1.38 above the feet.
        level.addParticle(ParticleTypes.SNOWFLAKE,
            entity.getX() + Math.cos(a) * r, entity.getY() + 0.3 + (used % 10) * 0.12, entity.getZ() + Math.sin(a) * r,
            0, 0.02, 0);
      }
      return;
    }
    // Equality makes the charge sound play once, on the exact tick the hold reaches 20.
    if (used == CHARGE_TICKS) {
      level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), FrostLord.CHARGE_UP.get(),
          SoundSource.PLAYERS, 1.0f, 1.5f); // charged: releasing now casts the grasp
    }
  }

  @Override
  public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
    // Returning true on every path, including client and non-player releases, ends the use.
    if (!(level instanceof ServerLevel sl) || !(entity instanceof Player player)) return true;
    int used = getUseDuration(stack, entity) - remaining;
    // A release at exactly 20 ticks already casts the grasp.
    if (used >= CHARGE_TICKS) grasp(sl, player, stack);
    else rimeLine(sl, player, stack);
    return true;
  }

  /** Call a line of ice spikes along the horizontal look direction. Each spike lands a tick after the one before it, and
   *  footing is re-read per spike so the line follows slopes and dips in the ground. */
  public static void rimeLine(ServerLevel sl, Player player, ItemStack stack) {
    Vec3 look = player.getLookAngle();
    Vec3 dir = new Vec3(look.x, 0, look.z);
    // Looking straight up or down gives no horizontal direction, so the line follows the body yaw
    // instead.
    if (dir.lengthSqr() < 1.0e-3) dir = Vec3.directionFromRotation(0, player.getYRot());
    dir = dir.normalize();
    Vec3 start = player.position().add(dir.scale(2.0)); // the first spike is just ahead, never inside you
    double groundY = player.getY() - 1;                  // footing for the first search
    for (int i = 0; i < LINE_SPIKES; i++) {
      // Spike i lies 2 + 1.6 × i blocks ahead, so the tenth (i = 9) lands 16.4 blocks out.
      Vec3 p = start.add(dir.scale(i * LINE_SPACING));
      // The search starts one block above the last footing, so each step can climb or drop only as
      // far as this search reaches.
      BlockPos ground = FrostLordFightGoal.groundBelow(sl, new Vec3(p.x, groundY + 1, p.z), 2);
      if (ground == null) break; // no ground within reach: the line stops here
      groundY = ground.getY();   // the next spike searches from this height
      // The first spike is due on this same game tick and each later one a tick after; the
      // position is one block up, on top of the ground block.
      PENDING.add(new Pending(sl, player, new Vec3(p.x, groundY + 1, p.z), sl.getGameTime() + i));
    }
    sl.sendParticles(ParticleTypes.SNOWFLAKE, player.getX() + dir.x, player.getY() + 1, player.getZ() + dir.z,
        16, 0.3, 0.3, 0.3, 0.08);
    sl.playSound(null, player.getX(), player.getY(), player.getZ(), FrostLord.SWING.get(),
        SoundSource.PLAYERS, 1f, 1.4f);
    sl.playSound(null, player.getX(), player.getY(), player.getZ(), FrostLord.HEART.get(),
        SoundSource.PLAYERS, 0.8f, 1.3f);
    player.getCooldowns().addCooldown(stack, TalviLorConfig.WINTER_LINE_COOLDOWN.getAsInt());
    // A line costs one point of durability, charged to the hand the Heart is in.
    stack.hurtAndBreak(1, player, slot(player, stack));
  }

  /** Spawn every pending spike of this level whose tick has come; the rest keep waiting. */
  private static void tickSpikes(LevelTickEvent.Post event) {
    // The empty check lets every level tick return at once when nothing is queued.
    if (!(event.getLevel() instanceof ServerLevel level) || PENDING.isEmpty()) return;
    Iterator<Pending> it = PENDING.iterator();
    while (it.hasNext()) {
      Pending p = it.next();
      // Entries for other levels, or not yet due, are skipped and left in the list.
      if (p.level() != level || p.at() > level.getGameTime()) continue;
      // Removing through the iterator is what allows dropping entries while walking the list.
      it.remove();
      // Since the entry is already removed, a gone caster loses each remaining spike as its tick
      // comes.
      if (p.owner().isRemoved()) continue; // the caster is gone: the rest of the line is dropped
      // The spike's damage is read from TalviLorConfig when it spawns, not when it was cast.
      FrostSpike.spawn(level, p.owner(), p.pos(), (float) TalviLorConfig.WINTER_SPIKE_DAMAGE.getAsDouble());
    }
  }

  /** The grasp of winter: freeze hostile mobs within reach, nearest first. Bosses are slowed and frozen; others are encased in
   *  {@link IceTomb}s until {@link #MAX_TOMBS} are sealed. Returns how many were sealed. */
  public static int grasp(ServerLevel sl, Player player, ItemStack stack) {
    // The box is a cube of ±8, so the distance filter trims it to a true sphere: a mob at (6, 0,
    // 6) has squared distance 72 > 64 and is left out.
    List<LivingEntity> foes = sl.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(GRASP_RADIUS),
        e -> e.isAlive() && e instanceof Enemy && e.distanceToSqr(player) <= GRASP_RADIUS * GRASP_RADIUS);
    // Sorting by squared distance gives the same order as by distance, so the nearest ten
    // non-bosses are the ones entombed.
    foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player))); // the nearest feel the cold first
    int tombs = 0;
    for (LivingEntity e : foes) {
      // Bosses are handled before the limit check and never count toward it.
      if (e.is(Tags.EntityTypes.BOSSES)) {
        // Amplifier 1 means Slowness II for 60 ticks, credited to the player.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), player); // no tombing a boss
        e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 60));
        continue;
      }
      if (tombs >= MAX_TOMBS) break;
      // Only a tomb that IceTomb.encase actually creates counts toward the limit; a null return
      // leaves the count unchanged.
      if (IceTomb.encase(sl, player, e) != null) {
        tombs++;
      }
    }
    // With a count of 0, sendParticles treats the offsets as a velocity, so each of the 48 flakes,
    // 7.5° apart, flies straight outward.
    for (int i = 0; i < 48; i++) { // a ring of snow bursting outward
      double a = Math.PI * 2 * i / 48;
      sl.sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY() + 0.4, player.getZ(),
          0, Math.cos(a) * 0.8, 0.04, Math.sin(a) * 0.8, 1.0);
    }
    sl.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1, player.getZ(), 12, 0.6, 0.5, 0.6, 0.05);
    sl.playSound(null, player.getX(), player.getY(), player.getZ(), FrostLord.NOVA.get(),
        SoundSource.PLAYERS, 1.4f, 1.2f);
    sl.playSound(null, player.getX(), player.getY(), player.getZ(), FrostLord.HEART.get(),
        SoundSource.PLAYERS, 1.2f, 0.9f);
    player.getCooldowns().addCooldown(stack, TalviLorConfig.WINTER_GRASP_COOLDOWN.getAsInt());
    // A grasp costs three points of durability against the line's one, even when nothing was in
    // reach.
    stack.hurtAndBreak(3, player, slot(player, stack));
    return tombs;
  }

  /** Whether this entity holds the Heart in either hand. */
  static boolean holds(LivingEntity entity) {
    // Only the item type is checked, so any stack of this item in either hand counts.
    return entity.getMainHandItem().getItem() instanceof HeartOfWinterItem
        || entity.getOffhandItem().getItem() instanceof HeartOfWinterItem;
  }

  /** The Heart of Winter's frostbite: a player holding it takes no freezing damage, and a living attacker striking them
   *  directly is slowed and frozen. */
  private static void frostbite(LivingIncomingDamageEvent event) {
    // Only players holding the Heart are covered, and only on the server.
    if (!(event.getEntity() instanceof Player player) || !holds(player)) return;
    if (!(player.level() instanceof ServerLevel sl)) return;
    DamageSource source = event.getSource();
    if (source.is(DamageTypeTags.IS_FREEZING)) {
      // Cancelling the event stops the damage before it is applied, for any source tagged as
      // freezing.
      event.setCanceled(true); // immune to freezing
      return;
    }
    // The direct entity must also be the cause, so melee hits qualify while arrows and other
    // projectiles do not, and hurting oneself is excluded.
    if (source.getDirectEntity() instanceof LivingEntity attacker
        && attacker == source.getEntity() && attacker != player) {
      attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), player);
      // As with the spike, max keeps any longer freeze the attacker already has.
      attacker.setTicksFrozen(Math.max(attacker.getTicksFrozen(), attacker.getTicksRequiredToFreeze() + 60));
      sl.sendParticles(ParticleTypes.SNOWFLAKE, attacker.getX(), attacker.getY(0.6), attacker.getZ(),
          10, 0.3, 0.4, 0.3, 0.05);
    }
  }

  private static EquipmentSlot slot(Player player, ItemStack stack) {
    // Identity comparison: the offhand counts only if it holds this very stack, and every other
    // case is charged to the main hand.
    return player.getOffhandItem() == stack ? EquipmentSlot.OFFHAND
        : EquipmentSlot.MAINHAND;
  }
}
