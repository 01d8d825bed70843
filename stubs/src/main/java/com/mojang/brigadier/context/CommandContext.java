/*
 * Stand-in for Brigadier's parsed-command context (com.mojang.brigadier.context.CommandContext), reduced to what the mod calls.
 */
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
