/*
 * Stand-in for Minecraft's attribute defaults (net.minecraft.world.entity.ai.attributes.AttributeSupplier):
 * the attributes an entity type has and their base values. A living entity makes its
 * AttributeInstances from it.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import org.jspecify.annotations.Nullable;

public class AttributeSupplier {

    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A fresh instance at the supplier's base value, or null when the supplier lacks the attribute. */
    public @Nullable AttributeInstance createInstance(Holder<Attribute> attribute) {
        Double base = baseValues.get(attribute);
        return base == null ? null : new AttributeInstance(attribute, base);
    }

    public static class Builder {

        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        /** Adds the attribute at its default value. */
        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        /** Adds the attribute, or replaces its base value when already added. */
        public Builder add(Holder<Attribute> attribute, double baseValue) {
            baseValues.put(attribute, baseValue);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(baseValues);
        }
    }
}
