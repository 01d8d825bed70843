/*
 * Stand-in for Minecraft's text component (net.minecraft.network.chat.Component), reduced to what the mod calls.
 */
package net.minecraft.network.chat;

public interface Component {
}
