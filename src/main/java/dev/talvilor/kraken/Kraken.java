/*
 * Declares every registry entry for the Fathom Kraken as static deferred holders on the shared
 * TalviLor registers, so each value resolves only when the registry fires and `get()` must
 * not be called earlier. `register(modBus)` must then be called once to hook the attribute event
 * on the mod bus, the tooltip listener on the game bus and the test registrations. `addToTab`
 * feeds the three items to a creative tab. Every sound goes through the one `sound` helper so its
 * registry name and sound id are always the same string. `roar` plays two of those sounds as a
 * pair, and `addTooltip` picks a description key by item.
 */
package dev.talvilor.kraken;

import dev.talvilor.TalviLor;
import dev.talvilor.TalviLorConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registrations for the Fathom Kraken: the boss entity, its helper entities, items, particles
 * and sounds.
 */
public final class Kraken {

    /** The boss — the Fathom Kraken ({@link KrakenEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<KrakenEntity>> KRAKEN =
            TalviLor.ENTITIES.registerEntityType("fathom_kraken", KrakenEntity::new, MobCategory.MONSTER,
                    b -> b.sized(3.2f, 2.8f).eyeHeight(1.6f).clientTrackingRange(12).updateInterval(1));

    /** A single tentacle entity. Unsaved, unsummonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<KrakenTentacle>> TENTACLE =
            TalviLor.ENTITIES.registerEntityType("kraken_tentacle", KrakenTentacle::new, MobCategory.MISC,
                    b -> b.sized(1.2f, 1.2f).clientTrackingRange(10).updateInterval(2)
                            .noSave().noSummon());

    /** The kraken's ink cloud. Unsaved, unsummonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<InkCloud>> INK_CLOUD =
            TalviLor.ENTITIES.registerEntityType("kraken_ink_cloud", InkCloud::new, MobCategory.MISC,
                    b -> b.sized(1.0f, 1.0f).clientTrackingRange(10).updateInterval(10)
                            .noSave().noSummon());

    /** An underwater air pocket. Unsaved, unsummonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<AirPocket>> AIR_POCKET =
            TalviLor.ENTITIES.registerEntityType("air_pocket", AirPocket::new, MobCategory.MISC,
                    b -> b.sized(0.9f, 0.9f).clientTrackingRange(8).updateInterval(2)
                            .noSave().noSummon());

    /** The kraken's water bolt projectile, updated every tick. Unsaved, unsummonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<WaterBolt>> WATER_BOLT =
            TalviLor.ENTITIES.registerEntityType("water_bolt", WaterBolt::new, MobCategory.MISC,
                    b -> b.sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(1)
                            .noSave().noSummon());

    /**
     * The summon rite as a throwaway entity: all progress is the entity's {@code tickCount}, and it
     * discards itself once the boss arrives. Unsaved, unsummonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KrakenRite>> RITE =
            TalviLor.ENTITIES.registerEntityType("kraken_rite", KrakenRite::new, MobCategory.MISC,
                    b -> b.sized(0.5f, 0.5f).clientTrackingRange(10)
                            .noSave().noSummon());

    /**
     * The conch stacks to one, so each conch fills its own slot; its description line comes from
     * `addTooltip` below.
     */
    public static final DeferredItem<AbyssalConchItem> ABYSSAL_CONCH =
            TalviLor.ITEMS.registerItem("abyssal_conch", AbyssalConchItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Durability is read from the config once, when this properties function runs, so a later
     * config change does not alter the registered maximum; ink sacs act as the repair material.
     */
    public static final DeferredItem<KrakenSiphonItem> KRAKEN_SIPHON =
            TalviLor.ITEMS.registerItem("kraken_siphon", KrakenSiphonItem::new,
                    p -> p.durability(TalviLorConfig.SIPHON_DURABILITY.getAsInt())
                            .repairable(Items.INK_SAC)
                            .rarity(Rarity.EPIC));

    /** Spawn egg for the boss. */
    public static final DeferredItem<SpawnEggItem> KRAKEN_SPAWN_EGG =
            TalviLor.ITEMS.registerItem("fathom_kraken_spawn_egg",
                    SpawnEggItem::new, p -> p.spawnEgg(KRAKEN.get()));

    /**
     * The `true` flag on ink lets those particles override the client's particle limiter, so ink
     * still shows where the bubble and glimmer particles below may be culled.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INK =
            TalviLor.PARTICLES.register("kraken_ink", () -> new SimpleParticleType(true));
    /**
     * These two pass `false`, so they obey the normal particle limits.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AIR_BUBBLE =
            TalviLor.PARTICLES.register("kraken_air_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLIMMER =
            TalviLor.PARTICLES.register("kraken_glimmer", () -> new SimpleParticleType(false));

    /**
     * Each path is both the registry name and, through `sound`, the id of the sound event, so
     * sound definitions must use these exact entity.fathom_kraken.* names.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = sound("entity.fathom_kraken.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("entity.fathom_kraken.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("entity.fathom_kraken.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("entity.fathom_kraken.roar");
    /**
     * The layer is meant to be played only through `roar`, which always pairs it with ROAR.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR_LAYER =
            sound("entity.fathom_kraken.roar_layer");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASH = sound("entity.fathom_kraken.lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAB = sound("entity.fathom_kraken.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> BITE = sound("entity.fathom_kraken.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> SQUIRT = sound("entity.fathom_kraken.squirt");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET = sound("entity.fathom_kraken.jet");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHIRL = sound("entity.fathom_kraken.whirl");
    public static final DeferredHolder<SoundEvent, SoundEvent> PULSE = sound("entity.fathom_kraken.pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM = sound("entity.fathom_kraken.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMERGE =
            sound("entity.fathom_kraken.emerge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEVER = sound("entity.fathom_kraken.sever");
    public static final DeferredHolder<SoundEvent, SoundEvent> REGROW = sound("entity.fathom_kraken.regrow");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPOUT = sound("entity.fathom_kraken.spout");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUMBLE = sound("entity.fathom_kraken.rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> POCKET =
            sound("entity.fathom_kraken.air_pocket");
    /**
     * Item sounds use the item.* prefix rather than the boss's entity prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONCH =
            sound("item.abyssal_conch.blow");
    public static final DeferredHolder<SoundEvent, SoundEvent> SIPHON =
            sound("item.kraken_siphon.jet");

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private Kraken() {
    }

    /** Event-driven registrations. */
    public static void register(IEventBus modBus) {
        // A living entity type has no attribute map until one is supplied here, and creating a
        // kraken without it fails. This listener therefore has to be on the mod bus before any
        // kraken spawns.
        modBus.addListener(EntityAttributeCreationEvent.class,
                e -> e.put(KRAKEN.get(), KrakenEntity.createAttributes().build()));
        // Tooltip events fire on the game-wide NeoForge bus, not the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, Kraken::addTooltip);
        // The test registrations are given the same mod bus.
        KrakenTests.register(modBus);
    }

    /** Creative tab entries. */
    public static void addToTab(CreativeModeTab.Output output) {
        // Items appear in the tab in the order they are accepted: conch, siphon, then spawn egg.
        output.accept(new ItemStack(ABYSSAL_CONCH.get()));
        output.accept(new ItemStack(KRAKEN_SIPHON.get()));
        output.accept(new ItemStack(KRAKEN_SPAWN_EGG.get()));
    }

    /**
     * The kraken's roar — always this pair together: the roar and its quieter layer at the same
     * pitch.
     */
    static void roar(Level level, double x, double y, double z, float volume, float pitch) {
        // A null player means the sound is sent to every nearby player, and it plays in the
        // hostile category so that volume slider governs it.
        level.playSound(null, x, y, z, ROAR.get(), SoundSource.HOSTILE, volume, pitch);
        // The layer runs at 80% of the given volume and the same pitch; for example, volume 6
        // plays the roar at 6 and the layer at 4.8.
        level.playSound(null, x, y, z, ROAR_LAYER.get(), SoundSource.HOSTILE, volume * 0.8f, pitch);
    }

    /**
     * A variable-range event has no fixed range: how far it carries scales with the volume passed
     * when it is played, which is why the loud roars and rumbles reach far.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        return TalviLor.SOUNDS.register(path,
                () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    /** Description lines for the kraken's items. */
    private static void addTooltip(ItemTooltipEvent event) {
        // The key is chosen by item type; any other item returns early, so the event is left
        // untouched for it.
        String key;
        ItemStack stack = event.getItemStack();
        if (stack.is(ABYSSAL_CONCH.get())) {
            key = "item.forsaken_bosses.abyssal_conch.desc";
        } else if (stack.is(KRAKEN_SIPHON.get())) {
            key = "item.forsaken_bosses.kraken_siphon.desc";
        } else {
            return;
        }
        // The list from the event is the live tooltip, so lines added through it show directly in
        // dark aqua.
        List<Component> tooltip = event.getToolTip();
        TalviLor.describe(tooltip, key, ChatFormatting.DARK_AQUA);
    }
}
