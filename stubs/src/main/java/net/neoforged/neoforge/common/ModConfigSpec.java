/*
 * Stand-in for NeoForge's config spec (net.neoforged.neoforge.common.ModConfigSpec), reduced to what the mod calls.
 */
package net.neoforged.neoforge.common;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    public static class Builder {
    }

    public static class ConfigValue<T> {
    }

    public static class DoubleValue extends ConfigValue<Double> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }
}
