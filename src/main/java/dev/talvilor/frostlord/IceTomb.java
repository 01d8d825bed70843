/*
 * A block of ice that forms around one living victim and holds it where it stood. encase is the
 * only way a tomb gets its victim; it refuses the dead, bosses, Frost Lords, creative or spectator
 * players and anyone already entombed. Each server tick the tomb pins the victim to its own
 * position, stops its motion and clears its fall distance, so a victim caught in mid-air hangs
 * there. Every hit cracks the ice and CRACKS cracks shatter it; a player's blow also goes through
 * to the victim at BLOW_MULTIPLIER times its strength. The tomb shatters by itself after
 * HOLD_TICKS, or as soon as the victim can no longer be held, and the released victim gets Slow
 * Falling so a drop from mid-air does not hurt. Owner and victim live only in fields; the tomb is
 * never saved.
 */
package dev.talvilor.frostlord;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * An ice tomb. It holds its victim frozen in place for a short while; striking the ice cracks it,
 * and a player's blow carries through the ice to the victim harder than it would land bare.
 */
public class IceTomb extends Entity implements GeoEntity {

    /**
     * The tomb shatters by itself on its 30th tick, a second and a half after it forms: long
     * enough for a follow-up attack, short enough that a victim caught in mid-air is let down
     * soon.
     */
    public static final int HOLD_TICKS = 30;
    /** Hits the ice takes before it shatters; each hit is one crack, whatever its strength. */
    public static final int CRACKS = 4;
    /** A player's blow on the tomb reaches the victim half again as hard: 6 becomes 9. */
    public static final float BLOW_MULTIPLIER = 1.5F;
    /**
     * Ticks of Slow Falling given on release. 100 ticks (5 s) let a victim held a dozen blocks up
     * drift down unhurt.
     */
    private static final int SLOW_FALL_TICKS = 100;

