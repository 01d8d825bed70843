/*
 * Stand-in for Brigadier's command tree (com.mojang.brigadier.CommandDispatcher), reduced to what the mod calls.
 */
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
