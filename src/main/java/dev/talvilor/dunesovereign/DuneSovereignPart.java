/*
 * Gives each obelisk its own targetable hitbox linked to the boss. Damage goes through the boss's
 * hurtObelisk with this part's index, and the part is only hittable while the boss lives, the
 * obelisk is intact and the boss is not grounded.
 */
package dev.talvilor.dunesovereign;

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
 * Hitbox for one of the Dune Sovereign's obelisks; hits are passed to the parent's
 * hurtObelisk. It stops being pickable once its obelisk is broken or the boss is grounded.
 */
public class DuneSovereignPart extends PartEntity<DuneSovereignEntity> {
    public final int index;
    private final EntityDimensions size;

    public DuneSovereignPart(DuneSovereignEntity parent, int index) {
        super(parent);
        this.index = index;
        // Fixed hitbox 1.15 wide and 2.3 tall, returned for every pose.
        this.size = EntityDimensions.scalable(1.15F, 2.3F);
        this.refreshDimensions();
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
        return this.getParent().isAlive() && !this.getParent().isObeliskBroken(this.index)
                && !this.getParent().isGrounded(); // grounded: the obelisks can't be hit
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Base invulnerability and pickability are checked first. Hits on a broken obelisk or a
        // grounded boss never reach the boss.
        return !this.isInvulnerableToBase(source) && this.isPickable()
                && this.getParent().hurtObelisk(level, this.index, source, damage);
    }

    @Override
    public boolean is(Entity other) {
        // Counting the parent as the same entity lets checks that compare entities treat the part
        // and the boss as one.
        return this == other || this.getParent() == other;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are not saved with the world.
        return false;
    }
}
