/*
 * Stand-in for Minecraft's tool material (net.minecraft.world.item.ToolMaterial): what tools of a
 * material share, their durability, mining speed and attack bonus.
 */
package net.minecraft.world.item;

public record ToolMaterial(int durability, float speed, float attackDamageBonus) {

    public static final ToolMaterial DIAMOND = new ToolMaterial(1561, 8.0f, 3.0f);
    public static final ToolMaterial NETHERITE = new ToolMaterial(2031, 9.0f, 4.0f);
}
