/*
 * Stand-in for Minecraft's armour model set (net.minecraft.client.renderer.entity.ArmorModelSet), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
}
