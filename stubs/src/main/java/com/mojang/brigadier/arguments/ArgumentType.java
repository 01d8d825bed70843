/*
 * Stand-in for Brigadier's argument type (com.mojang.brigadier.arguments.ArgumentType): reads one
 * argument of a command from its word.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    T parse(String word) throws CommandSyntaxException;
}
