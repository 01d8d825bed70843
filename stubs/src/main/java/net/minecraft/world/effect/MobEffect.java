/*
 * Stand-in for Minecraft's status effect (net.minecraft.world.effect.MobEffect): a kind of effect
 * with its category and colour. While applied, the host asks shouldApplyEffectTickThisTick each
 * tick and on matching ticks runs applyEffectTick; a plain effect does nothing per tick.
 */
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {

    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** Returns false to end the effect early. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }
}
