/*
 * Stand-in for Minecraft's cave spider (net.minecraft.world.entity.monster.spider.CaveSpider): a
 * small hostile spider.
 */
package net.minecraft.world.entity.monster.spider;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * This class extends Monster directly, unlike Minecraft's cave spider, which is a Spider.
 */
public class CaveSpider extends Monster {

    public CaveSpider(EntityType<? extends CaveSpider> type, Level level) {
        super(type, level);
    }

    /** A small, quick monster. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 12.0).add(Attributes.MOVEMENT_SPEED, 0.3);
    }
}
