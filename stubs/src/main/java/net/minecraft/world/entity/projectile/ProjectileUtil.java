/*
 * Stand-in for Minecraft's projectile helpers (net.minecraft.world.entity.projectile.ProjectileUtil):
 * making a mob's arrow and finding the first entity along a line.
 */
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public final class ProjectileUtil {

    private ProjectileUtil() {
    }

    /** An arrow at the shooter's eyes, owned by it; the draw power is not modelled. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrowItem, float power,
                                            @Nullable ItemStack weapon) {
        return new Arrow(shooter.level(), shooter, arrowItem, weapon);
    }

    /**
     * The entity in the box, other than the shooter and passing the filter, whose bounding box the
     * line from..to meets nearest to from, within maxDistanceSqr of from; null when there is none.
     */
    public static @Nullable EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                               Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity e : shooter.level().getEntitiesOfClass(Entity.class, box, filter)) {
            if (e == shooter) continue;
            AABB bounds = e.getBoundingBox();
            Optional<Vec3> clip = bounds.contains(from) ? Optional.of(from) : bounds.clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best || hitEntity == null && d <= best) {
                    best = d;
                    hitEntity = e;
                    hitPos = clip.get();
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }
}
