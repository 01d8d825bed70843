/*
 * The client job, through the mod's own code: a Pale Hunger hatched from its egg draws in the
 * client's frame with its model, texture, tickets, turned neck and head and glow, shedding white
 * ash, and its own bar draws in place of the plain one and follows its health; in phase two it
 * wears its starved texture. Sent off to stalk it is hidden (no bones drawn, no glow, smoke
 * instead of ash) until the viewer holds a light near it; dying, its glow goes out.
 */
package dev.talvilor.palehunger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.cache.model.BakedGeoModel;

import dev.talvilor.TalviLor;
import dev.talvilor.palehunger.PaleHunger;
import dev.talvilor.palehunger.PaleHungerEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.PlainParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class PaleHungerClientTest {

    /** Far from the GameTest areas (along z = 0) and the other tests' sites. */
    private static final int Z = -16000;

    @TempDir
    static Path gameDir;

    @Test
    void hungerDrawsWithItsOwnBarAndHidesWhenStalking() {
        Launcher game = Launcher.start(gameDir, true);
        ServerLevel level = game.server().overworld();
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-20, 63, Z - 20), new BlockPos(20, 63, Z + 30))) {
            level.setBlockAndUpdate(p.immutable(), Blocks.STONE.defaultBlockState());
        }
        ClientPacketListener client = game.joinWorld("viewer", 0.5, 64, Z + 0.5);
        ServerPlayer viewer = client.serverPlayer();
        // Bosses leave creative players be, so the Hunger stands and looks on.
        viewer.setGameMode(GameType.CREATIVE);
        viewer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PaleHunger.PALE_HUNGER_SPAWN_EGG.get()));
        BlockPos ground = new BlockPos(0, 63, Z + 12);
        viewer.gameMode.useItemOn(viewer, level, viewer.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, Z + 12.5), Direction.UP, ground));
        PaleHungerEntity hunger = level.getEntitiesOfClass(PaleHungerEntity.class, new AABB(ground).inflate(2)).getFirst();
        ServerPlayer prey = null;
        try {
            // Held still without its AI, its head turned 30 degrees off its body; its ash comes anyway.
            hunger.setNoAi(true);
            hunger.yBodyRot = 0;
            hunger.setYHeadRot(30);
            for (int i = 0; i < 40 && (i < 8 || particles(ParticleTypes.WHITE_ASH) == 0); i++) game.server().tickServer();
            GameRenderer.Frame frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            List<ModelSubmission> drawn = hunger(frame);
            ModelSubmission body = drawn.getFirst();
            assertEquals(TalviLor.id("textures/entity/pale_hunger.png"), body.renderType().texture());
            LivingEntityRenderState state = (LivingEntityRenderState) body.state();
            assertEquals(1, state.getOrDefaultGeckolibData(PaleHungerRenderer.PHASE, 0));
            assertEquals(0, state.getOrDefaultGeckolibData(PaleHungerRenderer.ACTION, -1));
            assertFalse(state.getOrDefaultGeckolibData(PaleHungerRenderer.HIDDEN, true));
            // The neck takes 0.4 of the head's 30 degrees and the head 0.6.
            assertEquals(-30 * 0.4F * Mth.DEG_TO_RAD, body.parts().get("neck").yRot(), 1e-4);
            assertEquals(-30 * 0.6F * Mth.DEG_TO_RAD, body.parts().get("head").yRot(), 1e-4);
            assertEquals("eyes", drawn.get(1).renderType().name());
            assertEquals(List.of("pale_hunger_background", "pale_hunger_progress"), bar(frame.gui()));
            assertTrue(particles(ParticleTypes.WHITE_ASH) > 0, "no ash");
            assertEquals(0, particles(ParticleTypes.CAMPFIRE_COSY_SMOKE));

            // A quarter of its health off: with its AI back on, the bar shows three quarters, 136 of
            // its 182 pixels.
            hunger.hurtServer(level, level.damageSources().generic(), 150);
            hunger.setNoAi(false);
            game.server().tickServer();
            BossEvent shown = Minecraft.getInstance().gui.getBossOverlay().events().values().iterator().next();
            assertEquals(0.75F, shown.getProgress());
            GuiGraphicsExtractor.Sprite progress = (GuiGraphicsExtractor.Sprite) Minecraft.getInstance().gameRenderer
                    .render(0.5F).gui().drawn().get(1);
            assertEquals(136, progress.width());

            // A survival player clicks a respawn anchor by it: it leaps away and stalks them, hidden.
            prey = new ServerPlayer(level, "prey");
            // Facing the Hunger, so it keeps to the stalk rather than springing its ambush.
            prey.snapTo(0.5, 64, Z + 20.5, 180, 0);
            prey.setYHeadRot(180);
            prey.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            prey.setHealth(1000);
            level.addFreshEntity(prey);
            BlockPos anchor = new BlockPos(0, 64, Z + 17);
            level.setBlockAndUpdate(anchor, Blocks.RESPAWN_ANCHOR.defaultBlockState());
            prey.gameMode.useItemOn(prey, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(anchor), Direction.SOUTH, anchor));
            for (int i = 0; i < 90 && hunger.getAction() != PaleHungerEntity.Action.STALK; i++) game.server().tickServer();
            // Once the smoke sent with the stalk's start has gone (particles last 20 ticks).
            for (int i = 0; i < 21; i++) game.server().tickServer();
            assertEquals(PaleHungerEntity.Action.STALK, hunger.getAction());
            body = hunger(Minecraft.getInstance().gameRenderer.render(0.5F)).getFirst();
            assertTrue(((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(PaleHungerRenderer.HIDDEN, false));
            assertTrue(body.parts().get("root").skipDraw());
            assertEquals(1, hunger(Minecraft.getInstance().gameRenderer.render(0.5F)).size(), "a hidden stalker glows");
            assertTrue(particles(ParticleTypes.CAMPFIRE_COSY_SMOKE) > 0, "no smoke");
            assertEquals(0, particles(ParticleTypes.WHITE_ASH));

            // Glowstone in the viewer's hand, within ten blocks of it, shows it to the viewer alone.
            viewer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE));
            viewer.teleportTo(hunger.getX(), 64, hunger.getZ() - 8);
            game.server().tickServer();
            body = hunger(Minecraft.getInstance().gameRenderer.render(0.5F)).getFirst();
            assertFalse(body.parts().get("root").skipDraw());

            // Phase two's starved texture; dying, the glow goes out at 60 ticks.
            hunger.damageCooldownTime = 0;
            hunger.hurtServer(level, level.damageSources().playerAttack(viewer), 1000);
            for (int i = 0; i < 70 && hunger.getPhase() < 2; i++) game.server().tickServer();
            game.server().tickServer();
            drawn = hunger(Minecraft.getInstance().gameRenderer.render(0.5F));
            assertEquals(TalviLor.id("textures/entity/pale_hunger_starved.png"), drawn.getFirst().renderType().texture());
            assertEquals(2, drawn.size());
            for (int i = 0; i < 30 && hunger.getAction() == PaleHungerEntity.Action.PHASE_SHIFT; i++) game.server().tickServer();
            hunger.hurtServer(level, level.damageSources().playerAttack(viewer), 1000);
            for (int i = 0; i < 60; i++) game.server().tickServer();
            assertEquals(1, hunger(Minecraft.getInstance().gameRenderer.render(0.5F)).size());
        } finally {
            hunger.discard();
            if (prey != null) prey.discard();
            viewer.discard();
            client.disconnect();
        }
    }

    /** The Pale Hunger model's submissions: the body, then its glow. */
    private static List<ModelSubmission> hunger(GameRenderer.Frame frame) {
        Identifier model = TalviLor.id("geckolib/models/entity/pale_hunger.geo.json");
        List<ModelSubmission> drawn = frame.world().submissions().stream()
                .filter(s -> s instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo && geo.file().equals(model))
                .map(ModelSubmission.class::cast).toList();
        assertFalse(drawn.isEmpty(), "the Pale Hunger is not drawn");
        return drawn;
    }

    /** The client's live particles of the type. */
    private static long particles(ParticleType<?> type) {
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
