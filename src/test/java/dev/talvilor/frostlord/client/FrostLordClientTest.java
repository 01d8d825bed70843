/*
 * The client job, through the mod's own code: a Frost Lord hatched from his egg on the server
 * draws in the client's frame with his model, texture, tickets, bones and glow, his snow falls
 * about him, and his own boss bar draws in place of the plain one, following his health; in
 * phase two he wears his awakened texture and his orbit; dying, his glow goes out. The Heart of
 * Winter's spikes and tombs and a falling icicle draw with their own models and glow, without a
 * shadow.
 */
package dev.talvilor.frostlord.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.cache.model.BakedGeoModel;

import dev.talvilor.TalviLor;
import dev.talvilor.frostlord.FrostLord;
import dev.talvilor.frostlord.FrostLordEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.PlainParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Husk;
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

class FrostLordClientTest {

    /** Far from the GameTest areas (along z = 0) and the other tests' sites. */
    private static final int Z = -12000;

    @TempDir
    static Path gameDir;

    private static Launcher game;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
        level = game.server().overworld();
    }

    /** Stone 3 deep under x from x0 to x0 + 20, z from Z - 4 to Z + 24, its top at y 63. */
    private static void floor(int x0) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, 61, Z - 4), new BlockPos(x0 + 20, 63, Z + 24))) {
            level.setBlockAndUpdate(p.immutable(), Blocks.STONE.defaultBlockState());
        }
    }

    @Test
    void lordDrawsWithItsOwnBar() {
        floor(-10);
        ClientPacketListener client = game.joinWorld("viewer", 0.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        // Bosses leave creative players be, so he stands and looks on.
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrostLord.FROST_LORD_SPAWN_EGG.get()));
        BlockPos ground = new BlockPos(0, 63, Z + 12);
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, Z + 12.5), Direction.UP, ground)));
        FrostLordEntity lord = level.getEntitiesOfClass(FrostLordEntity.class, new AABB(ground).inflate(2)).getFirst();
        // A pen of barriers keeps him from strolling out of view.
        for (BlockPos p : BlockPos.betweenClosed(ground.offset(-3, 1, -3), ground.offset(3, 2, 3))) {
            if (Math.max(Math.abs(p.getX()), Math.abs(p.getZ() - ground.getZ())) == 3) {
                level.setBlockAndUpdate(p.immutable(), Blocks.BARRIER.defaultBlockState());
            }
        }
        try {
            for (int i = 0; i < 3; i++) game.server().tickServer();
            GameRenderer.Frame frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            List<ModelSubmission> drawn = drawn(frame, "frost_lord");
            ModelSubmission body = drawn.getFirst();
            assertEquals(TalviLor.id("textures/entity/frost_lord.png"), body.renderType().texture());
            LivingEntityRenderState state = (LivingEntityRenderState) body.state();
            assertEquals(1, state.getOrDefaultGeckolibData(FrostLordRenderer.PHASE, 0));
            assertEquals(FrostLordEntity.Action.NONE.ordinal(), state.getOrDefaultGeckolibData(FrostLordRenderer.ACTION, -1));
            assertEquals(2.4F, state.shadowRadius);
            assertTrue(body.parts().get("orbit").skipDraw(), "the orbit shows only from phase 2");
            assertTrue(body.parts().get("frost_orb").skipDraw(), "the orb shows only in the barrage and tomb");
            // Idle, his neck and head share his look (here toward the viewer), 0.4 and 0.6 of it.
            float yaw = Mth.clamp(state.yRot, -50.0F, 50.0F) * Mth.DEG_TO_RAD;
            assertEquals(-0.4F * yaw, body.parts().get("neck").yRot(), 1e-5);
            assertEquals(-0.6F * yaw, body.parts().get("head").yRot(), 1e-5);
            assertEquals("eyes", drawn.get(1).renderType().name());
            assertEquals(List.of("frost_lord_background 192", "frost_lord_progress 182"), bar(frame.gui()));
            for (int i = 0; i < 100 && snow() == 0; i++) game.server().tickServer();
            assertTrue(snow() > 0, "no snow falls about him");

            // Held at half health, the fill is half as wide; struck, he shows the hurt tint.
            lord.hurtServer(level, level.damageSources().playerAttack(player), 2000);
            game.server().tickServer();
            frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            assertEquals(List.of("frost_lord_background 192", "frost_lord_progress 91"), bar(frame.gui()));
            assertEquals(1, drawn(frame, "frost_lord").getFirst().overlayCoords() >> 16);

            // The shift takes him into phase two: the awakened texture, the orbit shown.
            for (int i = 0; i < 80 && lord.getPhase() < 2; i++) game.server().tickServer();
            game.server().tickServer();
            body = drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "frost_lord").getFirst();
            assertEquals(TalviLor.id("textures/entity/frost_lord_awakened.png"), body.renderType().texture());
            assertFalse(body.parts().get("orbit").skipDraw());

            // Dying, he is drawn without the hurt tint; from 80 ticks his glow is gone.
            while (lord.getAction() == FrostLordEntity.Action.PHASE_SHIFT) game.server().tickServer();
            lord.damageCooldownTime = 0;
            lord.hurtServer(level, level.damageSources().playerAttack(player), 2000);
            game.server().tickServer();
            drawn = drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "frost_lord");
            assertEquals(0, drawn.getFirst().overlayCoords() >> 16);
            assertEquals(2, drawn.size());
            for (int i = 0; i < 80; i++) game.server().tickServer();
            assertEquals(1, drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "frost_lord").size());
        } finally {
            lord.discard();
            player.discard();
            client.disconnect();
        }
    }

    /**
     * A quick release of the Heart of Winter raises spikes, a held one seals a husk in a tomb, and
     * an icicle set overhead falls: each draws with its own model and glow, without a shadow.
     */
    @Test
    void iceDrawsWithItsOwnModels() {
        floor(30);
        ClientPacketListener client = game.joinWorld("caster", 40.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrostLord.HEART_OF_WINTER.get()));
        Husk husk = EntityTypes.HUSK.create(level, EntitySpawnReason.TRIGGERED);
        husk.snapTo(43.5, 64, Z + 0.5, 0, 0);
        husk.setNoAi(true);
        level.addFreshEntity(husk);
        Entity icicle = FrostLord.ICICLE.get().create(level, EntitySpawnReason.TRIGGERED);
        icicle.snapTo(40.5, 74, Z + 8.5, 0, 0);
        level.addFreshEntity(icicle);
        try {
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            game.server().tickServer();
            player.releaseUsingItem();
            // Spikes raised in one tick reach the client in the next.
            for (int i = 0; i < 2; i++) game.server().tickServer();
            ice(Minecraft.getInstance().gameRenderer.render(0.5F), "frost_spike");
            ice(Minecraft.getInstance().gameRenderer.render(0.5F), "frost_icicle");
            // Once the line's cooldown is over, a held cast seals the husk.
            for (int i = 0; i < 50; i++) game.server().tickServer();
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            for (int i = 0; i < 20; i++) game.server().tickServer();
            player.releaseUsingItem();
            game.server().tickServer();
            ice(Minecraft.getInstance().gameRenderer.render(0.5F), "frost_tomb");
        } finally {
            husk.discard();
            icicle.discard();
            player.discard();
            client.disconnect();
        }
    }

    /** An ice entity's model draws, with a glow and without a shadow. */
    private static void ice(GameRenderer.Frame frame, String model) {
        List<ModelSubmission> drawn = drawn(frame, model);
        assertEquals(0.0F, ((EntityRenderState) drawn.getFirst().state()).shadowRadius, model);
        assertTrue(drawn.stream().anyMatch(s -> s.renderType().name().equals("eyes")), model + " has no glow");
    }

    /** A model's submissions in the frame, which must be there. */
    private static List<ModelSubmission> drawn(GameRenderer.Frame frame, String name) {
        Identifier model = TalviLor.id("geckolib/models/entity/" + name + ".geo.json");
        List<ModelSubmission> drawn = frame.world().submissions().stream()
                .filter(s -> s instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo && geo.file().equals(model))
                .map(ModelSubmission.class::cast).toList();
        assertFalse(drawn.isEmpty(), name + " is not drawn");
        return drawn;
    }

    /** The client's live snowflakes. */
    private static long snow() {
        return Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof PlainParticle plain && plain.type() == ParticleTypes.SNOWFLAKE).count();
    }

    /** The sprites of the boss bars drawn, the mod's by path, vanilla's by full id, each with its width. */
    private static List<String> bar(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite)
                .map(d -> (GuiGraphicsExtractor.Sprite) d)
                .map(s -> (s.sprite().getNamespace().equals(TalviLor.MOD_ID) ? s.sprite().getPath().replace("boss_bar/", "")
                        : s.sprite().toString()) + " " + s.width())
                .toList();
    }
}
