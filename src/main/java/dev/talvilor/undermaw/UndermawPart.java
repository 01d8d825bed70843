/*
 * Provides the collision and hit boxes for the Undermaw's head and its 15 body segments. Each
 * box's size comes from that section's radius. A part stores nothing and syncs nothing. Damage it
 * takes is passed to the parent's hurtFromPart, and only while the parent is alive and the part is
 * not buried.
 */
package dev.talvilor.undermaw;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/**
 * Hitbox for the Undermaw's head or one of its body segments. These only collide and relay hits
 * to the parent.
 *
 * <p>One entity class serves all sections, sizing its {@link EntityDimensions} from the segment
 * radius.
 */
public class UndermawPart extends PartEntity<UndermawEntity> {

    /** Index used for the head part. */
    public static final int HEAD = -1;

    /**
     * HEAD (-1) for the head, or 0–14 indexing WormBody.RADIUS for segments.
     */
    public final int index;
    private final EntityDimensions size;
    int cooldown;

    public UndermawPart(UndermawEntity parent, int index) {
        super(parent);
        this.index = index;
        // The head uses a fixed 1.875 radius, giving a box 3.375 wide and 3.5625 tall.
        double r = index == HEAD ? WormBody.HEAD_RADIUS : WormBody.RADIUS[index];
        float w = (float) (r * 1.8);
        float h = (float) (r * 1.9);
        this.size = EntityDimensions.scalable(w, h);
        // Recomputes the bounding box now that size has been assigned.
        refreshDimensions();
    }

    public boolean isHead() {
        return index == HEAD;
    }

    public boolean isTail() {
        // Segment 14 is the last of the 15 (indices 0–14).
        return index == 14;
    }

    public double radius() {
        return isHead() ? WormBody.HEAD_RADIUS : WormBody.RADIUS[index];
    }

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
    public boolean isPickable() {
        // Buried or orphaned parts cannot be targeted, and hurtServer reuses this check so they
        // also take no damage.
        return getParent().isAlive() && !getParent().isPartBuried(index);
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (isInvulnerableToBase(source) || !isPickable()) {
            return false;
        }
        // The parent decides the final outcome and receives this part so it knows which section
        // was struck.
        return getParent().hurtFromPart(level, this, source, damage);
    }

    @Override
    public boolean is(Entity other) {
        // Treats the part as the same entity as its parent, so self and owner checks match the
        // whole worm.
        return this == other || getParent() == other;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        // The parent recreates its parts, so they are never written to disk.
        return false;
    }
}
