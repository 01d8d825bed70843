/*
 * Stand-in for Minecraft's literal text contents (net.minecraft.network.chat.contents.PlainTextContents):
 * text shown as it is.
 */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
}
