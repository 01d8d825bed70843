/*
 * The client job, through the mod's own code: an Undermaw hatched from its egg on the server draws
 * in the client's frame with its model, texture, tickets, posed body bones and glow, and its own
 * boss bar draws in place of the plain one, shed at half health; diving under, its body throws up
 * dust where it crosses the ground; in phase two it shows its shed skin. An end crystal it spits
 * back trails sparks, not a fuse's smoke. A player drilling with
 * the Wyrmfang Auger sees through the ground (smart culling off) until the dive ends.
 */
package dev.talvilor.undermaw.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.cache.model.BakedGeoModel;

import dev.talvilor.TalviLor;
import dev.talvilor.undermaw.Undermaw;
import dev.talvilor.undermaw.UndermawEntity;
import dev.talvilor.undermaw.WormBody;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.PlainParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.Part;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class UndermawClientTest {

    /** Far from the GameTest areas (along z = 0) and the other tests' sites. */
    private static final int Z = -9000;

    @TempDir
    static Path gameDir;

    private static Launcher game;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
        level = game.server().overworld();
    }

    /** Stone 7 deep under x from x0 to x0 + 20, z from Z - 4 to Z + 24, its top at y 63. */
    private static void floor(int x0) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, 57, Z - 4), new BlockPos(x0 + 20, 63, Z + 24))) {
            level.setBlockAndUpdate(p.immutable(), Blocks.STONE.defaultBlockState());
        }
    }

    @Test
    void wormDrawsWithItsBodyAndOwnBar() {
        floor(-10);
        ClientPacketListener client = game.joinWorld("viewer", 0.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        // Bosses leave creative players be, so the worm idles, circling under the ground.
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.UNDERMAW_SPAWN_EGG.get()));
        BlockPos ground = new BlockPos(0, 63, Z + 12);
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, Z + 12.5), Direction.UP, ground)));
        UndermawEntity worm = level.getEntitiesOfClass(UndermawEntity.class, new AABB(ground).inflate(2)).getFirst();
        try {
            for (int i = 0; i < 3; i++) game.server().tickServer();
            GameRenderer.Frame frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            List<ModelSubmission> drawn = undermaw(frame);
            ModelSubmission body = drawn.getFirst();
            assertEquals(TalviLor.id("textures/entity/undermaw.png"), body.renderType().texture());
            LivingEntityRenderState state = (LivingEntityRenderState) body.state();
            assertEquals(1, state.getOrDefaultGeckolibData(UndermawRenderer.PHASE, 0));
            double[] joints = state.getOrDefaultGeckolibData(UndermawRenderer.BODY, (double[]) null);
            assertEquals(15 * 6, joints.length);
            // The first joint lies its offset behind the head, which is 1.875 over the origin.
            assertEquals(WormBody.OFFSET[0], new Vec3(joints[0], joints[1], joints[2]).distanceTo(new Vec3(0, 1.875, 0)), 0.05);
            // Each body bone is moved from its rest place to its joint, 8 model units a block.
            Part first = body.parts().get("seg_1");
            assertEquals(joints[1] * 8 - WormBody.RADIUS_TX[0], first.y(), 1e-3);
            assertEquals(joints[2] * 8 - WormBody.OFFSET[0] * 8, first.z(), 1e-3);
            // The head turns to the worm's yaw; the body swells and thins by up to 3%, along its width only.
            float yaw = state.getOrDefaultGeckolibData(UndermawRenderer.HEAD_YAW, 0.0F) * Mth.DEG_TO_RAD;
            assertEquals(Mth.PI - yaw, body.parts().get("head").yRot(), 1e-4);
            Part tail = body.parts().get("tail");
            assertTrue(Math.abs(tail.xScale() - 1) <= 0.03F && tail.yScale() == tail.xScale() && tail.zScale() == 1, tail.toString());
            assertEquals("eyes", drawn.get(1).renderType().name());
            assertEquals(List.of("undermaw_background", "undermaw_progress"), bar(frame.gui()));

            // Idle, it dives under its home: where its body crosses the ground, dust flies.
            for (int i = 0; i < 60 && trail(ParticleTypes.BLOCK) == 0; i++) game.server().tickServer();
            assertTrue(trail(ParticleTypes.BLOCK) > 0, "no dust");

            // Held at half health the bar sheds; the roar takes it into phase two and its shed skin.
            worm.hurtServer(level, level.damageSources().playerAttack(player), 2000);
            game.server().tickServer();
            assertEquals(List.of("undermaw_background", "undermaw_progress_shed"),
                    bar(Minecraft.getInstance().gameRenderer.render(0.5F).gui()));
            BossEvent shown = Minecraft.getInstance().gui.getBossOverlay().events().values().iterator().next();
            assertEquals(0.5F, shown.getProgress());
            for (int i = 0; i < 50 && worm.getPhase() < 2; i++) game.server().tickServer();
            game.server().tickServer();
            body = undermaw(Minecraft.getInstance().gameRenderer.render(0.5F)).getFirst();
            assertEquals(TalviLor.id("textures/entity/undermaw_shed.png"), body.renderType().texture());
            assertEquals(BossEvent.BossBarColor.RED, shown.getColor());
        } finally {
            worm.discard();
            player.discard();
            client.disconnect();
        }
    }

    /** An end crystal set down by its head is snatched and spat back at the player, trailing end-rod sparks. */
    @Test
    void spatCrystalTrailsSparks() {
        floor(70);
        ClientPacketListener client = game.joinWorld("crystal", 80.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.UNDERMAW_SPAWN_EGG.get()));
        BlockPos ground = new BlockPos(80, 63, Z + 12);
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(80.5, 64, Z + 12.5), Direction.UP, ground)));
        UndermawEntity worm = level.getEntitiesOfClass(UndermawEntity.class, new AABB(ground).inflate(2)).getFirst();
        try {
            level.addFreshEntity(new EndCrystal(level, 84.5, 64, Z + 12.5));
            for (int i = 0; i < 40 && trail(ParticleTypes.END_ROD) == 0; i++) game.server().tickServer();
            assertTrue(trail(ParticleTypes.END_ROD) > 0, "no sparks");
            assertEquals(0, trail(ParticleTypes.SMOKE));
        } finally {
            worm.discard();
            player.discard();
            client.disconnect();
        }
    }

    @Test
    void drillingTurnsSmartCullingOff() {
        floor(30);
        ClientPacketListener client = game.joinWorld("driller", 40.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        player.setXRot(90);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.WYRMFANG_AUGER.get()));
        try {
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            game.server().tickServer();
            assertFalse(Minecraft.getInstance().smartCull);
            player.releaseUsingItem();
            game.server().tickServer();
            assertTrue(Minecraft.getInstance().smartCull);
        } finally {
            player.discard();
            client.disconnect();
        }
    }

    /** The Undermaw model's submissions: the body, then its glow. */
    private static List<ModelSubmission> undermaw(GameRenderer.Frame frame) {
        Identifier model = TalviLor.id("geckolib/models/entity/undermaw.geo.json");
        List<ModelSubmission> drawn = frame.world().submissions().stream()
                .filter(s -> s instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo && geo.file().equals(model))
                .map(ModelSubmission.class::cast).toList();
        assertFalse(drawn.isEmpty(), "the Undermaw is not drawn");
        return drawn;
    }

    /** The client's live particles of the type. */
    private static long trail(ParticleType<?> type) {
        return Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof PlainParticle plain && plain.type() == type).count();
    }

    /** The sprites of the boss bars drawn: the mod's by path, vanilla's (the plain bar) by full id. */
    private static List<String> bar(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite)
                .map(d -> ((GuiGraphicsExtractor.Sprite) d).sprite())
                .map(id -> id.getNamespace().equals(TalviLor.MOD_ID) ? id.getPath().replace("boss_bar/", "") : id.toString())
                .toList();
    }
}
