/*
 * Stand-in for Minecraft's arms (net.minecraft.world.entity.HumanoidArm), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
