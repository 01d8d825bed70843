/*
 * Registers the Undermaw boss's content and keeps it in static deferred holders: four entity
 * types, three items, one mob effect, a damage type key, three block tags and the sound events.
 * Other code reads these holders. The entity, item and sound holders go to registers owned by
 * TalviLor. The effect register belongs to this class and only becomes live once
 * register(modBus) attaches it. register(modBus) also supplies the boss's default attributes, adds
 * the tooltip listener and passes setup on to the counters, the auger and the tests. A holder's
 * get() only works after its registry has been filled, so the registration lambdas call get()
 * lazily.
 */
package dev.talvilor.undermaw;

import dev.talvilor.TalviLor;
import dev.talvilor.TalviLorConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Undermaw wing: the burrowing boss, its projectiles, the items tied to it, and the audio
 * they run on.
 *
 * <p>This class holds the wing's registrations (entity, item, effect and sound
 * {@link DeferredHolder}s) and exposes them for the rest of the mod to use.
 */
public final class Undermaw {
    /**
     * Owned only by this class, unlike the shared registers, so register(modBus) must attach it to
     * the bus or LACERATED never resolves.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "forsaken_bosses");

    // ---- Entities ----

    /** The boss itself. Fire-immune. */
    public static final DeferredHolder<EntityType<?>, EntityType<UndermawEntity>> UNDERMAW =
            TalviLor.ENTITIES.registerEntityType("undermaw", UndermawEntity::new,
                    MobCategory.MONSTER, builder -> builder
                            .sized(3.6f, 3.6f)
                            .eyeHeight(1.9f)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune());

