/*
 * Models the rocks and plates the Undermaw hurls as throwable item projectiles with light gravity.
 * shoot() aims at a target with lead and an upward arc, while throwPlate() takes a raw velocity.
 * On striking a living entity other than the worm, a rock deals its stored damage credited to the
 * worm and knocks the target back horizontally. Any impact then shows particles of the rock's own
 * item, plays the rock-hit sound and removes the projectile on the server.
 */
package dev.talvilor.undermaw;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A chunk of rock hurled by the Undermaw: a throwable item projectile shown as a stone item.
 */
public class UndermawSpit extends ThrowableItemProjectile {
    /** Items a spat rock may be shown as. */
    private static final Item[] ROCKS = {
            Items.COBBLED_DEEPSLATE, Items.GRAVEL, Items.TUFF, Items.COBBLESTONE
    };

    /**
     * Both factory methods overwrite this default. The entity type is no-save, so the value never
     * needs persisting.
     */
    private float damage = 7.0f;

    public UndermawSpit(EntityType<? extends UndermawSpit> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.COBBLED_DEEPSLATE;
    }

    /** Launches one rock at {@code target}, leading it slightly. */
    static void shoot(ServerLevel level, UndermawEntity worm, Vec3 from, LivingEntity target,
                      double spread, float damage, boolean plate) {
        UndermawSpit rock = new UndermawSpit(Undermaw.SPIT.get(), level);
        rock.setOwner(worm);
        rock.setPos(from.x, from.y, from.z);
        rock.damage = damage;
        // Plates are shown as deepslate tiles, plain rocks as a random stone.
        rock.setItem(new ItemStack(plate ? Items.DEEPSLATE_TILES
                : ROCKS[level.getRandom().nextInt(ROCKS.length)]));
        // The aim point is the target's mid-height plus eight ticks of its current motion, so a
        // target moving 0.2 blocks per tick east is aimed at 1.6 blocks ahead.
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0)
                .add(target.getDeltaMovement().scale(8.0));
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // The extra 0.14 per horizontal block lifts the shot to offset gravity: a target 20 blocks
        // away adds 2.8 to dy. Speed is 1.6 and spread is scaled by 100 into the inaccuracy.
        rock.shoot(dx, dy + horizontal * 0.14, dz, 1.6f, (float) (spread * 100.0));
        level.addFreshEntity(rock);
    }

    /** Hurls a plate with the given raw velocity. */
    static void throwPlate(ServerLevel level, UndermawEntity worm, Vec3 from, Vec3 velocity) {
        UndermawSpit plate = new UndermawSpit(Undermaw.SPIT.get(), level);
        plate.setOwner(worm);
        plate.setPos(from.x, from.y, from.z);
        plate.damage = 6.0f;
        plate.setItem(new ItemStack(Items.DEEPSLATE_TILES));
        // The velocity is used as given, with no aiming, lead or spread, and damage is fixed at 6.
        plate.setDeltaMovement(velocity);
        level.addFreshEntity(plate);
    }

    @Override
    protected double getDefaultGravity() {
        // Lighter than the 0.03 of a snowball? No: it pulls down by 0.05 each tick, the amount the
        // arc in shoot() accounts for.
        return 0.05;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Rocks pass through the worm and all its parts, so a rock spat from inside the body does
        // not hit its own thrower.
        return !(entity instanceof UndermawEntity) && !(entity instanceof UndermawPart)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // Only living targets on the server take damage. The source credits the owner only when
        // the owner is a living entity.
        if (level() instanceof ServerLevel level && hit.getEntity() instanceof LivingEntity e) {
            Entity owner = getOwner();
            if (e.hurtServer(level, damageSources().mobProjectile(this,
                    owner instanceof LivingEntity l ? l : null), damage)) {
                // Knockback follows the rock's horizontal heading. It is skipped when horizontal
                // motion is near zero, as in a straight drop, where there is no heading to
                // normalize.
                Vec3 v = getDeltaMovement().multiply(1.0, 0.0, 1.0);
                if (v.lengthSqr() > 1.0E-4) {
                    v = v.normalize();
                    e.push(v.x * 0.6, 0.3, v.z * 0.6);
                    // Flags the pushed velocity for sending to clients so players feel the
                    // knockback.
                    e.syncVelocity = true;
                }
            }
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        // The super call sends entity hits to onHitEntity first, so damage lands before the rock
        // breaks apart below.
        super.onHit(hit);
        if (level() instanceof ServerLevel level) {
            // Break apart into particles of the rock's own item.
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM,
                            ItemStackTemplate.fromNonEmptyStack(getItem())),
                    getX(), getY(), getZ(), 14, 0.3, 0.3, 0.3, 0.15);
            level.playSound(null, getX(), getY(), getZ(), Undermaw.ROCK_HIT.get(),
                    SoundSource.HOSTILE, 1.2f, 1.0f);
            // Discarding on any hit, block or entity, means each rock strikes only once.
            discard();
        }
    }
}
