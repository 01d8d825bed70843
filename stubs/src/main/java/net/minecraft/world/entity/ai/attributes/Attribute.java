/*
 * Stand-in for Minecraft's attribute (net.minecraft.world.entity.ai.attributes.Attribute): a
 * numeric property of living entities with a default value and the range its values are kept in.
 */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {

    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(double defaultValue, double minValue, double maxValue) {
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /** Clamps a value into the attribute's range. */
    public double sanitizeValue(double value) {
        return Math.max(minValue, Math.min(maxValue, value));
    }
}
