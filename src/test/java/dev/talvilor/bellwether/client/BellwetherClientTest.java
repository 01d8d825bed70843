/*
 * The client job, through the mod's own code with a client joined to a player on the server: a
 * Bellwether hatched from its spawn egg draws in the client's frame with its renderer's model,
 * texture, tickets, bones and glow layer, and its own boss bar draws in place of the plain one;
 * hits on the server reach both. Then it follows the boss into phase two and through its death
 * (cracked texture, orbit, horns, the idle look, no tilt or tint, the glow's blink), the bar comes
 * and goes with the boss's tracking, and the mod's providers make its particles.
 */
package dev.talvilor.bellwether.client;

import static dev.talvilor.View.bars;
import static dev.talvilor.View.drawn;
import static dev.talvilor.View.frame;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.renderer.GeoEntityRenderer;

import dev.talvilor.TalviLor;
import dev.talvilor.bellwether.Bellwether;
import dev.talvilor.bellwether.BellwetherEntity;
import dev.talvilor.Site;
import dev.talvilor.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState.Quad;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BellwetherClientTest {

    /** A stone floor, and round its edge a wall 12 high that nothing the fight throws clears. */
    private final Site site = new Site().fill(-20, 0, -4, 20, 12, 32, Blocks.STONE)
            .fill(-19, 1, -3, 19, 12, 31, Blocks.AIR);
    /** A creative viewer (whom bosses leave be, so the Bellwether stands and looks on) on a walled stone floor. */
    private final View view = new View(site, true);
    private final ServerLevel level = site.level;
    private final ServerPlayer player = view.player;

    @AfterEach
    void leave() {
        view.leave();
    }

    @Test
    void bossDrawsInTheFrameWithItsOwnBar() {
        BellwetherEntity boss = site.hatch(player, Bellwether.BELLWETHER_SPAWN_EGG.get(), BellwetherEntity.class, 0, 0, 12);
        site.tick(3);
        GameRenderer.Frame frame = frame();
        List<ModelSubmission> drawn = bellwether(frame);
        ModelSubmission body = drawn.getFirst();
        assertEquals(TalviLor.id("textures/entity/bellwether.png"), body.renderType().texture());
        LivingEntityRenderState state = (LivingEntityRenderState) body.state();
        assertEquals(1, state.getOrDefaultGeckolibData(BellwetherRenderer.PHASE, 0));
        assertEquals(0, state.getOrDefaultGeckolibData(BellwetherRenderer.HORN_DAMAGE, -1));
        assertTrue(body.parts().get("orbit").skipDraw(), "the orbit shows only from phase 2");
        assertEquals("eyes", drawn.get(1).renderType().name());
        assertEquals(List.of("bellwether_background", "bellwether_progress"), sprites(frame.gui()));

        // A heavy blow breaks two horns (at 0.85 and 0.7 of its health); the next one is held at
        // half health, which cracks the bar.
        boss.hurtServer(level, blow(), 140);
        site.tick(1);
        body = bellwether(frame()).getFirst();
        assertEquals(2, ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(BellwetherRenderer.HORN_DAMAGE, 0));
        assertTrue(body.parts().get("horn_R_2").skipDraw() && !body.parts().get("horn_R_1").skipDraw());
        boss.damageCooldownTime = 0;
        boss.hurtServer(level, blow(), 140);
        site.tick(1);
        assertEquals(List.of("bellwether_background", "bellwether_progress", "bellwether_cracks"), sprites(frame().gui()));
    }

    /** Into phase two and through its death, as the renderer, model and glow layer say. */
    @Test
    void phaseTwoAndDeathAsDrawn() {
        BellwetherEntity boss = boss(12.5);
        site.tick(1);
        boss.hurtServer(level, blow(), 300);
        site.tick(61);
        assertEquals(2, boss.getPhase());
        ModelSubmission body = bellwether(frame()).getFirst();
        assertEquals(TalviLor.id("textures/entity/bellwether_cracked.png"), body.renderType().texture());
        assertFalse(body.parts().get("orbit").skipDraw());
        assertTrue(body.parts().get("horn_R_1").skipDraw() && !body.parts().get("horn_L_3").skipDraw());
        assertEquals("animation.bellwether.phase2_overlay", animations(body).get("phase"));

        // Standing still in phase two, souls rise from its bell now and then (one tick in five).
        boss.setNoAi(true);
        boolean souls = false;
        for (int t = 0; t < 60 && !souls; t++) {
            site.tick(1);
            Vec3 bell = ((BellwetherEntity) view.client.copyOf(boss)).bellCenter();
            souls = quads(Identifier.withDefaultNamespace("soul")).stream()
                    .anyMatch(q -> new Vec3(q.x(), q.y(), q.z()).distanceTo(bell) < 1.5);
        }
        assertTrue(souls);

        // Idle with its head turned 80 degrees from its body: neck and head take their shares of 50.
        boss.setYHeadRot(boss.yBodyRot + 80);
        site.tick(1);
        body = bellwether(frame()).getFirst();
        assertEquals(-50 * Mth.DEG_TO_RAD * 0.45f, body.parts().get("neck").yRot(), 1e-4f);
        assertEquals(-50 * Mth.DEG_TO_RAD * 0.55f, body.parts().get("head").yRot(), 1e-4f);

        // Killed: the death clip plays without the overlay, the head no longer turns, and neither a
        // tilt nor the red hurt tint shows.
        boss.damageCooldownTime = 0;
        boss.hurtServer(level, blow(), 400);
        site.tick(1);
        body = bellwether(frame()).getFirst();
        assertEquals("animation.bellwether.death", animations(body).get("main"));
        assertNull(animations(body).get("phase"));
        assertEquals(0.0f, body.parts().get("neck").yRot());
        assertTrue(((BellwetherEntity) view.client.copyOf(boss)).hurtTime > 0);
        assertEquals(0, body.overlayCoords() >> 16);
        site.tick(29);
        body = bellwether(frame()).getFirst();
        // Its up axis still points straight up: no tilt.
        assertEquals(1.0f, body.pose().m11(), 1e-5f);

        // The glow blinks from death tick 66, off on its even ticks, and is gone from 72.
        List<Boolean> glowing = new ArrayList<>();
        for (int t = 30; t < 74; t++) {
            List<ModelSubmission> drawn = bellwether(frame());
            float death = ((LivingEntityRenderState) drawn.getFirst().state()).deathTime;
            if (death >= 64) glowing.add(drawn.size() == 2);
            site.tick(1);
        }
        assertEquals(List.of(true, true, false, true, false, true, false, true, false, false), glowing);
    }

    /** Standing just behind the viewer, its head and horns reaching past its hit box into view, it is still drawn. */
    @Test
    void drawnWhileItsReachIsInView() {
        BellwetherEntity boss = boss(-1.3);
        boss.setNoAi(true);
        site.tick(2);
        assertTrue(boss.getBoundingBox().maxZ < player.getZ());
        bellwether(frame());
    }

    /** The bar shows while the viewer is in the boss's tracking range, follows its health, and goes with it. */
    @Test
    void barFollowsTheBoss() {
        BellwetherEntity boss = boss(12.5);
        site.tick(1);
        LerpingBossEvent bar = bars().getFirst();
        assertEquals("boss.forsaken_bosses.bellwether", ((TranslatableContents) bar.getName().getContents()).getKey());
        assertEquals(1.0f, bar.getProgress());
        boss.hurtServer(level, blow(), 100);
        site.tick(1);
        assertEquals(boss.getHealth() / boss.getMaxHealth(), bar.getProgress());
        assertTrue(bar.getProgress() < 1.0f);

        // Ten chunks is as far as its tracking reaches.
        site.teleport(player, 0.5, 1, 200);
        site.tick(1);
        assertTrue(bars().isEmpty());
        site.teleport(player, 0.5, 1, 0.5);
        site.tick(1);
        assertEquals(1, bars().size());

        // A second Bellwether's bar goes below the first's taller frame: 8 more than the plain step.
        boss(24.5);
        site.tick(1);
        List<GuiGraphicsExtractor.Sprite> frames = frame().gui().drawn().stream()
                .filter(d -> d instanceof GuiGraphicsExtractor.Sprite s && s.sprite().getPath().endsWith("bellwether_background"))
                .map(GuiGraphicsExtractor.Sprite.class::cast).toList();
        assertEquals(2, frames.size());
        assertEquals(10 + Minecraft.getInstance().font.lineHeight + 8, frames.get(1).y() - frames.get(0).y());

        boss.discard();
        site.tick(1);
        assertEquals(1, bars().size());
    }

    /** The bell's rings, a horn's splinters, and moths with their frames, from the mod's providers. */
    @Test
    void particlesAreMade() {
        // The Heart-Bell's ring: 32 rings running out flat at 0.55 a tick, growing as they go.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Bellwether.HEART_BELL.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(32, particles("TollRing"));
        site.tick(1);
        List<Quad> rings = quads(TalviLor.id("toll_ring"));
        site.tick(4);
        List<Quad> later = quads(TalviLor.id("toll_ring"));
        assertEquals(rings.getFirst().y(), later.getFirst().y(), 1e-6);
        assertEquals(4 * 0.55, Math.hypot(later.getFirst().x() - rings.getFirst().x(), later.getFirst().z() - rings.getFirst().z()), 1e-4);
        assertTrue(later.getFirst().size() > rings.getFirst().size());

        BellwetherEntity boss = boss(12.5);
        site.tick(1);
        assertEquals(0, particles("BoneSplinter"));
        boss.hurtServer(level, blow(), 80);
        assertTrue(particles("BoneSplinter") > 0);

        // In phase two, hunting a survival player who keeps away, it sends out its soul moths.
        boss.damageCooldownTime = 0;
        boss.hurtServer(level, blow(), 300);
        ServerPlayer bait = Site.hardy(site.player("bait", 0, 4, 0, 0));
        for (int t = 0; t < 6000 && particles("SoulMoth") == 0; t++) {
            if (t % 160 == 0) site.teleport(bait, t % 320 == 0 ? 12.5 : -11.5, 1, t % 320 == 0 ? 24.5 : 4.5);
            site.tick(1);
        }
        assertEquals(2, boss.getPhase());
        assertTrue(particles("SoulMoth") > 0);
    }

    private BellwetherEntity boss(double z) {
        return site.spawn(Bellwether.BELLWETHER.get(), 0.5, 1, z);
    }

    private DamageSource blow() {
        return level.damageSources().playerAttack(player);
    }

    /** The Bellwether model's submissions: the body, then its glow. */
    private static List<ModelSubmission> bellwether(GameRenderer.Frame frame) {
        return drawn(frame, "bellwether");
    }

    /** What each of the boss's animation controllers plays, by controller name. */
    private static Map<String, String> animations(ModelSubmission body) {
        return ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(GeoEntityRenderer.ANIMATIONS, Map.of());
    }

    /** The particle quads of the frame whose sprite is named after the particle type. */
    private static List<Quad> quads(Identifier type) {
        return frame().particles().quads().stream().filter(q -> q.sprite().name().equals(type)).toList();
    }
}
