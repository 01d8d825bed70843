/*
 * The mod's English text: each item, entity type and effect it registers and each config screen
 * entry (the config screen lists the config's sections) has a name, and each boss item's tooltip
 * (its ItemTooltipEvent listener and TalviLor.describe) gives its description lines as text.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class LangTest {

    private static final Launcher game = Site.game();

    @Test
    void everyRegisteredThingHasAName() {
        ours(Registries.ENTITY_TYPE).forEach(e -> assertText(e.value().getDescription()));
        ours(Registries.ITEM).forEach(e -> assertText(new ItemStack(e.value()).getHoverName()));
        ours(Registries.MOB_EFFECT).forEach(e -> assertText(Component.translatable(
                "effect." + TalviLor.MOD_ID + "." + e.key().identifier().getPath())));
        assertText(TalviLor.TAB.get().getDisplayName());
        ModContainer container = game.containers().get(TalviLor.MOD_ID);
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(container, new Screen());
        List<ConfigurationScreen.Entry> entries = ((ConfigurationScreen) screen).getEntries();
        assertEquals(List.of("global", "bellwether", "stiltmother", "hollow_twin", "carrion_condor", "fathom_kraken",
                "frost_lord", "undermaw", "pale_hunger", "spore_warden", "dune_sovereign", "items"),
                entries.stream().map(ConfigurationScreen.Entry::key).toList());
        assertNamed(entries);
    }

    private static void assertNamed(List<ConfigurationScreen.Entry> entries) {
        for (ConfigurationScreen.Entry entry : entries) {
            assertText(entry.name());
            assertNamed(entry.children());
        }
    }

    /**
     * Each boss item's tooltip (not the spawn eggs') is its name, then its description and the
     * description's numbered lines, all translated; other items keep only their name.
     */
    @Test
    void bossItemTooltipsAreText() {
        for (var e : ours(Registries.ITEM).filter(e -> !(e.value() instanceof SpawnEggItem)).toList()) {
            String key = "item." + TalviLor.MOD_ID + "." + e.key().identifier().getPath() + ".desc";
            List<String> expected = new ArrayList<>(List.of(key));
            for (int i = 2; Language.getInstance().has(key + "." + i); i++) expected.add(key + "." + i);
            List<Component> lines = new ItemStack(e.value()).getTooltipLines(null);
            assertEquals(expected, lines.subList(1, lines.size()).stream()
                    .map(line -> ((TranslatableContents) line.getContents()).getKey()).toList());
            lines.forEach(LangTest::assertText);
        }
        assertEquals(1, new ItemStack(Items.BONE).getTooltipLines(null).size());
    }

    /** Text, not one of the mod's keys (they all name the mod id). */
    private static void assertText(Component text) {
        assertFalse(text.getString().contains(TalviLor.MOD_ID), text.getString());
    }

    private static <T> Stream<Holder.Reference<T>> ours(ResourceKey<Registry<T>> registry) {
        return game.registries().lookupOrThrow(registry).entries().stream()
                .filter(e -> e.key().identifier().getNamespace().equals(TalviLor.MOD_ID));
    }
}
