/*
 * Stand-in for Minecraft's translated text contents (net.minecraft.network.chat.contents.TranslatableContents):
 * a translation key and the arguments for its slots.
 */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args.clone();
    }

    public String getKey() {
        return key;
    }

    /** A copy of the arguments. */
    public Object[] getArgs() {
        return args.clone();
    }
}
