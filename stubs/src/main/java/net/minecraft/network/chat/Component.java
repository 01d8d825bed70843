/*
 * Stand-in for Minecraft's text component (net.minecraft.network.chat.Component): a piece of text,
 * its contents being literal text or a translation key with arguments. Translations are looked up
 * in the Language table.
 */
package net.minecraft.network.chat;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {

    ComponentContents getContents();

    /** The text as shown: a translation filled with its arguments, or the key where there is none. */
    default String getString() {
        if (getContents() instanceof PlainTextContents plain) return plain.text();
        if (!(getContents() instanceof TranslatableContents translatable)) return "";
        Object[] args = translatable.getArgs();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Component c) args[i] = c.getString();
        }
        String pattern = Language.getInstance().getOrDefault(translatable.getKey());
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    /** Text shown through the language file under the key, the arguments filling its %s slots. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
