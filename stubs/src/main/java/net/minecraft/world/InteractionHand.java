/*
 * Stand-in for Minecraft's hands (net.minecraft.world.InteractionHand), reduced to what the mod calls.
 */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
