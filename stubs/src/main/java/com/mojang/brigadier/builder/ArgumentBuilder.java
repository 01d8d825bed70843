/*
 * Stand-in for Brigadier's node builder (com.mojang.brigadier.builder.ArgumentBuilder), reduced to what the mod calls.
 */
package com.mojang.brigadier.builder;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
