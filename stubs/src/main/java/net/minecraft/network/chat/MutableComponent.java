/*
 * Stand-in for Minecraft's mutable text component (net.minecraft.network.chat.MutableComponent):
 * its contents. Formats laid on it are taken and not kept, as the stand-in shows no text.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final ComponentContents contents;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    /** Lays the formats on this component (not kept); returns it. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }
}
