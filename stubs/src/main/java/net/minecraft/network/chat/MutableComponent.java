/*
 * Stand-in for Minecraft's mutable text component (net.minecraft.network.chat.MutableComponent), reduced to what the mod calls.
 */
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}
