/*
 * A bone projectile that falls under its own gravity and marks the ground beneath it with a shadow
 * ring every third tick. On its first hit it damages living targets close by, sends bone particles
 * and a sound, then removes itself. Damage is 12 when its owner is a condor in phase 2 or later
 * and 10 otherwise. Condors, fledglings and creative or spectator players are never hurt.
 */
package dev.talvilor.condor;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A bone dropped by the condor. It shows a shadow ring where it will land and shatters on
 * impact, hurting everything close by.
 */
public class DroppedBone extends ThrowableItemProjectile {
    private static final double RADIUS = 2.5;

    public DroppedBone(EntityType<? extends DroppedBone> type, Level level) {
        super(type, level);
    }

    /**
     * Carries the BONE item stack. The owner decides the damage and is credited in the damage
     * source.
     */
    public DroppedBone(Level level, LivingEntity owner) {
        super(Condor.DROPPED_BONE.get(), owner, level, new ItemStack(Items.BONE));
    }

    @Override
    protected Item getDefaultItem() {
        return Items.BONE;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.06;
    }

    @Override
    public void tick() {
        super.tick();
        // Mark the ground below with a shadow ring every third tick.
        if (level() instanceof ServerLevel level && tickCount % 3 == 0) {
            // The ring sits on the top motion-blocking surface of the column the bone is over, so
            // it follows the landing spot as the bone drifts sideways.
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(getX()), (int) Math.floor(getZ()));
            CondorFightGoal.shadowRing(level, new Vec3(getX(), ground, getZ()), 1.2);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Client copies and bones already discarded stop here, so a bone shatters and deals damage
        // at most once.
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        boolean strong = getOwner() instanceof CondorEntity c && c.getPhase() >= 2;
        // The search box reaches RADIUS past the bone's box sideways and one block up and down.
        // The distance check below then drops any target whose position is more than 3 blocks from
        // the bone's, counting height too.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(RADIUS, 1.0, RADIUS),
                candidate -> candidate.isAlive() && !(candidate instanceof CondorEntity)
                        && !(candidate instanceof CarrionFledgling))) {
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
                continue;
            }
            double d = e.position().distanceTo(position());
            if (d > 3.0) {
                continue;
            }
            // An owner that is not a living entity, or no owner at all, leaves the damage source
            // without an attacker.
            e.hurtServer(level, damageSources().mobProjectile(this,
                            getOwner() instanceof LivingEntity l ? l : null),
                    strong ? 12.0F : 10.0F);
        }
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.BONE),
                getX(), getY() + 0.2, getZ(), 20, 0.4, 0.2, 0.4, 0.15);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()),
                getX(), getY() + 0.2, getZ(), 24, 0.8, 0.2, 0.8, 0.2);
        level.playSound(null, getX(), getY(), getZ(), Condor.BONE_IMPACT.get(), getSoundSource(),
                2.5F, 0.6F + random.nextFloat() * 0.2F);
        discard();
    }
}
