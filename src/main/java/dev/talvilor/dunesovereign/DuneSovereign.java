/*
 * Registers everything for the Dune Sovereign. The static fields add entity types, items and sound
 * events to the shared deferred registers when this class loads. register() hooks up the attribute
 * event on the mod bus, adds the tooltip listener on the game bus, and passes setup on to the
 * counters, the scepter and the tests. Other classes such as the rite and the entities reach their
 * sounds and types through these holders, and addToTab lists the three items for the creative tab.
 */
package dev.talvilor.dunesovereign;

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
 * The Dune Sovereign: registration of its entities, items and sounds, plus its event listeners.
 */
public final class DuneSovereign {
	/**
	 * The boss box is 2.6 wide and 5.8 tall, with eyes at 4.5, a client tracking range of 12, and
	 * immunity to fire.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DuneSovereignEntity>> DUNE_SOVEREIGN =
		TalviLor.ENTITIES.registerEntityType("dune_sovereign", DuneSovereignEntity::new, MobCategory.MONSTER,
			b -> b.sized(2.6f, 5.8f).eyeHeight(4.5f).clientTrackingRange(12).fireImmune());

	/** Summoning build-up; not saved. */
	public static final DeferredHolder<EntityType<?>, EntityType<DuneRite>> RITE =
		TalviLor.ENTITIES.registerEntityType("dune_rite", DuneRite::new, MobCategory.MISC,
			b -> b.sized(0.5f, 0.5f).clientTrackingRange(10).noSave().noSummon());

	/**
	 * An update interval of 1 sends the funnel's position every tick so its movement looks smooth.
	 * The glass shard below uses 2 instead.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SandstormFunnel>> SANDSTORM_FUNNEL =
		TalviLor.ENTITIES.registerEntityType("sandstorm_funnel", SandstormFunnel::new, MobCategory.MISC,
			b -> b.sized(2.4f, 2.8f).clientTrackingRange(10).updateInterval(1).noSave().noSummon());

	public static final DeferredHolder<EntityType<?>, EntityType<GlassShard>> GLASS_SHARD =
		TalviLor.ENTITIES.registerEntityType("glass_shard", GlassShard::new, MobCategory.MISC,
			b -> b.sized(0.5f, 0.5f).clientTrackingRange(10).updateInterval(2).noSave().noSummon());

	/**
	 * Like the rite, the helper entities here use noSave and noSummon.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GlassRainZone>> GLASS_RAIN_ZONE =
		TalviLor.ENTITIES.registerEntityType("glass_rain_zone", GlassRainZone::new, MobCategory.MISC,
			b -> b.sized(0.5f, 0.5f).clientTrackingRange(10).noSave().noSummon());

	/**
	 * The scarab stacks to one, so each use affects a single item.
	 */
	public static final DeferredItem<GildedScarabItem> GILDED_SCARAB = TalviLor.ITEMS.registerItem("gilded_scarab",
		GildedScarabItem::new, props -> props.stacksTo(1).rarity(Rarity.RARE));

	/**
	 * The durability is read from config when the registry builds the item properties. It can be
	 * repaired with gold ingots.
	 */
	public static final DeferredItem<SunGlassScepterItem> SUN_GLASS_SCEPTER = TalviLor.ITEMS.registerItem("sun_glass_scepter",
		SunGlassScepterItem::new, props -> props.durability(TalviLorConfig.SCEPTER_DURABILITY.getAsInt())
			.repairable(Items.GOLD_INGOT).rarity(Rarity.EPIC).fireResistant());

	public static final DeferredItem<SpawnEggItem> DUNE_SOVEREIGN_SPAWN_EGG = TalviLor.ITEMS.registerItem(
		"dune_sovereign_spawn_egg", SpawnEggItem::new, props -> props.spawnEgg(DUNE_SOVEREIGN.get()));

