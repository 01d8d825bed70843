/*
 * Acts as a hitbox attached to a KrakenEntity, sized by limb index and never saved. Any damage
 * that passes its own checks is forwarded to the parent. `isPickable` gates both player clicks and
 * damage, so a severed limb or a dead parent stops every hit. `is` makes a part equal its parent,
 * so identity checks treat hitting a part as hitting the boss.
 */
package dev.talvilor.kraken;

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
 * A hitbox for one limb — or, when {@link #limb} is {@link #MANTLE}, for the kraken's body
 * itself. Damage either way lands on {@link KrakenEntity}: the mantle forwards to its regular
 * hurt path, limbs to its limb hurt path.
 */
public class KrakenPart extends PartEntity<KrakenEntity> {

    /** {@link #limb} of the mantle part. */
    public static final int MANTLE = -1;

    /** Which limb the part guards, or {@link #MANTLE} for the mantle. */
    public final int limb;
    /**
     * Fixed at construction; `getDimensions` returns it for every pose.
     */
    private final EntityDimensions size;

    public KrakenPart(KrakenEntity parent, int limb) {
        super(parent);
        this.limb = limb;
        // Mantle: wide and a bit shorter; tentacles get a slimmer cube than other limbs.
        float box = limb == MANTLE ? 2.6f : ArmRig.isTentacle(limb) ? 1.15f : 1.4f;
        // The mantle gets 2.6 wide by 2.2 tall, a tentacle a 1.15 cube and any other limb a 1.4
        // cube.
        this.size = EntityDimensions.scalable(box, limb == MANTLE ? 2.2f : box);
        // `size` is still null while the super constructor runs, so the bounding box must be
        // recomputed once the field is set.
        refreshDimensions();
    }

    public boolean isMantle() {
        return limb == MANTLE;
    }

    /**
     * The part keeps no synced or saved state of its own; the limb index is fixed at construction.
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
        // Severed limbs stop answering clicks; the mantle never severs, so it only needs the
        // parent alive.
        return getParent().isAlive() && (isMantle() || !getParent().isSevered(limb));
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Invulnerable sources and unpickable parts take nothing, so a severed limb absorbs no
        // damage.
        if (isInvulnerableToBase(source) || !isPickable()) {
            return false;
        }
        // Mantle hits go to the parent's normal hurt path. Limb hits pass this part along so the
        // parent knows which limb was struck.
        return isMantle() ? getParent().hurtServer(level, source, amount)
                : getParent().hurtFromLimb(level, this, source, amount);
    }

    /** A part counts as its parent for identity checks. */
    @Override
    public boolean is(Entity entity) {
        // Returns true both for the part itself and for its parent.
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written to disk.
        return false;
    }
}
