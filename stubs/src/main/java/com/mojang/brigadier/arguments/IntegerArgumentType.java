/*
 * Stand-in for Brigadier's integer argument (com.mojang.brigadier.arguments.IntegerArgumentType), reduced to what the mod calls.
 */
package com.mojang.brigadier.arguments;

public class IntegerArgumentType implements ArgumentType<Integer> {
}
