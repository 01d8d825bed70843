/*
 * The bolt is moved by hand each tick with physics off. Clients only draw particles along each
 * step. The server ray-casts the step against blocks, tests living entities and boats in the swept
 * box, and ends the bolt through splash() on its first hit, a block hit or once it outlives
 * LIFETIME. Only shoot() sets the owner and damage, and the bolt is never saved, so it does not
 * survive an unload.
 */
package dev.talvilor.kraken;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A glob of water spat by the kraken. It flies in a line, drops in the air and keeps its speed
 * in water, and hurts and pushes whatever living thing it hits; boats take a small fixed hit.
 */
public class WaterBolt extends Entity {
    /**
     * The lifetime is in ticks. The server ends the bolt on the first tick where tickCount passes
     * 70, that is tick 71.
     */
    private static final int LIFETIME = 70;
    /**
     * The owner is never hit. When it is null, hits use magic damage with no owner attached.
     */
    private @Nullable KrakenEntity owner;
    /**
     * The default is used only when a bolt is made without going through shoot().
     */
    private float damage = 7.0f;

    public WaterBolt(EntityType<? extends WaterBolt> type, Level level) {
        super(type, level);
        // With physics off, the normal movement and collision code does not move the bolt; tick()
        // positions it with setPos.
        this.noPhysics = true;
    }

    /** Send one. The entity is added to the level here. */
    static void shoot(ServerLevel level, KrakenEntity owner, Vec3 from, Vec3 velocity,
                      float damage) {
        WaterBolt bolt = new WaterBolt(Kraken.WATER_BOLT.get(), level);
        bolt.owner = owner;
        bolt.damage = damage;
        bolt.setPos(from.x, from.y, from.z);
        bolt.setDeltaMovement(velocity);
        // The bolt joins the level only after its owner, damage, position and speed are set, so
        // its first tick already sees them.
        level.addFreshEntity(bolt);
    }

    @Override
    public void tick() {
        super.tick();
        // Wetness is sampled once at the start of the tick and decides both the particle type and
        // the drag used at the end.
        boolean wet = this.level().getFluidState(this.blockPosition()).is(FluidTags.WATER);
        Vec3 v = this.getDeltaMovement();

        if (this.level().isClientSide()) {
            // A short trail of bubbles or splashes, and a pop or drip at the head
            for (int i = 0; i < 3; i++) {
                // f is 0, 1/3 and 2/3, spacing three trail points backward along this tick's
                // movement.
                double f = i / 3.0;
                double x = this.getX() - v.x * f;
                double y = this.getY() - v.y * f;
                double z = this.getZ() - v.z * f;
                if (wet) {
                    this.level().addParticle(net.minecraft.core.particles.ParticleTypes.BUBBLE,
                            x, y, z, 0.0, 0.0, 0.0);
                } else {
                    this.level().addParticle(net.minecraft.core.particles.ParticleTypes.SPLASH,
                            x, y, z, 0.0, 0.0, 0.0);
                }
            }
            if (wet) {
                this.level().addParticle(
                        net.minecraft.core.particles.ParticleTypes.BUBBLE_POP,
                        this.getX(), this.getY(), this.getZ(), 0.0, 0.0, 0.0);
            } else {
                this.level().addParticle(
                        net.minecraft.core.particles.ParticleTypes.FALLING_WATER,
                        this.getX(), this.getY(), this.getZ(), 0.0, 0.0, 0.0);
            }
        }

        Vec3 from = this.position();
        Vec3 to = from.add(v);
        // Hits are resolved only on the server. The client just advances the bolt with the same
        // movement formula.
        if (!this.level().isClientSide()) {
            ServerLevel level = (ServerLevel) this.level();
            // Fluid.NONE means water never stops the bolt; only blocks with collision end it.
            var block = level.clip(new net.minecraft.world.level.ClipContext(from, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, this));
            Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                    ? to : block.getLocation();
            // The swept box, padded by 0.5, is only a coarse query; the exact test follows.
            AABB path = new AABB(from, end).inflate(0.5);
            for (Entity e : level.getEntities(this, path, e -> e.isAlive()
                    && !(e instanceof KrakenEntity) && !e.is(this.owner))) {
                if (e instanceof net.minecraft.world.entity.player.Player p
                        && (p.isCreative() || p.isSpectator())) {
                    continue;
                }
                if (!(e instanceof LivingEntity || e instanceof net.minecraft.world.entity.vehicle
                        .boat.AbstractBoat)) {
                    continue;
                }
                // A hit needs the segment to cross the target's box grown by 0.4, or the start
                // point to lie inside that box, which catches a target already touching the bolt.
                if (e.getBoundingBox().inflate(0.4).clip(from, end).isEmpty()
                        && !e.getBoundingBox().inflate(0.4).contains(from)) {
                    continue;
                }
                DamageSource source = this.owner != null
                        ? level.damageSources().mobProjectile(this, this.owner)
                        : level.damageSources().magic();
                if (e instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat boat) {
                    // Boats take a fixed hit and no push
                    boat.hurtServer(level, source, 2.5f);
                } else {
                    e.hurtServer(level, source, this.damage);
                    // Push the target along the bolt's path and a little up
                    Vec3 push = v.normalize();
                    // The push is one block per tick of horizontal speed plus a lift. A level bolt
                    // moving along x adds (1, 0.25, 0); one going straight up adds 0.65 upward.
                    e.setDeltaMovement(e.getDeltaMovement().add(push.x * 1.0, 0.25 + push.y * 0.4,
                            push.z * 1.0));
                    // The flag makes the push reach the client, which does not compute it.
                    e.syncVelocity = true;
                }
                splash(level);
                // Returning after the first victim means a bolt hits at most one entity, and it
                // does not move on that tick.
                return;
            }
            // On a block hit or expiry, the bolt is moved to where the ray stopped, so the splash
            // plays at the impact point.
            if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                    || this.tickCount > LIFETIME) {
                this.setPos(end.x, end.y, end.z);
                splash(level);
                return;
            }
        }

        // It drops in the air and keeps its speed in the water
        this.setPos(to.x, to.y, to.z);
        // In water the bolt loses 0.5% of its speed per tick. In air it loses 2% and falls 0.035,
        // so (1, 0, 0) becomes (0.98, -0.035, 0).
        this.setDeltaMovement(wet ? v.scale(0.995) : v.scale(0.98).add(0, -0.035, 0));
    }

    private void splash(ServerLevel level) {
        // Wetness is checked again at the final position, choosing between 20 bubbles and 20
        // splashes spread over 0.4 blocks.
        boolean wet = level.getFluidState(this.blockPosition()).is(FluidTags.WATER);
        level.sendParticles(wet ? net.minecraft.core.particles.ParticleTypes.BUBBLE
                : net.minecraft.core.particles.ParticleTypes.SPLASH,
                this.getX(), this.getY(), this.getZ(), 20, 0.4, 0.4, 0.4, 0.1);
        // A null player means every nearby player hears the sound, including the one who was hit.
        level.playSound(null, this.getX(), this.getY(), this.getZ(), Kraken.SPOUT.get(),
                SoundSource.HOSTILE, 1.0f, 1.6f);
        this.discard();
    }

    /**
     * There is no synced state, so clients never learn the owner or damage; they only draw and
     * move the bolt.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returning false makes the bolt ignore all damage, so attacks cannot knock it down.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // This keeps the bolt out of saved chunks; together with the empty save methods, nothing
        // about it persists.
        return false;
    }
}
