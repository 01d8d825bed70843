/*
 * The mod's English text: every item, entity type and effect the mod registers has a name in the
 * lang file, and each boss item's tooltip, built through the mod's ItemTooltipEvent listeners and
 * TalviLor.describe, comes out as text with its numbered lines.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.frostlord.FrostLord;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class LangTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
    }

    @Test
    void everyRegisteredThingHasAName() {
        game.registries().lookupOrThrow(Registries.ENTITY_TYPE).entries().stream().filter(LangTest::ours)
                .forEach(e -> assertNotEquals("entity." + dotted(e), e.value().getDescription().getString()));
        game.registries().lookupOrThrow(Registries.ITEM).entries().stream().filter(LangTest::ours)
                .forEach(e -> assertTrue(Language.getInstance().has("item." + dotted(e)), dotted(e)));
        game.registries().lookupOrThrow(Registries.MOB_EFFECT).entries().stream().filter(LangTest::ours)
                .forEach(e -> assertTrue(Language.getInstance().has("effect." + dotted(e)), dotted(e)));
        assertNotEquals("itemGroup.forsaken_bosses", TalviLor.TAB.get().getDisplayName().getString());
    }

    /** Each boss item (all but the spawn eggs) gets its description lines, all of them translated. */
    @Test
    void bossItemTooltipsAreText() {
        for (var e : game.registries().lookupOrThrow(Registries.ITEM).entries()) {
            Item item = e.value();
            if (!ours(e) || item instanceof SpawnEggItem) continue;
            List<Component> lines = tooltip(new ItemStack(item));
            assertTrue(lines.size() >= 2, dotted(e) + " has no description");
            lines.forEach(line -> assertFalse(line.getString().startsWith("item."), line.getString()));
        }
        // The Heart of Winter has a line for each of its three powers.
        assertEquals(4, tooltip(new ItemStack(FrostLord.HEART_OF_WINTER.get())).size());
    }

    private static List<Component> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>(List.of(Component.literal("name")));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, null, lines));
        return lines;
    }

    private static boolean ours(Holder.Reference<?> entry) {
        return entry.key().identifier().getNamespace().equals(TalviLor.MOD_ID);
    }

    private static String dotted(Holder.Reference<?> entry) {
        Identifier id = entry.key().identifier();
        return id.getNamespace() + "." + id.getPath();
    }
}
