/*
 * Holds the deferred registrations for the condor's entities, items, particles and sounds; they
 * are all declared when the class loads, through the shared registers. register adds the attribute
 * listener for the two mobs on the mod bus. It also adds the tooltip and fall listeners on the
 * game bus and passes the mod bus on to CondorTests. addToTab puts the three items into a creative
 * tab, and cry plays a screech as two layered sounds.
 */
package dev.talvilor.condor;

import dev.talvilor.TalviLor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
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
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registry holder, creative tab fill and event wiring for the Carrion Condor.
 */
public final class Condor {
    private Condor() {}

    /**
     * A 2.0-wide, 1.5-tall hitbox. updateInterval(1) sends position updates every tick, for smooth
     * flight.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CondorEntity>> CONDOR = TalviLor.ENTITIES.registerEntityType(
        "carrion_condor",
        CondorEntity::new,
        MobCategory.MONSTER,
        b -> b.sized(2.0f, 1.5f).eyeHeight(1.2f).clientTrackingRange(12).updateInterval(1)
    );

    /**
     * noSave means fledglings are never written to disk, so they disappear when their chunk
     * unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarrionFledgling>> FLEDGLING = TalviLor.ENTITIES.registerEntityType(
        "carrion_fledgling",
        CarrionFledgling::new,
        MobCategory.MONSTER,
        b -> b.sized(0.9f, 0.6f).clientTrackingRange(10).updateInterval(1).noSave()
    );

    /**
     * Also never saved, and placed in the MISC category rather than MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroppedBone>> DROPPED_BONE = TalviLor.ENTITIES.registerEntityType(
        "dropped_bone",
        DroppedBone::new,
        MobCategory.MISC,
        b -> b.sized(0.6f, 0.6f).clientTrackingRange(8).updateInterval(1).noSave()
    );

    /**
     * noSummon keeps it out of the summon command. In this code, CarrionBundleItem is what creates
     * it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CondorRite>> RITE = TalviLor.ENTITIES.registerEntityType(
        "carrion_rite",
        CondorRite::new,
        MobCategory.MISC,
        b -> b.sized(0.5f, 0.5f).clientTrackingRange(8).noSave().noSummon()
    );

    /** Used on open top-facing ground in daylight it starts the summoning rite. */
    public static final DeferredItem<CarrionBundleItem> CARRION_BUNDLE = TalviLor.ITEMS.registerItem(
        "carrion_bundle",
        CarrionBundleItem::new,
        props -> props.stacksTo(1).rarity(Rarity.UNCOMMON)
    );

    /** The condor's pinion: 320 durability, repairable with feathers. */
    public static final DeferredItem<CondorPinionItem> CONDOR_PINION = TalviLor.ITEMS.registerItem(
        "condor_pinion",
        CondorPinionItem::new,
        props -> props.durability(320).repairable(Items.FEATHER).rarity(Rarity.EPIC)
    );

    /** Spawn egg for the condor. */
    public static final DeferredItem<SpawnEggItem> CONDOR_SPAWN_EGG = TalviLor.ITEMS.registerItem(
        "carrion_condor_spawn_egg",
        SpawnEggItem::new,
        props -> props.spawnEgg(CONDOR.get())
    );

    /** Feather particles. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FEATHER = TalviLor.PARTICLES.register(
        "condor_feather",
        () -> new SimpleParticleType(false)
    );

    /** Daze particles. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DAZE = TalviLor.PARTICLES.register(
        "condor_daze",
        () -> new SimpleParticleType(false)
    );

    /** Shadow particle; ignores the particle limit. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHADOW = TalviLor.PARTICLES.register(
        "condor_shadow",
        () -> new SimpleParticleType(true)
    );

    /**
     * Through sound, each path serves as both the registry name and the sound event location.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAP = sound("entity.carrion_condor.flap");
    public static final DeferredHolder<SoundEvent, SoundEvent> HISS = sound("entity.carrion_condor.hiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCREECH = sound("entity.carrion_condor.screech");
    public static final DeferredHolder<SoundEvent, SoundEvent> DIVE = sound("entity.carrion_condor.dive");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("entity.carrion_condor.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("entity.carrion_condor.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> THUD = sound("entity.carrion_condor.thud");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUST = sound("entity.carrion_condor.gust");
    public static final DeferredHolder<SoundEvent, SoundEvent> PECK = sound("entity.carrion_condor.peck");
    public static final DeferredHolder<SoundEvent, SoundEvent> BONE_IMPACT = sound("entity.carrion_condor.bone_impact");
    // Second layer played together with every screech.
    public static final DeferredHolder<SoundEvent, SoundEvent> SCREECH_LAYER = sound("entity.carrion_condor.screech_layer");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = sound("entity.carrion_condor.step");
    /**
     * Uses an item path rather than an entity path. CarrionBundleItem plays it on both success and
     * failure.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BAIT = sound("item.carrion_bundle.lay");

    public static void register(IEventBus modBus) {
        // Only the two mobs get attribute sets, each built from its own createAttributes.
        modBus.addListener(EntityAttributeCreationEvent.class, evt -> {
            evt.put(CONDOR.get(), CondorEntity.createAttributes().build());
            evt.put(FLEDGLING.get(), CarrionFledgling.createAttributes().build());
        });
        // The tooltip and fall listeners go on the game bus, unlike the attribute listener, which
        // goes on the mod bus.
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, Condor::addTooltip);
        NeoForge.EVENT_BUS.addListener(LivingFallEvent.class, CondorPinionItem::onFall);
        CondorTests.register(modBus);
    }

    /**
     * Items appear in the tab in this order: bundle, pinion, spawn egg.
     */
    public static void addToTab(CreativeModeTab.Output output) {
        output.accept(new ItemStack(CARRION_BUNDLE.get()));
        output.accept(new ItemStack(CONDOR_PINION.get()));
        output.accept(new ItemStack(CONDOR_SPAWN_EGG.get()));
    }

    /** Plays the screech together with a quieter second layer at the same pitch. */
    static void cry(Level level, double x, double y, double z, float volume, float pitch) {
        level.playSound(null, x, y, z, SCREECH.get(), SoundSource.HOSTILE, volume, pitch);
        // The layer plays at 60% of the volume; for example, a volume of 2.0 plays it at 1.2.
        level.playSound(null, x, y, z, SCREECH_LAYER.get(), SoundSource.HOSTILE, volume * 0.6f, pitch);
    }

    /** Registers a variable-range sound event under the mod namespace. */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // A variable-range event: how far away it can be heard grows with the volume it is played
        // at.
        return TalviLor.SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    /** Adds the description lines to the bundle and pinion tooltips. */
    private static void addTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        // Only the bundle and the pinion get extra lines; any other stack returns early.
        if (stack.is(CARRION_BUNDLE.get())) {
            key = "item.forsaken_bosses.carrion_bundle.desc";
        } else if (stack.is(CONDOR_PINION.get())) {
            key = "item.forsaken_bosses.condor_pinion.desc";
        } else {
            return;
        }
        // Passes the tooltip list, the key and gold formatting to TalviLor.describe.
        TalviLor.describe(event.getToolTip(), key, ChatFormatting.GOLD);
    }
}
