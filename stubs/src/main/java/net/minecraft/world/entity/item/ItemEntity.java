/*
 * Stand-in for Minecraft's dropped item (net.minecraft.world.entity.item.ItemEntity): an item stack
 * lying in the world. Each tick it falls, slides to a stop on the ground, and after five minutes
 * it is gone. Nothing picks items up in the stand-in, and nothing hurts them.
 */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {

    /** Ticks an item lies before it is gone (five minutes). */
    private static final int LIFETIME = 6000;
    private static final double GRAVITY = 0.04;

    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0.0, -GRAVITY, 0.0));
        }
        move(MoverType.SELF, getDeltaMovement());
        double drag = onGround() ? 0.6 * 0.98 : 0.98;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * drag, v.y * 0.98, v.z * drag);
        if (!level().isClientSide() && ++age >= LIFETIME) {
            discard();
        }
    }

    /** Makes this a display-only item that nobody can pick up: as the stand-in has no pickup, every item is. */
    public void makeFakeItem() {
    }
}
