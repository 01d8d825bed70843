/*
 * Builds and flies a thrown explosive. spit creates the projectile, sets its owner, crystal flag
 * and displayed item, aims it in a raised arc at a target and adds it to the level. tick trails
 * particles on the client and removes the bomb after 100 ticks on the server. onHit explodes once
 * on the server, with a power chosen by the crystal flag, and then discards the bomb. canHitEntity
 * lets it fly through UndermawEntity and UndermawPart.
 */
package dev.talvilor.undermaw;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A bomb lobbed from the Undermaw's gullet. Shown as TNT, or as an end crystal for the
 * stronger variant; it explodes on impact and expires after 100 ticks.
 */
public class GulletBomb extends ThrowableItemProjectile {

    static final float CRYSTAL_POWER = 4.5f;
    static final float TNT_POWER = 3.5f;

    /**
     * Plain field set only in spit, on the server; it picks the shown item and the explosion
     * power together. The client, which never sees it, tells a crystal by the shown item.
     */
    private boolean crystal;

    public GulletBomb(EntityType<? extends GulletBomb> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        // Fallback item for display; spit always replaces it with TNT or an end crystal.
        return Items.TNT;
    }

    static void spit(ServerLevel level, UndermawEntity worm, Vec3 from, LivingEntity target, boolean crystal) {
        GulletBomb bomb = new GulletBomb(Undermaw.GULLET_BOMB.get(), level);
        bomb.setOwner(worm);
        bomb.crystal = crystal;
        bomb.setItem(new ItemStack(crystal ? Items.END_CRYSTAL : Items.TNT));
        bomb.setPos(from.x, from.y, from.z);
        // Aims half a block above the target's feet rather than at its position.
        Vec3 aim = target.position().add(0, 0.5, 0);
        double dx = aim.x - from.x;
        double dy = aim.y - from.y;
        double dz = aim.z - from.z;
        // A lob: aim above the target in proportion to the horizontal distance
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Example: a target 20 blocks away horizontally at the same height gives dy = 0.5 + 20 *
        // 0.18 = 4.1, an upward tilt that gravity bends back down; speed 1.3, inaccuracy 2.
        bomb.shoot(dx, dy + horiz * 0.18, dz, 1.3f, 2f);
        level.addFreshEntity(bomb);
    }

    @Override
    protected double getDefaultGravity() {
        // Removes 0.05 of vertical speed each tick, which together with the extra lift in spit
        // shapes the lob.
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            level().addParticle(getItem().is(Items.END_CRYSTAL) ? ParticleTypes.END_ROD : ParticleTypes.SMOKE,
                    getX(), getY() + 0.3, getZ(), 0, 0.02, 0);
        } else if (this.tickCount > 100) {
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Passes through the Undermaw and its body parts
        return !(target instanceof UndermawEntity) && !(target instanceof UndermawPart)
                && super.canHitEntity(target);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // The isRemoved guard keeps a bomb that was already discarded from exploding a second time
        // if another hit arrives.
        if (this.level() instanceof ServerLevel level && !isRemoved()) {
            // The explosion is attributed to the Undermaw when it threw the bomb
            Entity source = this.getOwner() instanceof UndermawEntity worm ? worm : this;
            level.explode(source, this.getX(), this.getY(), this.getZ(),
                    crystal ? CRYSTAL_POWER : TNT_POWER, Level.ExplosionInteraction.NONE);
            discard();
        }
    }
}
