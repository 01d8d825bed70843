/*
 * Stand-in for Brigadier's argument node builder (com.mojang.brigadier.builder.RequiredArgumentBuilder), reduced to what the mod calls.
 */
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
}
