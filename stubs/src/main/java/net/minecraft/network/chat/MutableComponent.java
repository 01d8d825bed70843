/*
 * Stand-in for Minecraft's mutable text component (net.minecraft.network.chat.MutableComponent):
 * contents plus the formats laid on them.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final ComponentContents contents;
    private final List<ChatFormatting> formats = new ArrayList<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    /** Adds the formats to this component; returns it. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        Collections.addAll(this.formats, formats);
        return this;
    }
}
