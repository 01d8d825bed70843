/*
 * The Funeral Knell as a player rings it: on the middle of a 3x3 of bone blocks it starts the
 * ritual, which tolls for 75 ticks and then turns the bone to soul soil and raises the Bellwether,
 * facing its summoner. Then the places the knell refuses, each told to the player, with nothing
 * started; and the spawn egg, which raises the boss at once.
 */
package dev.talvilor.bellwether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class SummonTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
    }

    @Test
    void knellRaisesTheBellwether() {
        Field field = new Field(game).fill(-1, 0, -1, 1, 0, 1, Blocks.BONE_BLOCK);
        // The summoner stands 6 blocks east of the circle, looking at it.
        ServerPlayer player = field.player("summoner", 6, 0, 90);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Bellwether.FUNERAL_KNELL.get()));

        assertEquals(InteractionResult.SUCCESS_SERVER, ring(field, player, field.origin));
        assertEquals("message.forsaken_bosses.funeral_knell.started", told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        List<BellwetherRitual> rituals = near(field, BellwetherRitual.class);
        assertEquals(1, rituals.size());
        assertEquals(Vec3.atCenterOf(field.origin.above()).subtract(0, 0.5, 0), rituals.getFirst().position());

        // The rise comes on the ritual's 76th tick (t 75); until then the bone stays.
        field.tick(75);
        assertTrue(near(field, BellwetherEntity.class).isEmpty());
        assertTrue(field.level.getBlockState(field.origin).is(Blocks.BONE_BLOCK));
        field.tick(1);
        assertTrue(rituals.getFirst().isRemoved());
        List<BellwetherEntity> bosses = near(field, BellwetherEntity.class);
        assertEquals(1, bosses.size());
        BellwetherEntity boss = bosses.getFirst();
        for (BlockPos p : BlockPos.betweenClosed(field.origin.offset(-1, 0, -1), field.origin.offset(1, 0, 1))) {
            assertTrue(field.level.getBlockState(p).is(Blocks.SOUL_SOIL), p.toString());
        }
        // Facing the summoner (east is yaw -90), at full configured health, as the knell rang it up.
        assertEquals(-90.0f, boss.getYRot(), 0.01f);
        assertEquals(400.0f, boss.getHealth());
        // Its opening shockwave, radius 8, throws the summoner back unharmed.
        double x = player.getX();
        field.tick(14);
        assertTrue(player.getX() > x + 2, "thrown to " + player.getX());
        assertEquals(20.0f, player.getHealth());
        field.clear();
    }

    /** A broken circle, a blocked room, a boss or ritual already near: each is told, nothing starts. */
    @Test
    void knellRefusals() {
        Field field = new Field(game).fill(-1, 0, -1, 1, 0, 1, Blocks.BONE_BLOCK).fill(1, 0, 1, 1, 0, 1, Blocks.STONE);
        ServerPlayer player = field.player("summoner", 6, 0, 90);
        ItemStack knell = new ItemStack(Bellwether.FUNERAL_KNELL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, knell);
        assertEquals(InteractionResult.FAIL, ring(field, player, field.origin));
        assertEquals("message.forsaken_bosses.funeral_knell.circle", told(player));

        // A block with collision in the corner of the 5x5x4 room; a flower there would not count.
        field.fill(1, 0, 1, 1, 0, 1, Blocks.BONE_BLOCK).fill(-2, 4, 2, -2, 4, 2, Blocks.STONE);
        assertEquals(InteractionResult.FAIL, ring(field, player, field.origin));
        assertEquals("message.forsaken_bosses.funeral_knell.space", told(player));

        field.fill(-2, 4, 2, -2, 4, 2, Blocks.AIR);
        BellwetherEntity boss = Bellwether.BELLWETHER.get().create(field.level, EntitySpawnReason.TRIGGERED);
        boss.snapTo(field.origin.getX() - 14.5, field.origin.getY() + 1, field.origin.getZ() - 14.5, 0, 0);
        field.level.addFreshEntity(boss);
        assertEquals(InteractionResult.FAIL, ring(field, player, field.origin));
        assertEquals("message.forsaken_bosses.funeral_knell.already", told(player));

        assertEquals(1, knell.getCount());
        assertTrue(near(field, BellwetherRitual.class).isEmpty());
        field.tick(80);
        assertEquals(List.of(boss), near(field, BellwetherEntity.class));
        assertTrue(field.level.getBlockState(field.origin).is(Blocks.BONE_BLOCK));
        field.clear();
    }

    @Test
    void spawnEggRaisesTheBellwether() {
        Field field = new Field(game);
        ServerPlayer player = field.player("summoner", 6, 0, 90);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Bellwether.BELLWETHER_SPAWN_EGG.get()));
        ring(field, player, field.origin);
        List<BellwetherEntity> bosses = near(field, BellwetherEntity.class);
        assertEquals(1, bosses.size());
        assertEquals(Vec3.atCenterOf(field.origin.above()).subtract(0, 0.5, 0), bosses.getFirst().position());
        field.clear();
    }

    /** The player uses the held item on the top face of the block. */
    static InteractionResult ring(Field field, ServerPlayer player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos);
        return player.gameMode.useItemOn(player, field.level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    private static String told(ServerPlayer player) {
        return ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
    }

    private static <T extends Entity> List<T> near(Field field, Class<T> type) {
        return field.level.getEntitiesOfClass(type, new AABB(field.origin).inflate(60));
    }
}
