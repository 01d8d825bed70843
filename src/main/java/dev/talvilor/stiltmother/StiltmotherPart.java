/*
 * Defines the separate hitbox entities of the boss. Each one carries a kind, a leg index and a
 * fixed size taken from the constructor. Damage dealt to a part passes to the parent's
 * hurtFromPart together with the part itself, so the parent can react to which part was hit.
 */
package dev.talvilor.stiltmother;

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
 * One collidable hitbox of the stiltmother, split off from the body the way vanilla's own
 * {@code EnderDragonPart} does for the ender dragon.
 *
 * <p>Each part forwards every interaction to the parent: the boss decides what a hit on that part
 * means, and each leg's box stops being hittable once its leg has been broken.
 */
public class StiltmotherPart extends PartEntity<StiltmotherEntity> {
    public enum Kind {
        LEG,
        THORAX,
        ABDOMEN
    }

    /** What this part is; the boss branches on this when a part is hit. */
    public final Kind kind;

    /** Leg index for {@link Kind#LEG} parts. */
    public final int leg;

    /**
     * Fixed at construction; getDimensions returns it for every pose.
     */
    private final EntityDimensions size;

    public StiltmotherPart(StiltmotherEntity parent, Kind kind, int leg, float width, float height) {
        super(parent);
        this.kind = kind;
        this.leg = leg;
        this.size = EntityDimensions.scalable(width, height);
        // Recomputes the bounding box from size, which is only known after the super constructor
        // has run.
        this.refreshDimensions();
    }

    /**
     * Parts keep no synced state of their own, and they are never written to saves.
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
    public boolean isPickable() {
        // A leg that has been broken is no longer part of the body you can hit.
        return this.getParent().isAlive()
                && (this.kind != Kind.LEG || !this.getParent().isLegBroken(this.leg));
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A hit is refused, returning false, when the boss is dead or the part is a broken leg.
        if (this.isInvulnerableToBase(source) || !this.isPickable()) {
            return false;
        }
        return this.getParent().hurtFromPart(level, this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Treats the parent as the same entity, so identity checks made against a part match the
        // boss too.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
