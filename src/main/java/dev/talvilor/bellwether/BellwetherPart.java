/*
 * The Bellwether's head hitbox. It has a fixed size taken from the constructor and no state of its
 * own: the boss moves it every aiStep, and every hit that reaches it goes straight to the boss's
 * own hurtServer with the same source and amount, so a blow on the head counts as a blow on the
 * body. It can be hit only while the boss lives, counts as the boss in identity checks, and is
 * never saved.
 */
package dev.talvilor.bellwether;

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
 * A hitbox of the Bellwether, split off from the body so the long head reaching out in front can
 * be struck. Hits pass unchanged to {@link BellwetherEntity#hurtServer}.
 */
public class BellwetherPart extends PartEntity<BellwetherEntity> {
    /**
     * Fixed at construction; getDimensions returns it for every pose.
     */
    private final EntityDimensions size;

    public BellwetherPart(BellwetherEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        // Recomputes the bounding box from size, which is only known after the super constructor
        // has run.
        this.refreshDimensions();
    }

    /**
     * The part keeps no synced state of its own, and it is never written to saves.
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
        // Both ray picking and hurtServer use this check, so the head of a dying boss absorbs
        // nothing.
        return this.getParent().isAlive();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The boss applies its own rules (phase immunity, bell and stun multipliers, the
        // half-health hold) exactly as for a hit on its body.
        return !this.isInvulnerableToBase(source) && this.isPickable()
                && this.getParent().hurtServer(level, source, amount);
    }

    @Override
    public boolean is(Entity other) {
        // Treats the parent as the same entity, so identity checks made against the head match
        // the boss too.
        return this == other || this.getParent() == other;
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
