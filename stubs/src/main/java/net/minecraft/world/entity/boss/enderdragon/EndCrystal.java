/*
 * Stand-in for Minecraft's end crystal (net.minecraft.world.entity.boss.enderdragon.EndCrystal), reduced to what the mod calls.
 */
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;

public class EndCrystal extends Entity {
}
