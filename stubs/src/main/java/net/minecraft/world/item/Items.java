/*
 * Stand-in for Minecraft's items (net.minecraft.world.item.Items): the vanilla items the mod,
 * its /kit list and the stand-in's loot tables name, each a real item under its id, put in the
 * game's item registry.
 */
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items are plain Item instances here, but the game gives many of them their own
 * classes: a pearl that is thrown, buckets that place fluid, a shield that blocks. The netherite
 * pickaxe and armour carry only durability, with no mining or armour values. The golden apple and
 * rotten flesh have only nutrition and saturation, without the effects they give in the game. Each
 * item goes into RegistryAccess.GAME's item registry when this class loads.
 */
public final class Items {

    public static final Item AIR = register("air", Item::new, new Item.Properties());

    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item BLUE_ICE = block(Blocks.BLUE_ICE);
    public static final Item BONE_BLOCK = block(Blocks.BONE_BLOCK);
    public static final Item SHROOMLIGHT = block(Blocks.SHROOMLIGHT);
    public static final Item TUFF = block(Blocks.TUFF);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item DEEPSLATE_TILES = block(Blocks.DEEPSLATE_TILES);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item RESPAWN_ANCHOR = block(Blocks.RESPAWN_ANCHOR);
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK);
    public static final Item GLOWSTONE = block(Blocks.GLOWSTONE);

    public static final Item DIAMOND = item("diamond");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item STRING = item("string");
    public static final Item FEATHER = item("feather");
    public static final Item BONE = item("bone");
    public static final Item INK_SAC = item("ink_sac");
    public static final Item ARROW = item("arrow");
    public static final Item END_CRYSTAL = item("end_crystal");
    public static final Item WIND_CHARGE = item("wind_charge");
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", Item::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item BEEF = food("beef", new FoodProperties(3, 1.8f, false));
    public static final Item PORKCHOP = food("porkchop", new FoodProperties(3, 1.8f, false));
    public static final Item MUTTON = food("mutton", new FoodProperties(2, 1.2f, false));
    public static final Item CHICKEN = food("chicken", new FoodProperties(2, 1.2f, false));
    public static final Item RABBIT = food("rabbit", new FoodProperties(3, 1.8f, false));
    public static final Item COOKED_RABBIT = food("cooked_rabbit", new FoodProperties(5, 6.0f, false));
    public static final Item RABBIT_HIDE = item("rabbit_hide");
    public static final Item RABBIT_FOOT = item("rabbit_foot");
    public static final Item COD = food("cod", new FoodProperties(2, 0.4f, false));
    public static final Item SALMON = food("salmon", new FoodProperties(2, 0.4f, false));
    public static final Item ROTTEN_FLESH = food("rotten_flesh", new FoodProperties(4, 0.8f, false));
    public static final Item GOLDEN_APPLE = food("golden_apple", new FoodProperties(4, 9.6f, true));

    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new,
            new Item.Properties().sword(ToolMaterial.DIAMOND, 3.0f, -2.4f));
    public static final Item DIAMOND_AXE = register("diamond_axe", Item::new,
            new Item.Properties().axe(ToolMaterial.DIAMOND, 5.0f, -3.0f));
    public static final Item NETHERITE_SWORD = register("netherite_sword", Item::new,
            new Item.Properties().sword(ToolMaterial.NETHERITE, 3.0f, -2.4f).fireResistant());
    public static final Item NETHERITE_AXE = register("netherite_axe", Item::new,
            new Item.Properties().axe(ToolMaterial.NETHERITE, 5.0f, -3.0f).fireResistant());
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", Item::new,
            new Item.Properties().durability(2031).fireResistant());
    public static final Item NETHERITE_HELMET = register("netherite_helmet", Item::new,
            new Item.Properties().durability(407).fireResistant());
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", Item::new,
            new Item.Properties().durability(592).fireResistant());
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", Item::new,
            new Item.Properties().durability(555).fireResistant());
    public static final Item NETHERITE_BOOTS = register("netherite_boots", Item::new,
            new Item.Properties().durability(481).fireResistant());
    public static final Item MACE = register("mace", Item::new, new Item.Properties().durability(500).rarity(Rarity.EPIC));
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().durability(336)
            .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25f, 1.0f)));

    private Items() {
    }

    private static Item item(String name) {
        return register(name, Item::new, new Item.Properties());
    }

    private static Item food(String name, FoodProperties food) {
        return register(name, Item::new, new Item.Properties().food(food));
    }

    private static Item block(Block block) {
        return register(block.getKey().identifier().getPath(), p -> new BlockItem(block, p), new Item.Properties());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        RegistryAccess.GAME.lookupOrThrow(Registries.ITEM).register(id, item);
        return item;
    }
}
