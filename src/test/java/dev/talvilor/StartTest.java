/*
 * Starts the mod on the stand-in host the way NeoForge would (client side, so both @Mod classes
 * run, through Site.game) and checks that everything the mod sets out to register did register:
 * each holder the boss hubs declare is bound in its registry, every entity type has a renderer
 * and each living one its attributes, every particle type a provider, the tabs their items, every
 * GameTest its function, the startup config its file.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.klikli_dev.modonomicon.registry.DataComponentRegistry;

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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class StartTest {

    private static final Launcher game = Site.game();

    /** The classes that declare the mod's registry holders. */
    private static final List<Class<?>> HUBS = List.of(TalviLor.class, Bellwether.class, Stiltmother.class,
            HollowTwin.class, Condor.class, Kraken.class, FrostLord.class, Undermaw.class, PaleHunger.class,
            SporeWarden.class, DuneSovereign.class);

    /** Every public static holder of the hub classes, bound to the value its registry holds. */
    @Test
    void everyHolderIsBoundInItsRegistry() throws IllegalAccessException {
        List<DeferredHolder<?, ?>> holders = holders();
        assertTrue(holders.size() > 100, "holders found: " + holders.size());
        for (DeferredHolder<?, ?> holder : holders) {
            ResourceKey<Registry<Object>> registry = ResourceKey.createRegistryKey(holder.getKey().registry());
            assertSame(holder.get(), game.registries().lookupOrThrow(registry).getValue(holder.getId()), holder.toString());
        }
    }

    @Test
    void everyEntityTypeHasARendererAndEachLivingOneItsAttributes() {
        ServerLevel level = Site.own(0).level;
        List<EntityType<?>> types = modEntries(Registries.ENTITY_TYPE);
        assertEquals(41, types.size());
        int living = 0;
        for (EntityType<?> type : types) {
            assertNotNull(game.renderers().get(type), "renderer of " + type);
            Entity entity = type.create(level, EntitySpawnReason.TRIGGERED);
            if (entity instanceof LivingEntity) {
                living++;
                assertNotNull(game.attributes().get(type), "attributes of " + type);
            }
        }
        assertEquals(game.attributes().keySet().stream().filter(types::contains).count(), living);
    }

    @Test
    void everyParticleTypeHasAProvider() {
        List<ParticleType<?>> types = modEntries(Registries.PARTICLE_TYPE);
        assertFalse(types.isEmpty());
        for (ParticleType<?> type : types) {
            assertNotNull(game.particleProviders().get(type), "provider of " + type);
        }
    }

    /** The mod's tab shows the Bestiary first and then every mod item; the eggs are also in theirs. */
    @Test
    void tabsHoldTheBestiaryAndEveryItem() {
        List<ItemStack> main = game.tabContents().get(ResourceKey.create(Registries.CREATIVE_MODE_TAB, TalviLor.id("main")));
        assertEquals(TalviLor.BESTIARY, main.getFirst().get(DataComponentRegistry.BOOK_ID.get()));
        List<Item> items = modEntries(Registries.ITEM);
        assertEquals(items, main.subList(1, main.size()).stream().map(ItemStack::getItem).toList());
        List<Item> eggs = game.tabContents().get(CreativeModeTabs.SPAWN_EGGS).stream().map(ItemStack::getItem)
                .filter(items::contains).toList();
        assertEquals(items.stream().filter(SpawnEggItem.class::isInstance).toList(), eggs);
        assertEquals(10, eggs.size());
    }

    /** Each registered GameTest runs a registered test function of the same id. */
    @Test
    void everyGameTestHasItsFunction() {
        List<ResourceKey<?>> tests = new ArrayList<>();
        game.tests().entries().forEach(e -> tests.add(e.key()));
        assertEquals(52, tests.size());
        Registry<?> functions = game.registries().lookupOrThrow(Registries.TEST_FUNCTION);
        for (ResourceKey<?> test : tests) {
            assertNotNull(functions.getValue(test.identifier()), "function of " + test.identifier());
        }
    }

    /** Loaded where its file is absent, as at start, the startup config writes the file with its defaults. */
    @Test
    void startupConfigIsWrittenWithItsDefaults(@TempDir Path dir) throws Exception {
        ModConfig config = game.containers().get(TalviLor.MOD_ID).getConfigs().getFirst();
        config.getSpec().load(dir.resolve(config.getFileName()));
        String toml = Files.readString(dir.resolve("forsaken_bosses-startup.toml"));
        assertTrue(toml.contains("[bellwether]") && toml.contains("healthMultiplier"), toml);
        assertEquals(400.0, TalviLorConfig.Boss.BELLWETHER.health());
    }

    private static List<DeferredHolder<?, ?>> holders() throws IllegalAccessException {
        List<DeferredHolder<?, ?>> holders = new ArrayList<>();
        for (Class<?> hub : HUBS) {
            for (Field field : hub.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && DeferredHolder.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    holders.add((DeferredHolder<?, ?>) field.get(null));
                }
            }
        }
        return holders;
    }

    /** The mod's own entries of a registry, in registration order. */
    private static <T> List<T> modEntries(ResourceKey<Registry<T>> registry) {
        return game.registries().lookupOrThrow(registry).entries().stream()
                .filter(e -> e.key().identifier().getNamespace().equals(TalviLor.MOD_ID))
                .map(Holder.Reference::value).toList();
    }
}
