/*
 * Stand-in for NeoForge's generic config screen (net.neoforged.neoforge.client.gui.ConfigurationScreen):
 * the config screen of a mod's container, opened over a parent screen. It lists the entries of the
 * mod's configs as a tree in file order: sections, holding their entries, and values. Each entry
 * is named by the translation of "<modid>.configuration.<key>", its own key without the section
 * path. Nothing is drawn, and the parent is taken and not kept: no screen is closed back to it.
 */
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final List<Entry> entries = new ArrayList<>();

    public ConfigurationScreen(ModContainer container, Screen parent) {
        this.container = container;
        for (ModConfig config : container.getConfigs()) {
            if (config.getSpec() instanceof ModConfigSpec spec) {
                for (ModConfigSpec.ConfigValue<?> value : spec.values()) add(entries, value.getPath(), 0, value);
            }
        }
    }

    /** The top-level entries, in file order. */
    public List<Entry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /** Puts the value under its sections, making each section the first time one of its values comes. */
    private void add(List<Entry> list, List<String> path, int depth, ModConfigSpec.ConfigValue<?> value) {
        String key = path.get(depth);
        if (depth == path.size() - 1) {
            list.add(new Entry(key, name(key), value, List.of()));
            return;
        }
        Entry section = list.stream().filter(e -> e.value() == null && e.key().equals(key)).findFirst().orElse(null);
        if (section == null) {
            section = new Entry(key, name(key), null, new ArrayList<>());
            list.add(section);
        }
        add(section.children(), path, depth + 1, value);
    }

    private Component name(String key) {
        return Component.translatable(container.getModId() + ".configuration." + key);
    }

    /** A section (no value, with its entries) or a value (no entries). */
    public record Entry(String key, Component name, ModConfigSpec.@Nullable ConfigValue<?> value, List<Entry> children) {
    }
}
