/*
 * Runs a stationary ice spike on a fixed clock kept by its own age, from 0 to LIFETIME ticks. It
 * sprays warning particles while it grows, bursts up at WARN, and spears matching living things in
 * its box from WARN to RISEN. It sounds a shatter at SINK and removes itself at LIFETIME. The
 * static spawn method is the only place that sets owner and damage. The owner decides who is
 * spared, and a spike built any other way keeps damage at zero and never harms anything.
 */
package dev.talvilor.frostlord;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An ice spike thrust up from the ground. Stationary: it telegraphs by growing, then spears anything standing on it once,
 * then shatters. Dodge by moving.
 */
public class FrostSpike extends Entity implements GeoEntity {

  /**
   * Ticks 0 to 9 are warning only; at this value (tick 10) the rise sound plays and the damage
   * window opens.
   */
  public static final int WARN = 10;    // ticks growing out of the ground before it can hurt
  /**
   * The window is inclusive: ages 10 through 14 give five ticks in which something can be hit.
   */
  public static final int RISEN = 14;   // last tick of the window it is actually spearing
  public static final int SINK = 34;    // retreats with a shatter
  public static final int LIFETIME = 40;

  private static final RawAnimation RISE = RawAnimation.begin().thenPlayAndHold("animation.frost_spike.rise");

  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

  /**
   * Held only in memory and never written to save data, so it is set by spawn alone.
   */
  private @Nullable LivingEntity owner;
  private float damage;
  /**
   * Entity ids already struck; a target that stays on the spike for the whole window is still hurt
   * once.
   */
  private final Set<Integer> hit = new HashSet<>();

  public FrostSpike(EntityType<? extends FrostSpike> type, Level level) {
    super(type, level);
    // No physics, so the spike stays where it was placed and does not fall or get pushed.
    this.noPhysics = true;
  }

  /** Thrust a spike up from the ground at {@code base}; the owner gets the kill credit and decides who is spared. */
  static FrostSpike spawn(ServerLevel level, @Nullable LivingEntity owner, Vec3 base, float damage) {
    FrostSpike s = new FrostSpike(FrostLord.SPIKE.get(), level);
    // Yaw is random from 0 to 360 degrees and pitch is level, so neighbouring spikes face
    // different ways.
    s.snapTo(base.x, base.y, base.z, level.getRandom().nextFloat() * 360f, 0);
    s.owner = owner;
    s.damage = damage;
    level.addFreshEntity(s);
    return s;
  }

  @Override
  public void tick() {
    super.tick();
    if (!(level() instanceof ServerLevel level)) return;
    int age = tickCount;
    // The block half a block below the base is the ground the spike breaks out of, and it tints
    // the debris particles; an air block gives no debris.
    BlockState ground = level.getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));

    if (age < WARN) {
      // On even ages (0, 2, 4, 6, 8) this gives five puffs before the rise.
      if (age % 2 == 0) {
        level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.1, getZ(), 3, 0.4, 0.05, 0.4, 0.03);
        if (!ground.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
            getX(), getY() + 0.05, getZ(), 3, 0.4, 0.0, 0.4, 0.05);
      }
    }
    if (age == WARN) {
      level.playSound(null, getX(), getY(), getZ(), FrostLord.SPIKE_RISE.get(),
          SoundSource.HOSTILE, 1.5f, 0.7f + random.nextFloat() * 0.3f);
      level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
          getX(), getY() + 0.5, getZ(), 14, 0.4, 0.4, 0.4, 0.15);
      if (!ground.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
          getX(), getY() + 0.1, getZ(), 12, 0.5, 0.1, 0.5, 0.2);
    }
    // A spike with zero damage, such as one not made by spawn, skips the whole hit search.
    if (age >= WARN && age <= RISEN && damage > 0) {
      // The box is widened by 0.15 sideways only, so a target just brushing the edge is caught
      // while height stays the spike's own.
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.15, 0, 0.15),
          e -> e.isAlive() && canHit(e))) {
        // Marking the id before the damage roll means a target whose hurt call returns false is
        // still not tried again.
        if (!hit.add(e.getId())) continue;
        // With an owner, the spike is the direct cause and the owner takes the credit; without
        // one, plain magic damage is used.
        DamageSource source = owner != null ? damageSources().indirectMagic(this, owner) : damageSources().magic();
        // Knockback and freezing only follow damage that lands.
        if (e.hurtServer(level, source, damage)) {
          e.push(0, 0.75, 0);
          // Marks the new upward velocity to be sent so the target is seen to leap.
          e.syncVelocity = true;
          // Keeps the target frozen 40 ticks past the freeze point, and max never cuts short a
          // longer freeze it already has.
          e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 40));
        }
      }
    }
    if (age == SINK) {
      level.playSound(null, getX(), getY(), getZ(), FrostLord.SHATTER.get(), SoundSource.HOSTILE,
          0.6f, 1.2f + random.nextFloat() * 0.2f);
      level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
          getX(), getY() + 1.0, getZ(), 10, 0.4, 0.8, 0.4, 0.1);
    }
    if (age >= LIFETIME) discard();
  }

  /** A player's spike spares players and that player's pets; any other spike spares Frost Lords and creative or spectating players. */
  private boolean canHit(LivingEntity e) {
    // A player's spike spares every player, not only its caster; any other owner, null included,
    // takes the second rule.
    if (owner instanceof Player holder) {
      // Pets count only when their owner is this exact player object.
      return e != holder && !(e instanceof Player) && !(e instanceof OwnableEntity pet && pet.getOwner() == holder);
    }
    return !(e instanceof FrostLordEntity) && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    // A transition of 0 starts the rise at once, and play-and-hold leaves the spike on its last
    // frame until it is discarded.
    controllers.add(new AnimationController<>("rise", 0, test -> test.setAndContinue(RISE)));
  }

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return cache;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {}

  @Override
  public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
    // The spike ignores all damage, so it cannot be broken before its time runs out.
    return false;
  }

  @Override
  public boolean shouldBeSaved() {
    // Never saved, so a spike in a chunk that unloads is gone rather than restored without its
    // owner.
    return false;
  }

  @Override
  protected void readAdditionalSaveData(ValueInput input) {}

  @Override
  protected void addAdditionalSaveData(ValueOutput output) {}
}
