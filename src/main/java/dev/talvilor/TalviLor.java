/*
 * This is the mod entry point. Its constructor registers every boss, the startup config, the
 * shared deferred registers, the GameTests and a command, and it adds a listener that puts spawn
 * eggs into the vanilla spawn-egg tab. The class also owns the public entity, item, sound and
 * particle registers and the mod's own creative tab. It provides small helpers: id builds
 * identifiers in the mod namespace, bestiary makes the book item, and describe inserts multi-line
 * translated tooltips.
 */
package dev.talvilor;

import com.klikli_dev.modonomicon.registry.DataComponentRegistry;
import com.klikli_dev.modonomicon.registry.ItemRegistry;

import dev.talvilor.bellwether.Bellwether;
import dev.talvilor.condor.Condor;
import dev.talvilor.dunesovereign.DuneSovereign;
import dev.talvilor.frostlord.FrostLord;
import dev.talvilor.hollowtwin.HollowTwin;
import dev.talvilor.kraken.Kraken;
import dev.talvilor.palehunger.PaleHunger;
import dev.talvilor.sporewarden.SporeWarden;
import dev.talvilor.stiltmother.Stiltmother;
import dev.talvilor.undermaw.Undermaw;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("forsaken_bosses")
public final class TalviLor {

    public static final String MOD_ID = "forsaken_bosses";

    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, MOD_ID);
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, MOD_ID);

    /**
     * This register is private and holds only TAB. It is attached to the bus in the constructor.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /**
     * Read by bestiary() and by the GameTest, and it resolves to forsaken_bosses:bestiary.
     */
    public static final Identifier BESTIARY = id("bestiary");

    /**
     * The tab is placed after the vanilla spawn-egg tab. Its icon is a supplier, so HEART_BELL is
     * read only when the icon is built, not while this field initializes.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.forsaken_bosses"))
                    .icon(() -> new ItemStack(Bellwether.HEART_BELL.get()))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS.identifier())
                    .displayItems((params, output) -> {
                        // Items appear in this order: the Bestiary book first, then each boss's
                        // items in the same order the bosses are registered in the constructor.
                        output.accept(bestiary());
                        Bellwether.addToTab(output);
                        Stiltmother.addToTab(output);
                        HollowTwin.addToTab(output);
                        Condor.addToTab(output);
                        Kraken.addToTab(output);
                        FrostLord.addToTab(output);
                        Undermaw.addToTab(output);
                        PaleHunger.addToTab(output);
                        SporeWarden.addToTab(output);
                        DuneSovereign.addToTab(output);
                    })
                    .build());

    /** A Modonomicon carrying the Bestiary. */
    public static ItemStack bestiary() {
        // Each call builds a new stack. The BOOK_ID component is what ties the generic Modonomicon
        // item to the Bestiary book.
        ItemStack stack = new ItemStack(ItemRegistry.MODONOMICON.get());
        stack.set(DataComponentRegistry.BOOK_ID.get(), BESTIARY);
        return stack;
    }

    public TalviLor(IEventBus modBus, ModContainer container) {
        // Every boss registers before the shared registers below are attached to the bus.
        Bellwether.register(modBus);
        Stiltmother.register(modBus);
        HollowTwin.register(modBus);
        Condor.register(modBus);
        Kraken.register(modBus);
        FrostLord.register(modBus);
        Undermaw.register(modBus);
        PaleHunger.register(modBus);
        SporeWarden.register(modBus);
        DuneSovereign.register(modBus);
        TalviLorConfig.register(modBus);
        // The spec is registered as a STARTUP config, after TalviLorConfig has attached its
        // listeners.
        container.registerConfig(ModConfig.Type.STARTUP, TalviLorConfig.SPEC);
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        PARTICLES.register(modBus);
        TABS.register(modBus);
        // Test registration runs after TABS and the other registers are attached.
        BestiaryTests.register(modBus);
        ItemTests.register(modBus);
        KitCommand.register();

        // Besides its own tab, the mod adds items to vanilla tabs through this listener.
        modBus.addListener(BuildCreativeModeTabContentsEvent.class, TalviLor::addToVanillaTabs);
    }

    /**
     * Inserts the translated key as a tooltip line in the given style right after the item's name
     * line, followed by grey lines for each consecutive {@code key + ".2"}, {@code key + ".3"}, ...
     * translation that exists.
     */
    public static void describe(List<Component> tooltip, String key, ChatFormatting style) {
        // Insertion starts after the name line at index 1, or at index 0 when the list is empty.
        // Example: key k, with k.2 and k.3 translated but not k.4, on a tooltip holding only the
        // name, gives the order name, k, k.2, k.3.
        int at = Math.min(1, tooltip.size());
        tooltip.add(at++, Component.translatable(key).withStyle(style));
        // Numbering stops at the first missing suffix, so if k.2 has no translation, k.3 is never
        // shown even when it exists.
        for (int i = 2; Language.getInstance().has(key + "." + i); i++) {
            tooltip.add(at++, Component.translatable(key + "." + i).withStyle(ChatFormatting.GRAY));
        }
    }

    /** The structure used as the GameTest arena. */
    public static final Identifier TEST_ARENA = id("test_arena");

    /**
     * For example, id("bestiary") gives forsaken_bosses:bestiary.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void addToVanillaTabs(BuildCreativeModeTabContentsEvent event) {
        // The tab key is compared by identity. Only the spawn-egg tab gets items here, and each
        // egg is shown both in that tab and in search.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(new ItemStack(Bellwether.BELLWETHER_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(Stiltmother.STILTMOTHER_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(HollowTwin.HOLLOW_TWIN_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(Condor.CONDOR_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(Kraken.KRAKEN_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(FrostLord.FROST_LORD_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(Undermaw.UNDERMAW_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(PaleHunger.PALE_HUNGER_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(SporeWarden.SPORE_WARDEN_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(DuneSovereign.DUNE_SOVEREIGN_SPAWN_EGG.get()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
