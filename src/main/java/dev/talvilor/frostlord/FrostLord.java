/*
 * Declares the Frost Lord's registrations through the shared TalviLor registers: the boss
 * entity type, four helper entity types, three items and its sound events. These are all deferred
 * holders, so get() works only once the registers have fired. register connects the boss's
 * attributes to the mod bus and the tooltip listener to the game bus, then hands off to
 * FrostLordTests, FrostCounters and HeartOfWinterItem. addToTab supplies the creative-tab stacks,
 * and roar plays the two-layer roar used elsewhere in the package.
 */
package dev.talvilor.frostlord;

import dev.talvilor.TalviLor;

import net.minecraft.ChatFormatting;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Frost Lord: registrations for the boss, its projectiles and markers, its items and sounds,
 * and its event listeners.
 */
public final class FrostLord {

    // --- Entity, projectiles, relics ---

    public static final DeferredHolder<EntityType<?>, EntityType<FrostLordEntity>> FROST_LORD =
            TalviLor.ENTITIES.registerEntityType("frost_lord", FrostLordEntity::new, MobCategory.MONSTER,
                    b -> b.sized(3.2F, 7.4F).eyeHeight(6.3F).clientTrackingRange(12));

    /**
     * The spike, icicle, tomb and rite types are all noSave and noSummon. They are never written
     * out with chunks and cannot be created with the summon command, so they exist only while
     * something spawns them at runtime.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostSpike>> SPIKE =
            TalviLor.ENTITIES.registerEntityType("frost_spike", FrostSpike::new, MobCategory.MISC,
                    b -> b.sized(1.4F, 2.6F).clientTrackingRange(10).updateInterval(5).noSave().noSummon());

    /**
     * The icicle syncs to clients every tick, against every 2 ticks for the tomb and every 5 for
     * the spike; the rite keeps the builder's default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Icicle>> ICICLE =
            TalviLor.ENTITIES.registerEntityType("frost_icicle", Icicle::new, MobCategory.MISC,
                    b -> b.sized(0.6F, 1.4F).clientTrackingRange(10).updateInterval(1).noSave().noSummon());

    public static final DeferredHolder<EntityType<?>, EntityType<IceTomb>> TOMB =
            TalviLor.ENTITIES.registerEntityType("frost_tomb", IceTomb::new, MobCategory.MISC,
                    b -> b.sized(1.3F, 2.3F).clientTrackingRange(10).updateInterval(2).noSave().noSummon());

    public static final DeferredHolder<EntityType<?>, EntityType<FrostRite>> RITE =
            TalviLor.ENTITIES.registerEntityType("frost_rite", FrostRite::new, MobCategory.MISC,
                    b -> b.sized(0.5F, 0.5F).clientTrackingRange(10).noSave().noSummon());

    // --- Items ---

    public static final DeferredItem<FrostboundCrownItem> FROSTBOUND_CROWN =
            TalviLor.ITEMS.registerItem("frostbound_crown", FrostboundCrownItem::new, p -> p.stacksTo(1).rarity(Rarity.RARE));

    /**
     * Gives 300 durability and lets blue ice repair the item.
     */
    public static final DeferredItem<HeartOfWinterItem> HEART_OF_WINTER =
            TalviLor.ITEMS.registerItem("heart_of_winter", HeartOfWinterItem::new,
                    p -> p.durability(300).repairable(Items.BLUE_ICE).rarity(Rarity.EPIC));

    /**
     * FROST_LORD.get() runs when the item's properties are built, so the entity type holder must
     * already be bound at that point or the lookup fails.
     */
    public static final DeferredItem<SpawnEggItem> FROST_LORD_SPAWN_EGG =
            TalviLor.ITEMS.registerItem("frost_lord_spawn_egg", SpawnEggItem::new,
                    p -> p.spawnEgg(FROST_LORD.get()));

    // --- The voice of the cold ---

    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT   = sound("entity.frost_lord.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT      = sound("entity.frost_lord.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH     = sound("entity.frost_lord.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP      = sound("entity.frost_lord.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR      = sound("entity.frost_lord.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR_LAYER= sound("entity.frost_lord.roar_layer");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWING     = sound("entity.frost_lord.swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT    = sound("entity.frost_lord.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIKE_RISE= sound("entity.frost_lord.spike");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER   = sound("entity.frost_lord.shatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> NOVA      = sound("entity.frost_lord.nova");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE_UP = sound("entity.frost_lord.charge_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> ICICLE_FORM = sound("entity.frost_lord.icicle_form");
    public static final DeferredHolder<SoundEvent, SoundEvent> ICICLE_LAND = sound("entity.frost_lord.icicle_land");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIDE      = sound("entity.frost_lord.slide");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOMB_FORM  = sound("entity.frost_lord.tomb");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIZZARD  = sound("entity.frost_lord.blizzard");
    public static final DeferredHolder<SoundEvent, SoundEvent> MELT      = sound("entity.frost_lord.melt");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUMBLE    = sound("entity.frost_lord.rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROWN     = sound("item.frostbound_crown.raise");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEART     = sound("item.heart_of_winter.nova");

    private FrostLord() {}

    /**
     * The attribute listener goes on the mod bus passed in, while the tooltip listener goes on the
     * game bus. The three helper calls add their own listeners, so this method should run only
     * once.
     */
    public static void register(IEventBus modBus) {
        // A living entity type needs an attribute map. Supplying it here, when the attribute
        // creation event fires, is what lets the boss spawn with health and its other stats.
        modBus.addListener(EntityAttributeCreationEvent.class,
                event -> event.put(FROST_LORD.get(), FrostLordEntity.createAttributes().build()));
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, FrostLord::addTooltip);
        FrostLordTests.register(modBus);
        FrostCounters.register();
        HeartOfWinterItem.register();
    }

    /**
     * Stacks appear in the creative tab in the order they are accepted: crown, heart, then spawn
     * egg.
     */
    public static void addToTab(CreativeModeTab.Output output) {
        output.accept(new ItemStack(FROSTBOUND_CROWN.get()));
        output.accept(new ItemStack(HEART_OF_WINTER.get()));
        output.accept(new ItemStack(FROST_LORD_SPAWN_EGG.get()));
    }

    /**
     * Layered roar: the main voice plus a second layer at the same pitch and slightly lower volume.
     */
    static void roar(Level level, double x, double y, double z, float volume, float pitch) {
        // A null player means the sound is sent to every nearby player, including whoever caused
        // it.
        level.playSound(null, x, y, z, ROAR.get(), SoundSource.HOSTILE, volume, pitch);
        // The layer plays at 80% of the main volume, so a volume of 4.0 gives 3.2, at the same
        // position and pitch.
        level.playSound(null, x, y, z, ROAR_LAYER.get(), SoundSource.HOSTILE, volume * 0.8F, pitch);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // A variable-range event's audible distance grows with the volume it is played at, rather
        // than being fixed.
        return TalviLor.SOUNDS.register(path,
                () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    /**
     * Only the crown and the heart get a description. Every other stack returns before the tooltip
     * list is touched.
     */
    private static void addTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        if (stack.is(FROSTBOUND_CROWN.get())) {
            key = "item.forsaken_bosses.frostbound_crown.desc";
        } else if (stack.is(HEART_OF_WINTER.get())) {
            key = "item.forsaken_bosses.heart_of_winter.desc";
        } else {
            return;
        }
        // Passes the chosen translation key and the dark aqua colour to the shared helper, which
        // works on the event's own tooltip list.
        TalviLor.describe(event.getToolTip(), key, ChatFormatting.DARK_AQUA);
    }
}
