/*
 * Stand-in for Minecraft's move control (net.minecraft.world.entity.ai.control.MoveControl): keeps
 * the forward and sideways strafe a mob was asked for. Moving the mob by it comes with the world's
 * movement rules.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {

    protected final Mob mob;
    protected float strafeForwards;
    protected float strafeRight;
    protected boolean strafing;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void strafe(float forwards, float right) {
        this.strafeForwards = forwards;
        this.strafeRight = right;
        this.strafing = true;
    }
}
