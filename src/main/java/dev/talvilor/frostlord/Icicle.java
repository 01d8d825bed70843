/*
 * An icicle that forms in the air over an aim point and drops onto it, on a clock kept by its own
 * age. spawn places it FALL_HEIGHT blocks above the point, or lower under a ceiling. For FORM_TICKS
 * it hangs and marks the spot below with snow, then it falls, gaining FALL_ACCEL blocks per tick
 * of speed, so from full height it lands on the 14th tick. Each falling step sweeps its box down
 * the path: the first living thing it meets, or the first block with collision, stops it, and it
 * shatters there, hurting every eligible living thing in reach. The server moves it by hand and
 * clients follow the position sent every tick. Owner and damage are set by spawn alone; the
 * icicle is never saved.
 */
package dev.talvilor.frostlord;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A falling icicle of the Frost Lord's barrage. It grows overhead, drops, and shatters on whatever
 * it lands on. Dodge by leaving the marked spot.
 */
public class Icicle extends Entity implements GeoEntity {

    /** Height above the aim point at which the icicle forms, where the space is clear. */
    public static final double FALL_HEIGHT = 9.0;
    /** Ticks 1 to 6 it hangs while it grows; it starts falling on tick 7. */
    public static final int FORM_TICKS = 6;
    /**
     * Speed gained per falling tick. Steps of 0.25, 0.5, ... 2.0 add up to 9 blocks in 8 ticks,
     * so from FALL_HEIGHT it lands on tick 6 + 8 = 14, the lead the barrage aims with.
     */
    public static final double FALL_ACCEL = 0.25;
    /** An icicle that has found nothing to land on by then (a fall into the void) just melts. */
    public static final int MAX_TICKS = 100;
    /** The shatter reaches this far past the icicle's box sideways. */
    private static final double SPLASH = 0.5;

    private static final RawAnimation FORM = RawAnimation.begin().thenPlayAndHold("animation.frost_icicle.form");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Held only in memory and set by spawn alone; it takes the kill credit. */
    private @Nullable LivingEntity owner;
    /** Zero on an icicle not made by spawn, which then hurts nothing. */
    private float damage;
    /** Height of the aim point, where the warning snow is shown. */
    private double aimY;
    /** Current downward speed in blocks per tick. */
    private double speed;

    public Icicle(EntityType<? extends Icicle> type, Level level) {
        super(type, level);
        // Moved by hand: no gravity, no collision handling, no pushing.
        this.noPhysics = true;
    }

    /**
     * Forms an icicle over {@code at} that falls onto it and deals {@code damage} to what it lands
     * on, credited to {@code owner}.
     */
    static Icicle spawn(ServerLevel level, @Nullable LivingEntity owner, Vec3 at, float damage) {
        Icicle icicle = new Icicle(FrostLord.ICICLE.get(), level);
        double start = at.y + icicle.clearAbove(level, at);
        // Random yaw only varies how neighbouring icicles look.
        icicle.snapTo(at.x, start, at.z, level.getRandom().nextFloat() * 360f, 0);
        icicle.owner = owner;
        icicle.damage = damage;
        icicle.aimY = at.y;
        level.addFreshEntity(icicle);
        return icicle;
    }

    /**
     * How high over {@code at}, up to FALL_HEIGHT, the icicle can form with its whole body in
     * clear air. Under a ceiling 4 blocks up, a 1.4-tall icicle forms 2.6 above the point.
     */
    private double clearAbove(ServerLevel level, Vec3 at) {
        int top = Mth.floor(at.y + FALL_HEIGHT + getBbHeight());
        for (int y = Mth.floor(at.y) + 1; y <= top; y++) {
            BlockPos p = BlockPos.containing(at.x, y, at.z);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                // The icicle's top must stay under this block's bottom face.
                return Mth.clamp(y - getBbHeight() - at.y, 0.0, FALL_HEIGHT);
            }
        }
        return FALL_HEIGHT;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        int age = tickCount;
        if (age > MAX_TICKS) {
            discard();
            return;
        }
        if (age <= FORM_TICKS) {
            // While it grows, snow drifts on the spot it will land on, every other tick.
            if (age % 2 == 0) {
                level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), aimY + 0.1, getZ(), 4, 0.35, 0.05, 0.35, 0.01);
            }
            return;
        }

        speed += FALL_ACCEL;
        double next = getY() - speed;
        double ground = groundBetween(level, getY(), next);
        boolean landed = !Double.isNaN(ground);
        double stop = landed ? ground : next;
        // The box swept from here down to where this step ends, widened a little sideways so a
        // body the tip brushes counts too.
        AABB path = getBoundingBox().expandTowards(0.0, stop - getY(), 0.0).inflate(0.15, 0.0, 0.15);
        List<LivingEntity> struck = level.getEntitiesOfClass(LivingEntity.class, path, this::canHit);
        if (!struck.isEmpty()) {
            // It stops on the highest body in the path rather than passing through it.
            double top = stop;
            for (LivingEntity e : struck) {
                top = Math.max(top, Math.min(getY(), e.getBoundingBox().maxY));
            }
            setPos(getX(), top, getZ());
            shatter(level);
            return;
        }
        setPos(getX(), stop, getZ());
        if (landed) {
            shatter(level);
        }
    }

    /**
     * The top of the first block with collision the tip meets falling from {@code fromY} to
     * {@code toY}, or NaN when the way is clear. Tops are taken as whole blocks.
     */
    private double groundBetween(ServerLevel level, double fromY, double toY) {
        // The small margin makes a tip that ends exactly on a block's top count as having met it,
        // so a fall from full height lands on its 14th tick and not one later.
        for (int y = Mth.floor(fromY); y >= Mth.floor(toY - 1.0E-4); y--) {
            BlockPos p = BlockPos.containing(getX(), y, getZ());
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                // Never above where it already is, so a tip that starts inside a block stops there.
                return Math.min(fromY, y + 1.0);
            }
        }
        return Double.NaN;
    }

    /**
     * Bursts where it is: every eligible living thing within reach is hurt once and chilled, then
     * the icicle is gone.
     */
    private void shatter(ServerLevel level) {
        if (damage > 0) {
            AABB reach = getBoundingBox().inflate(SPLASH, 0.0, SPLASH).expandTowards(0.0, -0.5, 0.0);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach, this::canHit)) {
                // With an owner the icicle is the direct cause and the owner takes the credit;
                // without one, plain magic damage is used.
                DamageSource source = owner != null ? damageSources().indirectMagic(this, owner) : damageSources().magic();
                if (e.hurtServer(level, source, damage)) {
                    // Frozen 40 ticks past the freeze point; max never cuts a longer freeze short.
                    e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 40));
                }
            }
        }
        level.playSound(null, getX(), getY(), getZ(), FrostLord.ICICLE_LAND.get(), SoundSource.HOSTILE,
                1.2f, 0.9f + random.nextFloat() * 0.3f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                getX(), getY() + 0.3, getZ(), 16, 0.3, 0.3, 0.3, 0.15);
        level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.2, getZ(), 8, 0.4, 0.1, 0.4, 0.05);
        discard();
    }

    /** Spares Frost Lords, the owner, and creative or spectating players, as the spikes do. */
    private boolean canHit(LivingEntity e) {
        return e.isAlive() && e != owner && !(e instanceof FrostLordEntity)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Grows once and holds its last frame while it falls.
        controllers.add(new AnimationController<>("form", 0, test -> test.setAndContinue(FORM)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // The icicle cannot be shot down; it always falls.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved, matching the noSave entity type; an icicle mid-fall in an unloaded chunk is
        // gone.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
