/*
 * Stand-in for Minecraft's tag key (net.minecraft.tags.TagKey), reduced to what the mod calls.
 */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
}
