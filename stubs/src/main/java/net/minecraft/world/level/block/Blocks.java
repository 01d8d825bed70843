/*
 * Stand-in for Minecraft's blocks (net.minecraft.world.level.block.Blocks): the vanilla blocks the
 * mod names, each a real block under its id, put in the game's block registry.
 */
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers a small subset of vanilla blocks carrying only id, collision, replaceability, light,
 * fluid, slowing and melting traits, while the game's blocks also set strength, sounds and more.
 */
public final class Blocks {

    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block WATER = register("water", Block.Properties.of().liquid(Fluids.WATER));
    public static final Block LAVA = register("lava", Block.Properties.of().liquid(Fluids.LAVA).lightLevel(15));
    public static final Block STONE = register("stone", Block.Properties.of());
    public static final Block DIRT = register("dirt", Block.Properties.of());
    public static final Block MYCELIUM = register("mycelium", Block.Properties.of());
    public static final Block COBBLESTONE = register("cobblestone", Block.Properties.of());
    public static final Block GRAVEL = register("gravel", Block.Properties.of());
    public static final Block SAND = register("sand", Block.Properties.of());
    public static final Block RED_SAND = register("red_sand", Block.Properties.of());
    public static final Block SANDSTONE = register("sandstone", Block.Properties.of());
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", Block.Properties.of());
    public static final Block GLASS = register("glass", Block.Properties.of());
    public static final Block LAPIS_BLOCK = register("lapis_block", Block.Properties.of());
    public static final Block DARK_OAK_LOG = register("dark_oak_log", Block.Properties.of());
    /** A cobweb lets a quarter of the sideways motion and a twentieth of the vertical through. */
    public static final Block COBWEB = register("cobweb", Block.Properties.of().noCollision().slowsEntitiesInside(0.25, 0.05));
    public static final Block OBSIDIAN = register("obsidian", Block.Properties.of());
    public static final Block TNT = register("tnt", Block.Properties.of());
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", Block.Properties.of());
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", Block.Properties.of());
    public static final Block PACKED_ICE = register("packed_ice", Block.Properties.of());
    public static final Block BLUE_ICE = register("blue_ice", Block.Properties.of());
    /**
     * Frosted ice here turns straight into water on its first scheduled tick, unlike the game,
     * where it ages through stages before melting.
     */
    public static final Block FROSTED_ICE = register("frosted_ice", Block.Properties.of().meltsTo(WATER));
    public static final Block SOUL_SOIL = register("soul_soil", Block.Properties.of());
    public static final Block MAGMA_BLOCK = register("magma_block", Block.Properties.of().lightLevel(3));
    public static final Block BONE_BLOCK = register("bone_block", Block.Properties.of());
    public static final Block BARRIER = register("barrier", Block.Properties.of());
    public static final Block SHROOMLIGHT = register("shroomlight", Block.Properties.of().lightLevel(15));
    public static final Block BLACKSTONE = register("blackstone", Block.Properties.of());
    /**
     * The respawn anchor gives no light here, unlike the game, where its light grows with its
     * charge.
     */
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", Block.Properties.of());
    public static final Block DEEPSLATE = register("deepslate", Block.Properties.of());
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block.Properties.of());
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block.Properties.of());
    public static final Block TUFF = register("tuff", Block.Properties.of());
    public static final Block DIAMOND_BLOCK = register("diamond_block", Block.Properties.of());
    public static final Block GLOWSTONE = register("glowstone", Block.Properties.of().lightLevel(15));
    public static final Block FIRE = register("fire", Block.Properties.of().noCollision().replaceable().lightLevel(15));
    /**
     * The campfire gives light 15 in every state here, while the game lights only a lit campfire.
     */
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new, Block.Properties.of().lightLevel(15));

    private Blocks() {
    }

    private static Block register(String name, Block.Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Block.Properties, Block> factory, Block.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        RegistryAccess.GAME.lookupOrThrow(Registries.BLOCK).register(id, block);
        return block;
    }
}
