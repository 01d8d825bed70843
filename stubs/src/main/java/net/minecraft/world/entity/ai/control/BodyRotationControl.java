/*
 * Stand-in for Minecraft's body rotation control (net.minecraft.world.entity.ai.control.BodyRotationControl):
 * turns a mob's body each tick. A mob on the move faces its body the way it heads; a standing
 * one turns its body only as far as keeps its head within its head turn. Mobs that pin their
 * body override clientTick.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl {

    protected final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void clientTick() {
        double dx = mob.getX() - mob.xo;
        double dz = mob.getZ() - mob.zo;
        float max = mob.getMaxHeadYRot();
        if (dx * dx + dz * dz > 2.5E-7) {
            mob.yBodyRot = mob.getYRot();
            mob.yHeadRot = Mth.degreesWithin(mob.yHeadRot, mob.yBodyRot, max);
        } else {
            mob.yBodyRot = Mth.degreesWithin(mob.yBodyRot, mob.yHeadRot, max);
        }
    }
}
