/*
 * Stand-in for Minecraft's jump control (net.minecraft.world.entity.ai.control.JumpControl): keeps
 * that a mob was asked to jump, and hands that to the mob's next move once a tick.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {

    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        this.jump = true;
    }

    public void tick() {
        mob.setJumping(jump);
        this.jump = false;
    }
}
