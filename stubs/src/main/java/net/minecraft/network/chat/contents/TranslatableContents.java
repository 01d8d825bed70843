/*
 * Stand-in for Minecraft's translated text contents (net.minecraft.network.chat.contents.TranslatableContents), reduced to what the mod calls.
 */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
}
