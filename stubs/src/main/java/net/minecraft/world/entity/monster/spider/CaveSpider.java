/*
 * Stand-in for Minecraft's cave spider (net.minecraft.world.entity.monster.spider.CaveSpider), reduced to what the mod calls.
 */
package net.minecraft.world.entity.monster.spider;

import net.minecraft.world.entity.monster.Monster;

public class CaveSpider extends Monster {
}
