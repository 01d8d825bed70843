/*
 * Stand-in for Minecraft's text contents (net.minecraft.network.chat.ComponentContents), reduced to what the mod calls.
 */
package net.minecraft.network.chat;

public interface ComponentContents {
}
