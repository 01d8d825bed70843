/*
 * The Bestiary's data as loaded at start: each rite multiblock, laid out, is a site its summoning
 * item takes. The book's own load is the bestiary_loaded GameTest.
 */
package dev.talvilor;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static net.minecraft.world.InteractionResult.SUCCESS_SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.klikli_dev.modonomicon.data.MultiblockDataManager;

import dev.talvilor.bellwether.Bellwether;
import dev.talvilor.hollowtwin.HollowTwin;
import dev.talvilor.stiltmother.Stiltmother;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BestiaryTest {

    /** Each rite multiblock the book shows, laid out in a level, is a site its summoning item takes. */
    @Test
    void riteMultiblocksAreTheItemsSites() {
        // The Funeral Knell, on the middle of the bone circle.
        ServerLevel level = level();
        assertEquals(SUCCESS_SERVER, useOn(level, Bellwether.FUNERAL_KNELL.get(),
                build(level, "bellwether_rite")));
        // The Brood Lure, at night (day time 13000 on), on the block under the clear space's middle.
        level = level();
        BlockPos space = build(level, "stiltmother_calling");
        for (int t = 0; t < 13000; t++) level.tick();
        assertEquals(SUCCESS_SERVER, useOn(level, Stiltmother.BROOD_LURE.get(), space.below()));
        // The Cracked Looking Glass, by day, over the middle of the pool, looking straight down.
        level = level();
        BlockPos pool = build(level, "hollow_twin_pool");
        ServerPlayer player = new ServerPlayer(level, "summoner");
        player.snapTo(pool.getX() + 0.5, pool.getY() + 1, pool.getZ() + 0.5, 0, 90);
        ItemStack glass = new ItemStack(HollowTwin.CRACKED_LOOKING_GLASS.get());
        player.setItemInHand(MAIN_HAND, glass);
        assertEquals(SUCCESS_SERVER, glass.getItem().use(level, player, MAIN_HAND));
    }

    private static InteractionResult useOn(ServerLevel level, Item item, BlockPos pos) {
        return item.useOn(new UseOnContext(level, new ServerPlayer(level, "summoner"), MAIN_HAND,
                new ItemStack(item), new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos)));
    }

    private static ServerLevel level() {
        return Site.own(0).level;
    }

    /** Lays the multiblock out (layers top down, rows along z), '_' (any block) as stone; returns its '0'. */
    private static BlockPos build(ServerLevel level, String id) {
        JsonObject multiblock = MultiblockDataManager.get().getMultiblock(TalviLor.id(id));
        JsonArray layers = multiblock.getAsJsonArray("pattern");
        JsonObject mapping = multiblock.getAsJsonObject("mapping");
        Registry<Block> blocks = RegistryAccess.GAME.lookupOrThrow(Registries.BLOCK);
        BlockPos centre = null;
        for (int i = 0; i < layers.size(); i++) {
            JsonArray rows = layers.get(i).getAsJsonArray();
            for (int z = 0; z < rows.size(); z++) {
                String row = rows.get(z).getAsString();
                for (int x = 0; x < row.length(); x++) {
                    BlockPos pos = new BlockPos(x, 64 - i, z);
                    char c = row.charAt(x);
                    if (c == '0') centre = pos;
                    if (c == '_') level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                    if (c == ' ' || c == '_') continue;
                    String block = mapping.getAsJsonObject(String.valueOf(c)).get("block").getAsString();
                    level.setBlockAndUpdate(pos, blocks.getValue(Identifier.parse(block)).defaultBlockState());
                }
            }
        }
        return centre;
    }
}
