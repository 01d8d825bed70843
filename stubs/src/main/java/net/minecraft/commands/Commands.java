/*
 * Stand-in for Minecraft's command registry (net.minecraft.commands.Commands), reduced to what the mod calls.
 */
package net.minecraft.commands;

public class Commands {
}
