/*
 * Stand-in for Brigadier's argument parser (com.mojang.brigadier.arguments.ArgumentType), reduced to what the mod calls.
 */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
