/*
 * The client job, through the mod's own code: a Spore Warden hatched from its egg on the server
 * draws in the client's frame with its model, texture, tickets and glow; at rest its chest, face
 * and cap turn toward where it looks, in an action they are left to the animation; spores drift
 * off its cap, and its own boss bar draws in place of the plain one, following its health. In
 * phase two it blooms; dying, its glow and hurt flash go, and then it goes with its bar. Its orbs,
 * roots and shrooms draw with their glow; an orb's cloud shows, a snare can be picked, and a
 * crozier held charging gathers spores.
 */
package dev.talvilor.sporewarden.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.cache.model.BakedGeoModel;

import dev.talvilor.TalviLor;
import dev.talvilor.sporewarden.MycelialCrozierItem;
import dev.talvilor.sporewarden.RootSnare;
import dev.talvilor.sporewarden.SporeOrb;
import dev.talvilor.sporewarden.SporeShroom;
import dev.talvilor.sporewarden.SporeWarden;
import dev.talvilor.sporewarden.SporeWardenEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.PlainParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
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

class SporeWardenClientTest {

    /** Far from the GameTest areas (along z = 0) and the other tests' sites. */
    private static final int Z = -17000;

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

    /** The player, creative so the warden leaves them be, hatches a warden 12 blocks ahead. */
    private static SporeWardenEntity hatch(ServerPlayer player) {
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SporeWarden.SPORE_WARDEN_SPAWN_EGG.get()));
        BlockPos ground = BlockPos.containing(player.getX(), 63, Z + 12);
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground)));
        return level.getEntitiesOfClass(SporeWardenEntity.class, new AABB(ground).inflate(2)).getFirst();
    }

    @Test
    void wardenDrawsWithItsBonesGlowAndOwnBar() {
        floor(-10);
        ClientPacketListener client = game.joinWorld("viewer", 0.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        SporeWardenEntity warden = hatch(player);
        try {
            // Still, it looks 30 degrees to its left.
            warden.setNoAi(true);
            warden.setYHeadRot(warden.yBodyRot + 30);
            tick(3);
            GameRenderer.Frame frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            List<ModelSubmission> drawn = drawn(frame, "spore_warden");
            ModelSubmission body = drawn.getFirst();
            assertEquals(TalviLor.id("textures/entity/spore_warden.png"), body.renderType().texture());
            LivingEntityRenderState state = (LivingEntityRenderState) body.state();
            assertEquals(1, state.getOrDefaultGeckolibData(SporeWardenRenderer.PHASE, 0));
            assertEquals(0, state.getOrDefaultGeckolibData(SporeWardenRenderer.ACTION, -1));
            float yaw = 30 * Mth.DEG_TO_RAD;
            assertEquals(-0.35F * yaw, body.parts().get("chest").yRot(), 1e-4);
            assertEquals(-0.5F * yaw, body.parts().get("face").yRot(), 1e-4);
            assertEquals(-0.2F * yaw, body.parts().get("cap").yRot(), 1e-4);
            assertEquals("eyes", drawn.get(1).renderType().name());
            assertEquals(List.of(TalviLor.id("boss_bar/spore_warden_background"), TalviLor.id("boss_bar/spore_warden_progress")),
                    sprites(frame.gui()).stream().map(GuiGraphicsExtractor.Sprite::sprite).toList());
            for (int i = 0; i < 40 && particles(ParticleTypes.SPORE_BLOSSOM_AIR) == 0; i++) tick(1);
            assertTrue(particles(ParticleTypes.SPORE_BLOSSOM_AIR) > 0, "no spores off its cap");

            // An end crystal set down raises its shield: the animation owns the bones.
            level.addFreshEntity(new EndCrystal(level, 4.5, 64, Z + 8.5));
            tick(1);
            body = drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "spore_warden").getFirst();
            assertEquals(SporeWardenEntity.Action.CAP_SHIELD.ordinal(),
                    ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(SporeWardenRenderer.ACTION, -1));
            assertEquals(0, body.parts().get("chest").yRot());
        } finally {
            level.getEntitiesOfClass(EndCrystal.class, new AABB(0, 60, Z, 10, 70, Z + 10)).forEach(e -> e.discard());
            warden.discard();
            player.discard();
            client.disconnect();
        }
    }

    @Test
    void bloomsInPhaseTwoThenDiesAndGoes() {
        floor(30);
        ClientPacketListener client = game.joinWorld("witness", 40.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        SporeWardenEntity warden = hatch(player);
        try {
            tick(2);
            int idle = drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "spore_warden").getFirst().overlayCoords();
            // Held at half health, the bar shows half; its fill is cropped to half its width.
            warden.hurtServer(level, level.damageSources().playerAttack(player), 2000);
            tick(1);
            BossEvent shown = Minecraft.getInstance().gui.getBossOverlay().events().values().iterator().next();
            assertEquals(0.5F, shown.getProgress());
            assertEquals(91, sprites(Minecraft.getInstance().gameRenderer.render(0.5F).gui()).get(1).width());
            for (int i = 0; i < 60 && warden.getPhase() < 2; i++) tick(1);
            tick(1);
            ModelSubmission body = drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "spore_warden").getFirst();
            assertEquals(TalviLor.id("textures/entity/spore_warden_blooming.png"), body.renderType().texture());
            assertEquals(2, ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(SporeWardenRenderer.PHASE, 0));

            for (int i = 0; i < 40 && warden.getAction() == SporeWardenEntity.Action.PHASE_SHIFT; i++) tick(1);
            warden.hurtServer(level, level.damageSources().playerAttack(player), 2000);
            tick(1);
            List<ModelSubmission> drawn = drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "spore_warden");
            assertEquals(idle, drawn.getFirst().overlayCoords(), "no hurt flash while dying");
            assertEquals(2, drawn.size());
            tick(55);
            drawn = drawn(Minecraft.getInstance().gameRenderer.render(0.5F), "spore_warden");
            assertEquals(1, drawn.size(), "the glow is out");
            tick(30);
            assertNull(client.copyOf(warden));
            assertTrue(Minecraft.getInstance().gui.getBossOverlay().events().isEmpty());
        } finally {
            warden.discard();
            player.discard();
            client.disconnect();
        }
    }

    /**
     * A player charging the crozier gathers spores; the surge's snare on a husk draws with its
     * glow and can be picked; a thrown orb draws, and the cloud it leaves on the husk shows; a
     * shroom draws with its glow and flashes when hurt.
     */
    @Test
    void propsDrawAndShowTheirParticles() {
        floor(70);
        ClientPacketListener client = game.joinWorld("gardener", 80.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        Husk husk = EntityTypes.HUSK.create(level, EntitySpawnReason.TRIGGERED);
        husk.setNoAi(true);
        husk.snapTo(80.5, 64, Z + 5.5, 180, 0);
        level.addFreshEntity(husk);
        SporeShroom shroom = SporeWarden.SPORE_SHROOM.get().create(level, EntitySpawnReason.TRIGGERED);
        shroom.snapTo(83.5, 64, Z + 8.5, 0, 0);
        level.addFreshEntity(shroom);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SporeWarden.MYCELIAL_CROZIER.get()));
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            tick(4);
            assertTrue(particles(ParticleTypes.SPORE_BLOSSOM_AIR) >= 2, "no spores gather");
            tick(16);
            player.releaseUsingItem();
            tick(1);
            RootSnare snare = level.getEntitiesOfClass(RootSnare.class, husk.getBoundingBox()).getFirst();
            assertTrue(client.copyOf(snare).isPickable(), "a player cannot pick the snare to break it");
            GameRenderer.Frame frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            assertEquals("eyes", drawn(frame, "root_snare").get(1).renderType().name());
            List<ModelSubmission> mushroom = drawn(frame, "spore_shroom");
            assertEquals("eyes", mushroom.get(1).renderType().name());
            int calm = mushroom.getFirst().overlayCoords();

            SporeOrb orb = MycelialCrozierItem.sporeVolley(level, player, player.getMainHandItem());
            shroom.hurtServer(level, level.damageSources().playerAttack(player), 1);
            tick(1);
            frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            assertEquals("eyes", drawn(frame, "spore_orb").get(1).renderType().name());
            assertTrue(calm != drawn(frame, "spore_shroom").getFirst().overlayCoords(), "no hurt flash");
            for (int i = 0; i < 20 && !orb.isRemoved(); i++) tick(1);
            tick(2);
            List<QuadParticleRenderState.Quad> cloud = Minecraft.getInstance().gameRenderer.render(0.5F).particles().quads().stream()
                    .filter(q -> q.sprite().name().getPath().equals("entity_effect")).toList();
            assertFalse(cloud.isEmpty());
            assertTrue(cloud.stream().allMatch(q -> q.alpha() == 1), "the cloud's particles are clear");
        } finally {
            husk.discard();
            shroom.discard();
            player.discard();
            client.disconnect();
        }
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) game.server().tickServer();
    }

    /** The submissions of the mod's model of the name: the body, then its glow. */
    private static List<ModelSubmission> drawn(GameRenderer.Frame frame, String name) {
        Identifier model = TalviLor.id("geckolib/models/entity/" + name + ".geo.json");
        List<ModelSubmission> drawn = frame.world().submissions().stream()
                .filter(s -> s instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo && geo.file().equals(model))
                .map(ModelSubmission.class::cast).toList();
        assertFalse(drawn.isEmpty(), name + " is not drawn");
        return drawn;
    }

    /** The client's live particles of the type. */
    private static long particles(ParticleType<?> type) {
        return Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof PlainParticle plain && plain.type() == type).count();
    }

    /** The sprites the HUD drew. */
    private static List<GuiGraphicsExtractor.Sprite> sprites(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite).map(GuiGraphicsExtractor.Sprite.class::cast).toList();
    }
}
