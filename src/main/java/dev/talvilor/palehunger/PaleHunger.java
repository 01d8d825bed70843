/*
 * Declares the Pale Hunger content on the shared deferred registers: the boss entity type, a small
 * rite entity, three items and a set of sound events. The static initializers only create holders,
 * and calling get on them works only after the registers have fired. register connects the parts
 * that need events: boss attributes on the mod bus, item tooltips on the game bus, and the
 * registration of the other Pale Hunger components, including the antler's handlers. addToTab puts
 * the three items in a creative tab, and howl plays the boss howl as two layered sounds.
 */
package dev.talvilor.palehunger;

import dev.talvilor.TalviLor;

import net.minecraft.ChatFormatting;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Content holder for the Pale Hunger: the boss {@link PaleHungerEntity}, its rite entity,
 * items and sounds.
 */
public final class PaleHunger {
    /**
     * Hitbox is 2.6 wide and 5.6 tall, with eyes at 4.9, and client tracking range is 12.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PaleHungerEntity>> PALE_HUNGER =
            TalviLor.ENTITIES.registerEntityType("pale_hunger", PaleHungerEntity::new,
                    MobCategory.MONSTER,
                    b -> b.sized(2.6f, 5.6f).eyeHeight(4.9f).clientTrackingRange(12));

    /**
     * noSave keeps rite entities out of saved chunks, and noSummon keeps them out of the summon
     * command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HungerRite>> RITE =
            TalviLor.ENTITIES.registerEntityType("hunger_rite", HungerRite::new,
                    MobCategory.MISC,
                    b -> b.sized(0.5f, 0.5f).clientTrackingRange(10).noSave().noSummon());

    /**
     * Each effigy stacks alone.
     */
    public static final DeferredItem<HungerEffigyItem> HUNGER_EFFIGY =
            TalviLor.ITEMS.registerItem("hunger_effigy", HungerEffigyItem::new,
                    p -> p.stacksTo(1).rarity(net.minecraft.world.item.Rarity.RARE));

    /**
     * The Pale Antler: {@code sword(DIAMOND, 4, -2.6)}, repaired with bone blocks.
     * Its abilities live in {@link PaleAntlerItem}.
     */
    public static final DeferredItem<PaleAntlerItem> PALE_ANTLER =
            TalviLor.ITEMS.registerItem("pale_antler", PaleAntlerItem::new,
                    p -> p.sword(ToolMaterial.DIAMOND, 4f, -2.6f)
                            .repairable(Items.BONE_BLOCK)
                            .rarity(net.minecraft.world.item.Rarity.EPIC));

    /**
     * Binds the egg to the boss type through the holder, so the entity type must be registered by
     * the time item properties are built.
     */
    public static final DeferredItem<SpawnEggItem> PALE_HUNGER_SPAWN_EGG =
            TalviLor.ITEMS.registerItem("pale_hunger_spawn_egg", SpawnEggItem::new,
                    p -> p.spawnEgg(PALE_HUNGER.get()));

    // variable-range sound events: distance-attenuated
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = sound("entity.pale_hunger.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("entity.pale_hunger.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("entity.pale_hunger.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = sound("entity.pale_hunger.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWL = sound("entity.pale_hunger.howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWL_LAYER = sound("entity.pale_hunger.howl_layer");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREATH = sound("entity.pale_hunger.breath");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNAP = sound("entity.pale_hunger.snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHISPER = sound("entity.pale_hunger.whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAKE = sound("entity.pale_hunger.rake");
    public static final DeferredHolder<SoundEvent, SoundEvent> BITE = sound("entity.pale_hunger.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAB = sound("entity.pale_hunger.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNORT = sound("entity.pale_hunger.snort");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT = sound("entity.pale_hunger.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> STUCK = sound("entity.pale_hunger.stuck");
    public static final DeferredHolder<SoundEvent, SoundEvent> FEED = sound("entity.pale_hunger.feed");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNIFF = sound("entity.pale_hunger.sniff");
    public static final DeferredHolder<SoundEvent, SoundEvent> FOG = sound("entity.pale_hunger.fog");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEAP = sound("entity.pale_hunger.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> EFFIGY = sound("item.hunger_effigy.plant");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTLER_STALK = sound("item.pale_antler.stalk");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTLER_HOWL = sound("item.pale_antler.howl");

    private PaleHunger() {}

    public static void register(IEventBus modBus) {
        // Supplies the boss attribute map, which every living entity type needs before it can
        // spawn.
        modBus.addListener(EntityAttributeCreationEvent.class, event ->
                event.put(PALE_HUNGER.get(), PaleHungerEntity.createAttributes().build()));
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, PaleHunger::addTooltip);
        // These component registrations run once, along with this method; calling register twice
        // would register every listener twice.
        HungerCounters.register();
        PaleAntlerItem.register();
        PaleHungerTests.register(modBus);
    }

    public static void addToTab(CreativeModeTab.Output output) {
        // Items appear in the tab in this order.
        output.accept(new ItemStack(HUNGER_EFFIGY.get()));
        output.accept(new ItemStack(PALE_ANTLER.get()));
        output.accept(new ItemStack(PALE_HUNGER_SPAWN_EGG.get()));
    }

    /** Plays the howl together with its quieter layer. */
    static void howl(Level level, double x, double y, double z, float volume, float pitch) {
        level.playSound(null, x, y, z, HOWL.get(), SoundSource.HOSTILE, volume, pitch);
        // The layer plays at 80% of the given volume, e.g. 2.0 becomes 1.6, at the same pitch and
        // position.
        level.playSound(null, x, y, z, HOWL_LAYER.get(), SoundSource.HOSTILE, volume * 0.8f, pitch);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // Variable-range events make audible distance follow the volume passed at play time; the
        // resource id is built from the same path used as the registry name.
        return TalviLor.SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    private static void addTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        // Only these two items get extra text; any other stack returns before the tooltip is
        // touched.
        if (stack.is(HUNGER_EFFIGY.get())) key = "item.forsaken_bosses.hunger_effigy.desc";
        else if (stack.is(PALE_ANTLER.get())) key = "item.forsaken_bosses.pale_antler.desc";
        else return;
        // Adds the text found under the key to the tooltip in gray.
        TalviLor.describe(event.getToolTip(), key, ChatFormatting.GRAY);
    }
}
