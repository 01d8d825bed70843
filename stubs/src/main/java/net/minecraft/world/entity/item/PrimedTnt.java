/*
 * Stand-in for Minecraft's lit TNT (net.minecraft.world.entity.item.PrimedTnt), reduced to what the mod calls.
 */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class PrimedTnt extends Entity {
}
