/*
 * Registers everything for the Hollow Twin boss on the shared deferred registers: three entity
 * types, three items, a particle and four sounds. register adds the attribute creation listener on
 * the mod bus, plus tooltip and End Crystal hooks on the game bus, and registers the tests. The
 * holders must not be read with get before registration completes.
 */
package dev.talvilor.hollowtwin;

import dev.talvilor.TalviLor;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

// The Hollow Twin boss: its entities, items, particles, sounds and event hooks.
public final class HollowTwin {
    /**
     * The twin and its echo share the size and eye height of a standing player.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowTwinEntity>> HOLLOW_TWIN = TalviLor.ENTITIES.registerEntityType(
            "hollow_twin",
            HollowTwinEntity::new,
            MobCategory.MONSTER,
            builder -> builder.sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
    );

    /**
     * noSave keeps echoes from being written with the chunk, so they vanish on unload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MirrorEcho>> MIRROR_ECHO = TalviLor.ENTITIES.registerEntityType(
            "mirror_echo",
            MirrorEcho::new,
            MobCategory.MONSTER,
            builder -> builder.sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(8)
                    .noSave()
    );

    /**
     * The rite is a MISC entity that is neither saved nor summonable by command, so it exists only
     * while a glass use spawns it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MirrorRite>> RITE = TalviLor.ENTITIES.registerEntityType(
            "mirror_rite",
            MirrorRite::new,
            MobCategory.MISC,
            builder -> builder.sized(0.5F, 0.5F)
                    .clientTrackingRange(6)
                    .noSave()
                    .noSummon()
    );

    public static final DeferredItem<CrackedLookingGlassItem> CRACKED_LOOKING_GLASS = TalviLor.ITEMS.registerItem(
            "cracked_looking_glass",
            CrackedLookingGlassItem::new,
            properties -> properties.stacksTo(1).rarity(Rarity.UNCOMMON)
    );

    /**
     * The mirror stacks to one and survives fire and lava.
     */
    public static final DeferredItem<HollowMirrorItem> HOLLOW_MIRROR = TalviLor.ITEMS.registerItem(
            "hollow_mirror",
            HollowMirrorItem::new,
            properties -> properties.stacksTo(1).rarity(Rarity.EPIC).fireResistant()
    );

    public static final DeferredItem<SpawnEggItem> HOLLOW_TWIN_SPAWN_EGG = TalviLor.ITEMS.registerItem(
            "hollow_twin_spawn_egg",
            SpawnEggItem::new,
            properties -> properties.spawnEgg(HOLLOW_TWIN.get())
    );

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MIRROR_SHARD =
            TalviLor.PARTICLES.register("mirror_shard", () -> new SimpleParticleType(false));

    public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER = sound("entity.hollow_twin.shatter");

    public static final DeferredHolder<SoundEvent, SoundEvent> REFLECT = sound("entity.hollow_twin.reflect");

    public static final DeferredHolder<SoundEvent, SoundEvent> RITE_HUM = sound("entity.hollow_twin.rite");

    public static final DeferredHolder<SoundEvent, SoundEvent> AWAKEN = sound("entity.hollow_twin.awaken");

    private HollowTwin() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(EntityAttributeCreationEvent.class, event -> {
            // Both living types need attributes here, or spawning them fails.
            event.put(HOLLOW_TWIN.get(), HollowTwinEntity.createAttributes().build());
            event.put(MIRROR_ECHO.get(), MirrorEcho.createAttributes().build());
        });
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, HollowTwin::addTooltip);
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, HollowTwin::onCrystalPlaced);
        HollowTwinTests.register(modBus);
    }

    // A newly placed End Crystal becomes the crystal threat of every living twin within 12 blocks.
    private static void onCrystalPlaced(EntityJoinLevelEvent event) {
        // Crystals loaded from disk are ignored, so only newly added crystals count; the client
        // side is skipped too.
        if (event.loadedFromDisk() || !(event.getEntity() instanceof EndCrystal crystal)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (HollowTwinEntity twin : level.getEntitiesOfClass(HollowTwinEntity.class,
                crystal.getBoundingBox().inflate(HollowTwinEntity.CRYSTAL_RANGE), LivingEntity::isAlive)) {
            // The newest crystal overwrites any threat a twin already had.
            twin.crystalThreat = crystal;
        }
    }

    public static void addToTab(CreativeModeTab.Output output) {
        output.accept(new ItemStack(CRACKED_LOOKING_GLASS.get()));
        output.accept(new ItemStack(HOLLOW_MIRROR.get()));
        output.accept(new ItemStack(HOLLOW_TWIN_SPAWN_EGG.get()));
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // The sound id and the registry path are the same string, and its audible range scales
        // with volume.
        return TalviLor.SOUNDS.register(path,
                () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    private static void addTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        // Only the two listed items get a description; every other stack returns without changes.
        if (stack.is(CRACKED_LOOKING_GLASS.get())) {
            key = "item.forsaken_bosses.cracked_looking_glass.desc";
        } else if (stack.is(HOLLOW_MIRROR.get())) {
            key = "item.forsaken_bosses.hollow_mirror.desc";
        } else {
            return;
        }
        List<Component> tooltip = event.getToolTip();
        // The shared helper adds the description lines in light purple.
        TalviLor.describe(tooltip, key, ChatFormatting.LIGHT_PURPLE);
    }
}
