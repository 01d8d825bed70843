/*
 * The Stiltmother's client job, through the mod's own code with a client joined to a player on
 * the server: hatched from its egg, the boss draws in the frame with its model, texture, tickets
 * and glow, and its own bar with the row of leg icons draws in place of the plain one; a broken
 * leg hides its lower bones, greys its icon and throws shards; the bar follows its health into
 * phase two, when the enraged texture shows, and its death, when it neither tips over nor tints
 * and its glow goes at 40 ticks. A web shot it spits trails webbing on the client, and a silk line
 * to a far wall draws all the way from the spinneret's hand.
 */
package dev.talvilor.stiltmother.client;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static dev.talvilor.View.frame;
import static dev.talvilor.View.models;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.progressWidth;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.stiltmother.Stiltmother;
import dev.talvilor.stiltmother.StiltmotherEntity;
import dev.talvilor.stiltmother.WebShot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.GeometrySubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.Vertex;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class StiltmotherClientTest {

    private static final Launcher game = Site.game();

    @Test
    void bossDrawsWithItsLegsAndOwnBar() {
        Site site = new Site().fill(-12, 0, -4, 12, 0, 24, Blocks.STONE);
        // Bosses leave creative players be.
        View view = new View(site, true);
        ServerPlayer player = view.player;
        StiltmotherEntity boss = site.hatch(player, Stiltmother.STILTMOTHER_SPAWN_EGG.get(), StiltmotherEntity.class, 0, 0, 12);
        try {
            site.tick(3);
            GameRenderer.Frame frame = frame();
            List<ModelSubmission> drawn = stiltmother(frame);
            ModelSubmission body = drawn.getFirst();
            assertEquals(TalviLor.id("textures/entity/stiltmother.png"), body.renderType().texture());
            LivingEntityRenderState state = (LivingEntityRenderState) body.state();
            assertEquals(List.of(1, 0), List.of(state.getOrDefaultGeckolibData(StiltmotherRenderer.PHASE, 0),
                    state.getOrDefaultGeckolibData(StiltmotherRenderer.BROKEN_LEGS, -1)));
            assertTrue(body.parts().values().stream().noneMatch(p -> p.skipDraw()));
            assertEquals("eyes", drawn.get(1).renderType().name());
            assertEquals(bar(), sprites(frame.gui()));
            assertEquals(182, progressWidth(frame.gui()));

            // Legs 0 and 4, the front pair, broken: the body tinted by the hurt, their lower bones
            // hidden, their icons (the middle two) greyed, shards and ichor thrown; the bar follows
            // the health.
            DamageSource blow = site.level.damageSources().playerAttack(player);
            boss.getParts()[0].hurtServer(site.level, blow, 50);
            site.tick(10);
            boss.getParts()[4].hurtServer(site.level, blow, 50);
            site.tick(1);
            frame = frame();
            body = stiltmother(frame).getFirst();
            assertEquals(0b10001, ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(StiltmotherRenderer.BROKEN_LEGS, 0));
            assertTrue(body.parts().get("leg_L1_lower").skipDraw() && body.parts().get("leg_R1_lower").skipDraw());
            assertFalse(body.parts().get("leg_L2_lower").skipDraw());
            assertEquals(1, body.overlayCoords() >> 16);
            assertEquals(bar(3, 4), sprites(frame.gui()));
            assertTrue(particles(ParticleTypes.BLOCK) > 0 && particles(ParticleTypes.DUST) > 0);
            float shown = Minecraft.getInstance().gui.getBossOverlay().events().values().iterator().next().getProgress();
            assertEquals(boss.getHealth() / boss.getMaxHealth(), shown);
            assertEquals((int) (shown * 182), progressWidth(frame.gui()));

            // Held at half health, it screeches into phase two at frame 20: the enraged texture.
            site.tick(10);
            boss.hurtServer(site.level, blow, 1000);
            site.tick(21);
            assertEquals(2, boss.getPhase());
            frame = frame();
            assertEquals(TalviLor.id("textures/entity/stiltmother_enraged.png"), stiltmother(frame).getFirst().renderType().texture());
            assertEquals(91, progressWidth(frame.gui()));

            // Killed once its screech is over: no tipping over, no hurt tint, the glow gone at 40 ticks.
            site.tick(20);
            assertTrue(boss.hurtServer(site.level, blow, 1000));
            site.tick(1);
            assertEquals(0, stiltmother(frame()).getFirst().overlayCoords() >> 16);
            StiltmotherEntity copy = (StiltmotherEntity) view.client.copyOf(boss);
            while (copy.deathTime < 39) site.tick(1);
            drawn = stiltmother(frame());
            assertEquals(2, drawn.size());
            Vector3f up = drawn.getFirst().pose().transformDirection(new Vector3f(0, 1, 0)).normalize();
            assertEquals(1.0f, up.y, 1e-4f);
            site.tick(1);
            assertEquals(1, stiltmother(frame()).size());
            assertEquals(0, progressWidth(frame().gui()));
        } finally {
            view.leave();
        }
    }

    /** Penned in, it spits at the survival viewer 11 blocks off; the shot's client copy trails cobweb and ash. */
    @Test
    void webShotTrailsWebbing() {
        Site site = new Site().fill(-3, 0, -14, 3, 0, 3, Blocks.STONE)
                .fill(-3, 1, -14, 3, 3, -8, Blocks.BARRIER).fill(-2, 1, -13, 2, 3, -9, Blocks.AIR);
        View view = new View(site, false);
        site.spawn(Stiltmother.STILTMOTHER.get(), 0.5, 1, -10.5);
        try {
            for (int t = 0; t < 600 && site.all(WebShot.class).isEmpty(); t++) site.tick(1);
            WebShot shot = site.all(WebShot.class).getFirst();
            long ash = particles(ParticleTypes.WHITE_ASH);
            long webs = particles(ParticleTypes.BLOCK);
            site.tick(1);
            assertNotNull(view.client.copyOf(shot));
            assertTrue(particles(ParticleTypes.WHITE_ASH) > ash && particles(ParticleTypes.BLOCK) > webs);
        } finally {
            view.leave();
        }
    }

    /** A survival viewer's line to a wall 30 blocks ahead draws its 20 pieces from the hand to the wall. */
    @Test
    void silkLineDrawsToAFarWall() {
        Site site = new Site().fill(-2, 0, -2, 2, 0, 31, Blocks.STONE).fill(-2, 1, 31, 2, 4, 31, Blocks.BARRIER);
        View view = new View(site, false);
        ServerPlayer player = view.player;
        player.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.SPINNERET.get()));
        try {
            site.use(player);
            // Fully out after its third tick.
            site.tick(3);
            List<Vertex> line = frame().world().submissions().stream().filter(GeometrySubmission.class::isInstance)
                    .map(s -> ((GeometrySubmission) s).vertices()).findFirst().orElseThrow();
            assertEquals(40, line.size());
            // In camera space: the hand end within reach of the eye, the far end at the wall, 20-odd blocks on.
            Vertex hand = line.getFirst();
            Vertex anchor = line.getLast();
            assertTrue(new Vector3f(hand.x(), hand.y(), hand.z()).length() < 1.5f, hand.toString());
            assertTrue(anchor.z() > 20.0f, anchor.toString());
        } finally {
            view.leave();
        }
    }

    /** The Stiltmother model's submissions: the body, then its glow. */
    private static List<ModelSubmission> stiltmother(GameRenderer.Frame frame) {
        return models(frame, "stiltmother");
    }

    /** The bar as drawn: frame and fill, then the eight leg icons, those in the slots given broken. */
    private static List<String> bar(int... broken) {
        List<String> sprites = new ArrayList<>(List.of("stiltmother_background", "stiltmother_progress"));
        sprites.addAll(Collections.nCopies(8, "stiltmother_leg"));
        for (int slot : broken) sprites.set(2 + slot, "stiltmother_leg_broken");
        return sprites;
    }
}
