/*
 * A wing hitbox that stands in for part of a CondorEntity. Damage that reaches it goes to the
 * parent's hurtFromWing along with the part itself, so the body can read which part was struck.
 * The part can be targeted only while the parent is alive, counts as the parent in identity
 * checks, has a fixed size chosen when it is built, and carries no synced or saved data.
 */
package dev.talvilor.condor;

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
 * A wing hitbox of the condor. Hits on it are passed to the body through
 * {@link CondorEntity#hurtFromWing}; it is never saved.
 */
public class CondorPart extends PartEntity<CondorEntity> {
    /**
     * Stored as given and never read in this class; the body can read it from the part passed to
     * hurtFromWing.
     */
    public final int side;

    /** Whether this is the outer part of the wing. */
    public final boolean outer;

    private final EntityDimensions size;

    public CondorPart(CondorEntity body, int side, boolean outer) {
        super(body);
        this.side = side;
        this.outer = outer;
        // Outer parts are 2.4 wide and inner parts 2.6, both 0.8 tall. The size must be set before
        // refreshDimensions, because getDimensions returns this field.
        this.size = EntityDimensions.scalable(outer ? WingRig.OUTER_WIDTH : WingRig.INNER_WIDTH, WingRig.WING_HEIGHT);
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    public boolean isPickable() {
        // Both ray picking and hurtServer use this check, so the wings of a dead body absorb
        // nothing.
        return getParent().isAlive();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // the body is told which wing was struck
        return !isInvulnerableToBase(source)
                && isPickable()
                && getParent().hurtFromWing(level, this, source, amount);
    }

    @Override
    public boolean is(Entity other) {
        // Returns true for the parent as well, so any check comparing the wing with the body
        // treats them as one entity.
        return this == other || getParent() == other;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Kept out of saves, which matches the empty save methods above.
        return false;
    }
}
