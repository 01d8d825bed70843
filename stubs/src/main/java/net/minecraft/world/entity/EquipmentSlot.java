/*
 * Stand-in for Minecraft's equipment slots (net.minecraft.world.entity.EquipmentSlot), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE
}
