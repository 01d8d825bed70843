/*
 * Stand-in for Minecraft's command source (net.minecraft.commands.CommandSourceStack), reduced to what the mod calls.
 */
package net.minecraft.commands;

public class CommandSourceStack {
}
