/*
 * Stand-in for NeoForge's deferred registry entry (net.neoforged.neoforge.registries.DeferredHolder), reduced to what the mod calls.
 */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
}