    /** The rock it hurls. */
    public static final DeferredHolder<EntityType<?>, EntityType<UndermawSpit>> SPIT =
            TalviLor.ENTITIES.registerEntityType("undermaw_spit", UndermawSpit::new,
                    MobCategory.MISC, builder -> builder
                            .sized(0.6f, 0.6f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .noSave()
                            .noSummon());

    /** The gullet bomb it hurls. */
    public static final DeferredHolder<EntityType<?>, EntityType<GulletBomb>> GULLET_BOMB =
            TalviLor.ENTITIES.registerEntityType("undermaw_gullet_bomb", GulletBomb::new,
                    MobCategory.MISC, builder -> builder
                            .sized(0.8f, 0.8f)
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .noSave()
                            .noSummon());

    /** The quake rite entity. */
    public static final DeferredHolder<EntityType<?>, EntityType<QuakeRite>> RITE =
            TalviLor.ENTITIES.registerEntityType("quake_rite", QuakeRite::new,
                    MobCategory.MISC, builder -> builder
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(12)
                            .noSave()
                            .noSummon());

    // ---- Items ----

    public static final DeferredItem<QuakeDrumItem> QUAKE_DRUM =
            TalviLor.ITEMS.registerItem("quake_drum", QuakeDrumItem::new,
                    props -> props.stacksTo(1).rarity(Rarity.RARE));

    /**
     * The durability is read from config once, when this properties lambda runs during item
     * registration, not each time the item is used.
     */
    public static final DeferredItem<WyrmfangAugerItem> WYRMFANG_AUGER =
            TalviLor.ITEMS.registerItem("wyrmfang_auger", WyrmfangAugerItem::new,
                    props -> props.durability(TalviLorConfig.AUGER_DURABILITY.getAsInt())
                            .repairable(Items.DIAMOND)
                            .rarity(Rarity.EPIC)
                            .fireResistant());

    /**
     * UNDERMAW.get() sits inside the lambda so it runs when the item is built at registration, not
     * when this class loads, before the entity holder is filled.
     */
    public static final DeferredItem<SpawnEggItem> UNDERMAW_SPAWN_EGG =
            TalviLor.ITEMS.registerItem("undermaw_spawn_egg", SpawnEggItem::new,
                    props -> props.spawnEgg(UNDERMAW.get()));

    // ---- Effects & damage types ----

    public static final DeferredHolder<MobEffect, LaceratedEffect> LACERATED =
            EFFECTS.register("lacerated", LaceratedEffect::new);

    /** Damage type used by {@link #laceration(ServerLevel, Entity)}. */
    public static final ResourceKey<DamageType> LACERATION = ResourceKey.create(Registries.DAMAGE_TYPE,
            TalviLor.id("laceration"));

    // ---- Block tags ----

    /** The hard floor the Undermaw cannot burrow through. */
    public static final TagKey<Block> UNDIGGABLE =
            TagKey.create(Registries.BLOCK, TalviLor.id("undiggable"));

    /**
     * Tag ids live under the mod namespace, and their contents come from data packs rather than
     * from code.
     */
    public static final TagKey<Block> QUAKE_GROUND =
            TagKey.create(Registries.BLOCK, TalviLor.id("quake_ground"));

    /** Blocks that dampen a tremor instead of carrying it. */
    public static final TagKey<Block> DAMPENING =
            TagKey.create(Registries.BLOCK, TalviLor.id("vibration_dampening"));

    // ---- Sounds ----
    // Variable-range sound events.

    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = sound("entity.undermaw.ambient");
    /**
     * Each sound id doubles as its registry name and as the sound event id that sound() builds.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("entity.undermaw.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("entity.undermaw.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("entity.undermaw.roar");
    /** Layer of the roar, played with it. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR_LAYER = sound("entity.undermaw.roar_layer");
    public static final DeferredHolder<SoundEvent, SoundEvent> BITE = sound("entity.undermaw.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOMP = sound("entity.undermaw.chomp");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMERGE = sound("entity.undermaw.emerge");
    public static final DeferredHolder<SoundEvent, SoundEvent> BURROW = sound("entity.undermaw.burrow");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUMBLE = sound("entity.undermaw.rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIT_SOUND = sound("entity.undermaw.spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPINES = sound("entity.undermaw.spines");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCK_HIT = sound("entity.undermaw.rock_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLITHER = sound("entity.undermaw.slither");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRUSH = sound("entity.undermaw.crush");
    public static final DeferredHolder<SoundEvent, SoundEvent> TREMOR = sound("entity.undermaw.tremor");
    public static final DeferredHolder<SoundEvent, SoundEvent> GULP =
            sound("entity.undermaw.gulp");

    /**
     * Item sounds follow the same pattern under an item.* prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DRUM = sound("item.quake_drum.beat");
    /** Layered under the drum beat (see {@link #ROAR_LAYER}). */
    public static final DeferredHolder<SoundEvent, SoundEvent> DRUM_LAYER = sound("item.quake_drum.beat_layer");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUGER_DRILL =
            sound("item.wyrmfang_auger.drill");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUGER_BURST =
            sound("item.wyrmfang_auger.burst");

    /**
     * Static holder only, so it is never instantiated.
     */
    private Undermaw() {
    }

    /** Wires the wing onto the mod bus and the game bus. */
    public static void register(IEventBus modBus) {
        // The entity, item and sound registers are attached elsewhere, so only the effect register
        // is attached here.
        EFFECTS.register(modBus);
        // A living entity type needs default attributes from this event, or creating an Undermaw
        // fails.
        modBus.addListener(EntityAttributeCreationEvent.class,
                event -> event.put(UNDERMAW.get(), UndermawEntity.createAttributes().build()));
        // Tooltip events fire on the game bus, not the mod bus, so this listener goes on
        // NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, Undermaw::addTooltip);
        // The counters and the auger add their own game-bus listeners, and the tests hook onto the
        // mod bus.
        UndermawCounters.register();
        WyrmfangAugerItem.registerEvents();
        UndermawTests.register(modBus);
    }

    /**
     * The items appear in the creative tab in the order they are accepted: drum, auger, then spawn
     * egg.
     */
    public static void addToTab(CreativeModeTab.Output output) {
        output.accept(new ItemStack(QUAKE_DRUM.get()));
        output.accept(new ItemStack(WYRMFANG_AUGER.get()));
        output.accept(new ItemStack(UNDERMAW_SPAWN_EGG.get()));
    }

    /** Declares a variable-range sound event under the mod's namespace. */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // A variable-range event lets its audible distance grow with the volume it is played at,
        // so a loud roar carries farther than the base range.
        return TalviLor.SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(TalviLor.id(name)));
    }

    /** Plays the roar and its layer together, as one call. */
    static void roar(Level level, double x, double y, double z,
                     float volume, float pitch) {
        // A null player sends the sound to every player in range, with none left out.
        level.playSound(null, x, y, z, ROAR.get(), SoundSource.HOSTILE, volume, pitch);
        // The layer plays at the same pitch but at 80% volume, so a roar at volume 5.0 plays its
        // layer at 4.0.
        level.playSound(null, x, y, z, ROAR_LAYER.get(), SoundSource.HOSTILE, volume * 0.8f, pitch);
    }

    /** Builds a laceration damage source, attributed to {@code cause} when there is one. */
    static DamageSource laceration(ServerLevel level, @Nullable Entity cause) {
        // Damage types are data-driven, so this throws if no laceration entry is loaded for the
        // level's registries.
        Holder<DamageType> type = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(LACERATION);
        // With a cause, the source is attributed to that entity, which kill credit and death
        // messages use. Without one it has no attacker.
        return cause == null ? new DamageSource(type)
                : new DamageSource(type, cause);
    }

    /**
     * Picks a description key for the two boss items and returns early for every other stack. The
     * key, the tooltip list and gold formatting are then passed to TalviLor.describe.
     */
    private static void addTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        if (stack.is(QUAKE_DRUM.get())) {
            key = "item.forsaken_bosses.quake_drum.desc";
        } else if (stack.is(WYRMFANG_AUGER.get())) {
            key = "item.forsaken_bosses.wyrmfang_auger.desc";
        } else {
            return;
        }
        TalviLor.describe(event.getToolTip(), key, ChatFormatting.GOLD);
    }
}
