/*
 * Stand-in for Brigadier's parse/run failure (com.mojang.brigadier.exceptions.CommandSyntaxException), reduced to what the mod calls.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
