/*
 * Stand-in for Minecraft's status effect (net.minecraft.world.effect.MobEffect): a kind of effect
 * (its category and colour are taken and not kept: nothing in the stand-in reads them). While
 * applied, the host asks shouldApplyEffectTickThisTick each tick and on matching ticks runs
 * applyEffectTick; a plain effect does nothing per tick. An effect may also change attributes
 * while it lasts: each modifier's amount is per level.
 */
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {

    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** Returns false to end the effect early. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    /** While the effect lasts, the attribute gets the modifier, its amount times the level. */
    public MobEffect addAttributeModifier(Holder<Attribute> attribute, AttributeModifier perLevel) {
        modifiers.put(attribute, perLevel);
        return this;
    }

    /** Puts the effect's attribute modifiers, at the level of the amplifier, on the entity. */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) {
                instance.addOrUpdateTransientModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
            }
        });
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) {
                instance.removeModifier(m.id());
            }
        });
    }
}
