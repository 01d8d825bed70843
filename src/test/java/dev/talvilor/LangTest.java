/*
 * The mod's English text: each item, entity type and effect it registers and each config screen
 * entry has a name, and each boss item's tooltip (its ItemTooltipEvent listener and
 * TalviLor.describe) comes out as text.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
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
        assertNamed(((ConfigurationScreen) screen).getEntries());
    }

    private static void assertNamed(List<ConfigurationScreen.Entry> entries) {
        for (ConfigurationScreen.Entry entry : entries) {
            assertText(entry.name());
            assertNamed(entry.children());
        }
    }

    /** Each boss item (not the spawn eggs) gets its description lines, all translated. */
    @Test
    void bossItemTooltipsAreText() {
        for (var e : ours(Registries.ITEM).filter(e -> !(e.value() instanceof SpawnEggItem)).toList()) {
            List<Component> lines = new ItemStack(e.value()).getTooltipLines(null);
            assertTrue(lines.size() >= 2, e.key() + " has no description");
            lines.forEach(LangTest::assertText);
        }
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
