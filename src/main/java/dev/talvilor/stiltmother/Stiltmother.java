/*
 * Declares the Stiltmother boss content: its entity types, items, sounds, creative-tab entries and
 * event hooks. Every field is a deferred holder registered through the shared TalviLor
 * registers. The actual objects exist only after registration runs, so each `get()` call sits
 * inside a lambda or an event handler. `register` wires the attribute and tooltip listeners, and
 * `addToTab` lists the three items for a creative tab.
 */
package dev.talvilor.stiltmother;

import dev.talvilor.TalviLor;

import net.minecraft.ChatFormatting;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class Stiltmother {

    /**
     * Holds only static registrations and is never instantiated.
     */
    private Stiltmother() {
    }

    /**
     * The hitbox is 3 blocks wide and 5.5 tall, with eyes at 4.4. The tracking range of 10 keeps
     * the large boss visible to clients from farther away than the projectiles below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StiltmotherEntity>> STILTMOTHER = TalviLor.ENTITIES
            .registerEntityType("stiltmother", StiltmotherEntity::new, MobCategory.MONSTER,
                    b -> b.sized(3.0F, 5.5F).eyeHeight(4.4F).clientTrackingRange(10));

    /**
     * Setting `updateInterval(1)` sends position updates every tick, so the fast projectile stays
     * smooth on clients. `noSave` drops it when its chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WebShot>> WEB_SHOT = TalviLor.ENTITIES
            .registerEntityType("web_shot", WebShot::new, MobCategory.MISC,
                    b -> b.sized(0.4F, 0.4F).clientTrackingRange(6).updateInterval(1).noSave());

    /**
     * Besides not being saved, `noSummon` keeps this entity out of summon commands, so it only
     * appears when spawned from code.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SilkLine>> SILK_LINE = TalviLor.ENTITIES
            .registerEntityType("silk_line", SilkLine::new, MobCategory.MISC,
                    b -> b.sized(0.2F, 0.2F).clientTrackingRange(8).updateInterval(1).noSave().noSummon());

    /**
     * The registry name is "brood_rite" even though the field is `RITUAL`. Lookups by id must use
     * "brood_rite".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StiltmotherRitual>> RITUAL = TalviLor.ENTITIES
            .registerEntityType("brood_rite", StiltmotherRitual::new, MobCategory.MISC,
                    b -> b.sized(0.5F, 0.5F).clientTrackingRange(4).noSave().noSummon());

    public static final DeferredItem<BroodLureItem> BROOD_LURE = TalviLor.ITEMS.registerItem("brood_lure",
            BroodLureItem::new, p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * After 160 uses the item breaks. It can be repaired with string in an anvil.
     */
    public static final DeferredItem<SpinneretItem> SPINNERET = TalviLor.ITEMS.registerItem(
            "weavers_spinneret", SpinneretItem::new,
            p -> p.durability(160).repairable(Items.STRING).rarity(Rarity.EPIC));

    /**
     * `STILTMOTHER.get()` runs inside the properties lambda, so the entity holder is read when the
     * item is built, not when this class loads.
     */
    public static final DeferredItem<SpawnEggItem> STILTMOTHER_SPAWN_EGG = TalviLor.ITEMS.registerItem(
            "stiltmother_spawn_egg", SpawnEggItem::new, p -> p.spawnEgg(STILTMOTHER.get()));

    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = sound("entity.stiltmother.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("entity.stiltmother.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("entity.stiltmother.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = sound("entity.stiltmother.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHITTER = sound("entity.stiltmother.chitter");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHRIEK = sound("entity.stiltmother.shriek");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAB = sound("entity.stiltmother.stab");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEP = sound("entity.stiltmother.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> THUD = sound("entity.stiltmother.thud");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEG_BREAK = sound("entity.stiltmother.leg_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIT = sound("entity.stiltmother.spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> WEB_HIT = sound("entity.stiltmother.web_hit");

    /**
     * One path serves both as the registry name and as the sound event's location, so the two
     * always match.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        return TalviLor.SOUNDS.register(path,
                () -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
    }

    /**
     * Two buses are used here. The attribute event goes on the mod bus, while the tooltip event
     * fires on the game bus. Without the attribute listener, the boss type would have no
     * attributes to spawn with.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(EntityAttributeCreationEvent.class,
                e -> e.put(STILTMOTHER.get(), StiltmotherEntity.createAttributes().build()));
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, Stiltmother::addTooltip);
        StiltmotherTests.register(modBus);
    }

    /**
     * Items appear in the tab in this order: lure, spinneret, then spawn egg.
     */
    public static void addToTab(CreativeModeTab.Output out) {
        out.accept(new ItemStack(BROOD_LURE.get()));
        out.accept(new ItemStack(SPINNERET.get()));
        out.accept(new ItemStack(STILTMOTHER_SPAWN_EGG.get()));
    }

    /**
     * Only the lure and the spinneret get an extra description line. Every other stack returns
     * early, leaving its tooltip unchanged.
     */
    private static void addTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
        String key;
        if (stack.is(BROOD_LURE.get())) key = "item.forsaken_bosses.brood_lure.desc";
        else if (stack.is(SPINNERET.get())) key = "item.forsaken_bosses.weavers_spinneret.desc";
        else return;
        TalviLor.describe(e.getToolTip(), key, ChatFormatting.DARK_AQUA);
    }
}
