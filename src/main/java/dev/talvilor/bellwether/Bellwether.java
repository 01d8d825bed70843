/*
 * Registers, through the shared TalviLor deferred registers, the boss, its two helper entity
 * types, three items, its sound events and its particle types. Each is kept as a static holder
 * that other classes read once registration has run. register must be given the mod event bus: it
 * supplies the boss's attributes there and hooks a tooltip handler on the game bus that adds
 * descriptions to the two boss items.
 */
package dev.talvilor.bellwether;

import dev.talvilor.TalviLor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Bellwether registry hub: entities, items, sounds and particles.
 */
public final class Bellwether {
    /**
     * Never instantiated; the class only holds static registrations and helpers.
     */
    private Bellwether() {}

    /**
     * Hit box is 3.4 blocks wide and 3.9 tall, with eyes 2.4 up; clientTrackingRange counts
     * chunks, so clients within 10 chunks keep getting updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BellwetherEntity>> BELLWETHER =
            TalviLor.ENTITIES.registerEntityType("bellwether", BellwetherEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(3.4f, 3.9f).eyeHeight(2.4f).clientTrackingRange(10));

    /**
     * Sends position updates to clients every tick (updateInterval 1) and is never saved with its
     * chunk, so moths are gone after a reload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulMoth>> SOUL_MOTH =
            TalviLor.ENTITIES.registerEntityType("soul_moth", SoulMoth::new, MobCategory.MISC,
                    builder -> builder.sized(0.5f, 0.5f).clientTrackingRange(6).updateInterval(1).noSave());

    /** Non-saving, non-summonable ritual entity. */
    public static final DeferredHolder<EntityType<?>, EntityType<BellwetherRitual>> RITUAL =
            TalviLor.ENTITIES.registerEntityType("ritual", BellwetherRitual::new, MobCategory.MISC,
                    builder -> builder.sized(0.5f, 0.5f).clientTrackingRange(4).noSave().noSummon());

    public static final DeferredItem<FuneralKnellItem> FUNERAL_KNELL =
            TalviLor.ITEMS.registerItem("funeral_knell", FuneralKnellItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));
    /**
     * fireResistant lets the dropped heart bell survive fire and lava.
     */
    public static final DeferredItem<HeartBellItem> HEART_BELL =
            TalviLor.ITEMS.registerItem("heart_bell", HeartBellItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    /**
     * BELLWETHER.get() is read when this properties function runs, so the boss entity holder must
     * already be filled by then.
     */
    public static final DeferredItem<SpawnEggItem> BELLWETHER_SPAWN_EGG =
            TalviLor.ITEMS.registerItem("bellwether_spawn_egg", SpawnEggItem::new,
                    p -> p.spawnEgg(BELLWETHER.get()));

    /**
     * Each sound uses its path both as registry name and event id; being variable-range, it is
     * audible farther at higher volume, e.g. about 48 blocks at the volume 3.0 the charge sound
     * uses.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TOLL =
            sound("entity.bellwether.toll");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOLL_CRACKED =
            sound("entity.bellwether.toll_cracked");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOLL_DISTORTION =
            sound("entity.bellwether.toll_distortion");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT =
            sound("entity.bellwether.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT =
            sound("entity.bellwether.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_HIT =
            sound("entity.bellwether.bell_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH =
            sound("entity.bellwether.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP =
            sound("entity.bellwether.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> RATTLE =
            sound("entity.bellwether.rattle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCRAPE =
            sound("entity.bellwether.scrape");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE =
            sound("entity.bellwether.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT =
            sound("entity.bellwether.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> GORE =
            sound("entity.bellwether.gore");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORN_BREAK =
            sound("entity.bellwether.horn_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHOCKWAVE =
            sound("entity.bellwether.shockwave");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL_LAND =
            sound("entity.bellwether.bell_land");
    public static final DeferredHolder<SoundEvent, SoundEvent> FINAL_TOLL =
            sound("entity.bellwether.final_toll");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTH_FLUTTER =
            sound("entity.soul_moth.flutter");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTH_BURST =
            sound("entity.soul_moth.burst");

    /**
     * The boolean is the limiter override: the two false particles obey the client's particle
     * limits, while TOLL_RING passes true so it is shown regardless.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL_MOTH_PARTICLE =
            TalviLor.PARTICLES.register("soul_moth", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BONE_SPLINTER =
            TalviLor.PARTICLES.register("bone_splinter", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TOLL_RING =
            TalviLor.PARTICLES.register("toll_ring", () -> new SimpleParticleType(true));

    /** Wires the boss's event-bus subscriptions. */
    public static void register(IEventBus modBus) {
        // Supplies the boss's attribute set when attribute creation fires; a living entity type
        // cannot be built without one.
        modBus.addListener(EntityAttributeCreationEvent.class,
                e -> e.put(BELLWETHER.get(), BellwetherEntity.createAttributes().build()));
        // Tooltips are game events, so this listener goes on NeoForge's main bus, not the mod bus
        // passed in.
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, Bellwether::addTooltip);
    }

    /** Adds the boss's items to a creative tab. */
    public static void addToTab(CreativeModeTab.Output output) {
        // The order of accept calls is the order the stacks appear in the tab.
        output.accept(new ItemStack(FUNERAL_KNELL.get()));
        output.accept(new ItemStack(HEART_BELL.get()));
        output.accept(new ItemStack(BELLWETHER_SPAWN_EGG.get()));
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // The supplier builds the event only when the register runs, with the namespaced id for
        // the same path.
        return TalviLor.SOUNDS.register(path,
                () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    private static void addTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        // Only the two boss items get a description; any other stack returns early and leaves the
        // tooltip untouched.
        if (stack.is(FUNERAL_KNELL.get())) {
            key = "item.forsaken_bosses.funeral_knell.desc";
        } else if (stack.is(HEART_BELL.get())) {
            key = "item.forsaken_bosses.heart_bell.desc";
        } else {
            return;
        }
        // Hands the chosen translation key, dark aqua formatting and the event's own tooltip list
        // to the shared describe helper.
        TalviLor.describe(event.getToolTip(), key, ChatFormatting.DARK_AQUA);
    }
}