    private static final RawAnimation FORM = RawAnimation.begin().thenPlayAndHold("animation.frost_tomb.form");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Set by encase only. The owner just picks the sound channel (players' or hostile); a tomb
     * without a victim, such as a client copy, holds nothing and a server one ends on its first
     * tick.
     */
    private @Nullable LivingEntity owner;
    private @Nullable LivingEntity victim;
    private int cracks;

    public IceTomb(EntityType<? extends IceTomb> type, Level level) {
        super(type, level);
        // The tomb stands where it formed: it neither falls nor gets pushed.
        this.noPhysics = true;
    }

    /**
     * Seals {@code victim} in ice where it stands, for {@code caster}. Returns null, and forms
     * nothing, when the victim cannot be held: it is dead or gone, a boss or a Frost Lord, a
     * creative or spectating player, or already in a tomb.
     */
    static @Nullable IceTomb encase(ServerLevel level, LivingEntity caster, LivingEntity victim) {
        if (!canHold(victim)) {
            return null;
        }
        // One tomb per victim: a search 2 blocks around the victim finds any tomb already on it.
        if (!level.getEntitiesOfClass(IceTomb.class, victim.getBoundingBox().inflate(2.0),
                t -> !t.isRemoved() && t.victim == victim).isEmpty()) {
            return null;
        }
        IceTomb tomb = new IceTomb(FrostLord.TOMB.get(), level);
        // The tomb faces the way the victim does and stands on its feet, mid-air included.
        tomb.snapTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), 0.0F);
        tomb.owner = caster;
        tomb.victim = victim;
        // Sealing stops the victim dead: no motion is left to carry it on, and any fall it had
        // built up is forgotten, so a smash from above is cancelled.
        victim.setDeltaMovement(Vec3.ZERO);
        victim.syncVelocity = true;
        victim.resetFallDistance();
        // Frozen through for the whole hold and 40 ticks past it; max never cuts a longer freeze
        // short.
        victim.setTicksFrozen(Math.max(victim.getTicksFrozen(), victim.getTicksRequiredToFreeze() + HOLD_TICKS + 40));
        level.addFreshEntity(tomb);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), FrostLord.TOMB_FORM.get(),
                tomb.soundSource(), 1.5F, 0.9F + level.getRandom().nextFloat() * 0.2F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                victim.getX(), victim.getY() + 1.0, victim.getZ(), 24, 0.5, 0.9, 0.5, 0.1);
        level.sendParticles(ParticleTypes.SNOWFLAKE, victim.getX(), victim.getY() + 1.0, victim.getZ(),
                16, 0.6, 1.0, 0.6, 0.04);
        return tomb;
    }

    /** Whether the ice can take and keep this entity: alive, not a boss, and not out of play. */
    private static boolean canHold(LivingEntity e) {
        // Bosses are too strong for the ice, and a Frost Lord is never held by frost.
        return e.isAlive() && !e.isRemoved()
                && !e.is(Tags.EntityTypes.BOSSES) && !(e instanceof FrostLordEntity)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /** The entity sealed in this tomb; null on a tomb that encase did not make. */
    public @Nullable LivingEntity victim() {
        return victim;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity v = this.victim;
        // Ends when time is up or when there is nothing left to hold.
        if (v == null || tickCount >= HOLD_TICKS || !canHold(v)) {
            shatter(level);
            return;
        }
        // 0.01 is 0.1 squared: a victim that has slid more than a tenth of a block is put back, so
        // it never gets further than one tick's drift from the tomb.
        if (v.distanceToSqr(getX(), getY(), getZ()) > 0.01) {
            v.teleportTo(getX(), getY(), getZ());
        }
        // All motion is cancelled, vertical too, so a victim caught in mid-air hangs there, and no
        // fall distance builds up while it does.
        v.setDeltaMovement(Vec3.ZERO);
        v.resetFallDistance();
        // A thin trail of frost every fifth tick shows the tomb is holding.
        if (tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 1.2, getZ(), 2, 0.5, 0.8, 0.5, 0.01);
        }
    }

    @Override
    public boolean isPickable() {
        // The ice can be aimed at and struck, which is how a tomb is broken.
        return !isRemoved();
    }

    /**
     * Cracks the ice. A player's blow also reaches the victim, BLOW_MULTIPLIER times as hard, with
     * the same damage source, unless the player is the victim striking from inside.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // A tomb already shattered takes no more hits, so it never shatters twice.
        if (isRemoved()) {
            return false;
        }
        LivingEntity v = this.victim;
        if (v != null && v.isAlive() && source.getEntity() instanceof Player attacker && attacker != v) {
            // The victim's own damage rules still apply, armour and cooldown included.
            v.hurtServer(level, source, damage * BLOW_MULTIPLIER);
        }
        cracks++;
        // Each crack sounds a little higher: pitch 1.3 after the first, 1.6 after the fourth.
        level.playSound(null, getX(), getY() + 1.0, getZ(), FrostLord.SHATTER.get(), soundSource(),
                0.7F, 1.2F + cracks * 0.1F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                getX(), getY() + 1.0, getZ(), 10, 0.4, 0.6, 0.4, 0.12);
        if (cracks >= CRACKS) {
            shatter(level);
        }
        return true;
    }

    /**
     * The one way a tomb ends: shatter sound and ice shards, Slow Falling for a victim still alive,
     * then removal.
     */
    private void shatter(ServerLevel level) {
        level.playSound(null, getX(), getY() + 1.0, getZ(), FrostLord.SHATTER.get(), soundSource(),
                1.4F, 0.9F + random.nextFloat() * 0.2F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                getX(), getY() + 1.0, getZ(), 30, 0.5, 0.9, 0.5, 0.15);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                getX(), getY() + 1.0, getZ(), 12, 0.5, 0.9, 0.5, 0.15);
        LivingEntity v = this.victim;
        this.victim = null;
        if (v != null && v.isAlive()) {
            // Given whether or not the victim hangs in the air; on the ground it does no harm.
            v.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, SLOW_FALL_TICKS, 0));
            v.resetFallDistance();
        }
        discard();
    }

    private SoundSource soundSource() {
        return owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The ice grows over the victim once and then holds its last frame until it shatters.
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
    public boolean shouldBeSaved() {
        // Never saved, matching the noSave entity type: a tomb in an unloaded chunk is simply gone.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
