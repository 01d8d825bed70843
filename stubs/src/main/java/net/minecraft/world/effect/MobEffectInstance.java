/*
 * Stand-in for Minecraft's applied effect (net.minecraft.world.effect.MobEffectInstance): an effect
 * with its remaining duration in ticks and amplifier (0 is level I); its display flags are taken
 * and not kept, as nothing in the stand-in shows effects. Each tick on its entity it runs its effect's tick action when the effect asks for one, then counts down.
 */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public class MobEffectInstance {

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    /** True when this is an instance of the given effect. */
    public boolean is(Holder<MobEffect> other) {
        return effect == other || effect.value() == other.value();
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public MobEffectInstance copy() {
        return new MobEffectInstance(effect, duration, amplifier);
    }

    /**
     * One tick on the entity: on the server the effect acts when it asks to this tick (and may end
     * itself by returning false), then a tick of the duration passes. True while it lasts.
     */
    public boolean tick(LivingEntity entity, @Nullable ServerLevel level) {
        if (duration <= 0) {
            return false;
        }
        MobEffect kind = effect.value();
        if (level != null && kind.shouldApplyEffectTickThisTick(duration, amplifier)
                && !kind.applyEffectTick(level, entity, amplifier)) {
            return false;
        }
        duration--;
        return duration > 0;
    }
}
