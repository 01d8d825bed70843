/*
 * Declares the Spore Warden's entity types, items and sound events on the shared deferred
 * registers held by TalviLor, and wires up its listeners. Every holder is bound only when
 * its registry fires, so get() is valid only after that point. register has to be called with the
 * mod bus during setup. It adds attribute creation for the two living types and a game-bus tooltip
 * hook, then hands off to SporeCounters, MycelialCrozierItem and SporeWardenTests. addToTab and
 * roar are plain helpers that other code calls after registration.
 */
package dev.talvilor.sporewarden;

import dev.talvilor.TalviLor;
import dev.talvilor.TalviLorConfig;

import net.minecraft.ChatFormatting;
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
 * The Spore Warden content: entities, items, sounds, and the creative tab additions.
 */
public final class SporeWarden {
    private SporeWarden() {
    }

    /**
     * The boss hitbox is 2.8 blocks wide and 5.6 tall, with eyes at 3.8. clientTrackingRange is
     * measured in chunks, so clients keep tracking it up to 12 chunks away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SporeWardenEntity>> SPORE_WARDEN =
            TalviLor.ENTITIES.registerEntityType(
                    "spore_warden",
                    SporeWardenEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(2.8f, 5.6f)
                            .eyeHeight(3.8f)
                            .clientTrackingRange(12));

    /**
     * The rite, orb and snare types are transient helpers. noSave keeps them out of saved chunks,
     * so none survive a reload, and noSummon keeps them off the summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SporeRite>> RITE =
            TalviLor.ENTITIES.registerEntityType(
                    "spore_rite",
                    SporeRite::new,
                    MobCategory.MISC,
                    builder -> builder.sized(0.5f, 0.5f).clientTrackingRange(10).noSave().noSummon());

    /**
     * updateInterval(2) sends the orb's position every second tick, which keeps a moving
     * projectile smooth on clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SporeOrb>> SPORE_ORB =
            TalviLor.ENTITIES.registerEntityType(
                    "spore_orb",
                    SporeOrb::new,
                    MobCategory.MISC,
                    builder -> builder.sized(0.65f, 0.65f).clientTrackingRange(10).updateInterval(2).noSave().noSummon());

    public static final DeferredHolder<EntityType<?>, EntityType<RootSnare>> ROOT_SNARE =
            TalviLor.ENTITIES.registerEntityType(
                    "root_snare",
                    RootSnare::new,
                    MobCategory.MISC,
                    builder -> builder.sized(1.4f, 2.2f).clientTrackingRange(10).noSave().noSummon());

    /**
     * The shroom is a MONSTER that can be saved and summoned. Unlike the other helpers it is a
     * living entity, which is why register also gives it attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SporeShroom>> SPORE_SHROOM =
            TalviLor.ENTITIES.registerEntityType(
                    "spore_shroom",
                    SporeShroom::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(1.15f, 1.35f).clientTrackingRange(10));

    public static final DeferredItem<SporeChaliceItem> SPORE_CHALICE = TalviLor.ITEMS.registerItem(
            "spore_chalice",
            SporeChaliceItem::new,
            properties -> properties.stacksTo(1).rarity(Rarity.RARE));

    /**
     * The durability comes from the config when the registry builds the item. The stack can be
     * repaired with shroomlight.
     */
    public static final DeferredItem<MycelialCrozierItem> MYCELIAL_CROZIER = TalviLor.ITEMS.registerItem(
            "mycelial_crozier",
            MycelialCrozierItem::new,
            properties -> properties.durability(TalviLorConfig.CROZIER_DURABILITY.getAsInt())
                    .repairable(Items.SHROOMLIGHT)
                    .rarity(Rarity.EPIC));

    /**
     * The properties lambda calls SPORE_WARDEN.get(), so it works only once the entity type holder
     * has been bound.
     */
    public static final DeferredItem<SpawnEggItem> SPORE_WARDEN_SPAWN_EGG = TalviLor.ITEMS.registerItem(
            "spore_warden_spawn_egg",
            SpawnEggItem::new,
            properties -> properties.spawnEgg(SPORE_WARDEN.get()));

    /**
     * Each sound's registry path and its event id are the same string under this mod's namespace,
     * for example entity.spore_warden.roar.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = sound("entity.spore_warden.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("entity.spore_warden.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("entity.spore_warden.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = sound("entity.spore_warden.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("entity.spore_warden.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR_LAYER = sound("entity.spore_warden.roar_layer");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM = sound("entity.spore_warden.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> STOMP = sound("entity.spore_warden.stomp");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPORE_BURST = sound("entity.spore_warden.spore_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> ORB_POP = sound("entity.spore_warden.orb_pop");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROOT_RISE = sound("entity.spore_warden.root_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROOT_BREAK = sound("entity.spore_warden.root_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_BOUNCE = sound("entity.spore_warden.shield_bounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_CRACK = sound("entity.spore_warden.shield_crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHROOM_SPROUT = sound("entity.spore_warden.shroom_sprout");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHROOM_POP = sound("entity.spore_warden.shroom_pop");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHALICE_POUR = sound("item.spore_chalice.pour");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROZIER_CAST = sound("item.mycelial_crozier.cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROZIER_SURGE = sound("item.mycelial_crozier.surge");

    /**
     * The attribute listener is required: a living entity type that gets no attributes from
     * EntityAttributeCreationEvent cannot be created. Only the warden and the shroom are living,
     * so only they are added.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(EntityAttributeCreationEvent.class, event -> {
            event.put(SPORE_WARDEN.get(), SporeWardenEntity.createAttributes().build());
            event.put(SPORE_SHROOM.get(), SporeShroom.createAttributes().build());
        });
        // ItemTooltipEvent fires on the game bus, not the mod bus, so this listener goes on
        // NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, SporeWarden::addTooltip);
        SporeCounters.register();
        MycelialCrozierItem.register();
        SporeWardenTests.register(modBus);
    }

    public static void addToTab(CreativeModeTab.Output output) {
        output.accept(new ItemStack(SPORE_CHALICE.get()));
        output.accept(new ItemStack(MYCELIAL_CROZIER.get()));
        output.accept(new ItemStack(SPORE_WARDEN_SPAWN_EGG.get()));
    }

    /** Plays the roar together with its slightly quieter layered cry. */
    static void roar(Level level, double x, double y, double z, float volume, float pitch) {
        // A null player means the server sends the sound to every nearby client, including whoever
        // caused it.
        level.playSound(null, x, y, z, ROAR.get(), SoundSource.HOSTILE, volume, pitch);
        // The layer uses the same pitch at 85% of the volume, so a call with volume 2.0 plays the
        // layer at 1.7.
        level.playSound(null, x, y, z, ROAR_LAYER.get(), SoundSource.HOSTILE, volume * 0.85f, pitch);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // With a variable-range event, the audible distance grows with the volume passed to
        // playSound.
        return TalviLor.SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    /**
     * Only the chalice and the crozier get a description, and any other stack returns before
     * anything is added. The chosen key goes to TalviLor.describe in green.
     */
    private static void addTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        if (stack.is(SPORE_CHALICE.get())) {
            key = "item.forsaken_bosses.spore_chalice.desc";
        } else if (stack.is(MYCELIAL_CROZIER.get())) {
            key = "item.forsaken_bosses.mycelial_crozier.desc";
        } else {
            return;
        }
        TalviLor.describe(event.getToolTip(), key, ChatFormatting.GREEN);
    }
}