	/**
	 * Each path is both the registry name and the sound id. Variable-range events can be heard
	 * farther away when played above volume 1, which the loud roars and rumbles rely on.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = sound("entity.dune_sovereign.ambient");
	public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("entity.dune_sovereign.hurt");
	public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("entity.dune_sovereign.death");
	public static final DeferredHolder<SoundEvent, SoundEvent> HOVER = sound("entity.dune_sovereign.hover");
	public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("entity.dune_sovereign.roar");
	public static final DeferredHolder<SoundEvent, SoundEvent> ROAR_LAYER = sound("entity.dune_sovereign.roar_layer");
	public static final DeferredHolder<SoundEvent, SoundEvent> SLAM = sound("entity.dune_sovereign.slam");
	public static final DeferredHolder<SoundEvent, SoundEvent> OBELISK_BLOCK = sound("entity.dune_sovereign.obelisk_block");
	public static final DeferredHolder<SoundEvent, SoundEvent> OBELISK_CRACK = sound("entity.dune_sovereign.obelisk_crack");
	public static final DeferredHolder<SoundEvent, SoundEvent> OBELISK_BREAK = sound("entity.dune_sovereign.obelisk_break");
	public static final DeferredHolder<SoundEvent, SoundEvent> GROUND_CRASH = sound("entity.dune_sovereign.ground_crash");
	public static final DeferredHolder<SoundEvent, SoundEvent> FUNNEL_CAST = sound("entity.dune_sovereign.funnel_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> FUNNEL_LOOP = sound("entity.dune_sovereign.funnel_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GLASS_CHARGE = sound("entity.dune_sovereign.glass_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> GLASS_SHATTER = sound("entity.dune_sovereign.glass_shatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> SCARAB_INVOKE = sound("item.gilded_scarab.invoke");
	public static final DeferredHolder<SoundEvent, SoundEvent> SCEPTER_CAST = sound("item.sun_glass_scepter.cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> SCEPTER_RAIN = sound("item.sun_glass_scepter.rain");
	public static final DeferredHolder<SoundEvent, SoundEvent> SLAM_WINDUP = sound("entity.dune_sovereign.slam_windup");

	public static final DeferredHolder<SoundEvent, SoundEvent> OBELISK_REFORM = sound("entity.dune_sovereign.obelisk_reform");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAND_SHIFT = sound("entity.dune_sovereign.sand_shift");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHARD_FIRE = sound("entity.dune_sovereign.shard_fire");
	public static final DeferredHolder<SoundEvent, SoundEvent> RITE_RUMBLE = sound("entity.dune_sovereign.rite_rumble");
	public static final DeferredHolder<SoundEvent, SoundEvent> SCEPTER_WARD = sound("item.sun_glass_scepter.ward");

	private DuneSovereign() {
	}

	/**
	 * Pass the mod event bus here. It receives only the attribute event and goes on to the test
	 * registration, while the other listeners go on the game bus.
	 */
	public static void register(IEventBus modBus) {
		modBus.addListener(EntityAttributeCreationEvent.class,
			event -> event.put(DUNE_SOVEREIGN.get(), DuneSovereignEntity.createAttributes().build()));
		NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, DuneSovereign::addTooltip);
		DuneCounters.register();
		SunGlassScepterItem.register();
		DuneSovereignTests.register(modBus);
	}

	/**
	 * The items are listed in the creative tab in the order they are accepted here.
	 */
	public static void addToTab(CreativeModeTab.Output output) {
		output.accept(new ItemStack(GILDED_SCARAB.get()));
		output.accept(new ItemStack(SUN_GLASS_SCEPTER.get()));
		output.accept(new ItemStack(DUNE_SOVEREIGN_SPAWN_EGG.get()));
	}

	/** Plays the roar together with its quieter layer sound. */
	static void roar(Level level, double x, double y, double z, float volume, float pitch) {
		level.playSound(null, x, y, z, ROAR.get(), SoundSource.HOSTILE, volume, pitch);
		// The layer plays at 85% of the main volume and the same pitch. For example, volume 5
		// gives 4.25.
		level.playSound(null, x, y, z, ROAR_LAYER.get(), SoundSource.HOSTILE, volume * 0.85f, pitch);
	}

	private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
		return TalviLor.SOUNDS.register(path,
			() -> SoundEvent.createVariableRangeEvent(TalviLor.id(path)));
	}

	/** Adds the description to the scarab and scepter tooltips. */
	private static void addTooltip(ItemTooltipEvent event) {
		var stack = event.getItemStack();
		String key;
		// Items other than the scarab and the scepter return without changing the tooltip.
		if (stack.is(GILDED_SCARAB.get())) {
			key = "item.forsaken_bosses.gilded_scarab.desc";
		} else if (stack.is(SUN_GLASS_SCEPTER.get())) {
			key = "item.forsaken_bosses.sun_glass_scepter.desc";
		} else {
			return;
		}
		// The chosen key is passed on with gold formatting.
		TalviLor.describe(event.getToolTip(), key, ChatFormatting.GOLD);
	}
}
