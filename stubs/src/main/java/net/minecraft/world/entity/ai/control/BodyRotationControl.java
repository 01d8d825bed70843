/*
 * Stand-in for Minecraft's body rotation control (net.minecraft.world.entity.ai.control.BodyRotationControl):
 * turns a mob's body each tick. The stand-in's own turn does nothing; mobs that pin their body
 * override clientTick.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl {

    protected final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void clientTick() {
    }
}
