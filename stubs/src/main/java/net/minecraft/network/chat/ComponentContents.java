/*
 * Stand-in for Minecraft's text contents (net.minecraft.network.chat.ComponentContents): what a
 * component says, literal text or a translation.
 */
package net.minecraft.network.chat;

public interface ComponentContents {
}
