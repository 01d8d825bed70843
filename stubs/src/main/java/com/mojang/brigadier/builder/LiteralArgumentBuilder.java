/*
 * Stand-in for Brigadier's literal node builder (com.mojang.brigadier.builder.LiteralArgumentBuilder), reduced to what the mod calls.
 */
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}
