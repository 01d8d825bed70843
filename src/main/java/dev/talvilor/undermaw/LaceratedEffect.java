/*
 * Bleeding mob effect: each tick the game asks shouldApplyEffectTickThisTick with the remaining
 * duration, and on matching ticks applyEffectTick deals 1 laceration damage and keeps the effect
 * active.
 */
package dev.talvilor.undermaw;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Bleeding: periodic laceration damage, more frequent at higher amplifiers. */
public class LaceratedEffect extends MobEffect {

    public LaceratedEffect() {
        super(MobEffectCategory.HARMFUL, 0x8E1B22);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Every 25 ticks at level I, halving with each further level (at least every tick)
        int interval = Math.max(1, 25 >> amplifier);
        // Example: amplifier 1 gives 25 >> 1 = 12, so a hit every 12 ticks; from amplifier 5 up
        // the shift gives 0, and the max keeps the modulo from dividing by zero.
        return duration % interval == 0;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity mob, int amplifier) {
        mob.hurtServer(level, Undermaw.laceration(level, null), 1f);
        return true;
    }
}
