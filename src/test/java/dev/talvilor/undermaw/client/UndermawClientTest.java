/*
 * The client job, through the mod's own code: an Undermaw hatched from its egg on the server draws
 * in the client's frame with its model, texture, tickets, posed body bones and glow, and its own
 * boss bar draws in place of the plain one, shed at half health; diving under, its body throws up
 * dust where it crosses the ground; in phase two it shows its shed skin. An end crystal it spits
 * back trails sparks, not a fuse's smoke. A player drilling with
 * the Wyrmfang Auger sees through the ground (smart culling off) until the dive ends.
 */
package dev.talvilor.undermaw.client;

import static dev.talvilor.View.drawn;
import static dev.talvilor.View.frame;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.undermaw.Undermaw;
import dev.talvilor.undermaw.UndermawEntity;
import dev.talvilor.undermaw.WormBody;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.Part;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UndermawClientTest {

    /** A client joined on stone 7 deep, 21 wide, from 4 behind the viewer to 24 ahead. */
    private final Site site = new Site().fill(-10, -6, -4, 10, 0, 24, Blocks.STONE);
    private final View view = new View(site, false);
    private final ServerLevel level = site.level;
    private final ServerPlayer player = view.player;

    @AfterEach
    void leave() {
        view.leave();
    }

    @Test
    void wormDrawsWithItsBodyAndOwnBar() {
        // Bosses leave creative players be, so the worm idles, circling under the ground.
        player.setGameMode(GameType.CREATIVE);
        UndermawEntity worm = site.hatch(player, Undermaw.UNDERMAW_SPAWN_EGG.get(), UndermawEntity.class, 0, 0, 12);
        site.tick(3);
        GameRenderer.Frame frame = frame();
        List<ModelSubmission> drawn = undermaw(frame);
        ModelSubmission body = drawn.getFirst();
        assertEquals(TalviLor.id("textures/entity/undermaw.png"), body.renderType().texture());
        LivingEntityRenderState state = (LivingEntityRenderState) body.state();
        assertEquals(1, state.getOrDefaultGeckolibData(UndermawRenderer.PHASE, 0));
        double[] joints = state.getOrDefaultGeckolibData(UndermawRenderer.BODY, (double[]) null);
        assertEquals(15 * 6, joints.length);
        // The first joint is the client worm's first segment, half a tick on, taken from the origin it is drawn at.
        UndermawEntity seen = (UndermawEntity) Minecraft.getInstance().level.getEntity(worm.getId());
        Vec3[] segments = new Vec3[WormBody.SEGMENTS];
        seen.sampleBody(0.5F, segments, null);
        assertEquals(segments[0].subtract(seen.getPosition(0.5F)), new Vec3(joints[0], joints[1], joints[2]));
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
        assertEquals(List.of("undermaw_background", "undermaw_progress"), sprites(frame.gui()));

        // Idle, it dives under its home: where its body crosses the ground, dust flies.
        for (int i = 0; i < 60 && particles(ParticleTypes.BLOCK) == 0; i++) site.tick(1);
        assertTrue(particles(ParticleTypes.BLOCK) > 0, "no dust");

        // Held at half health the bar sheds; the roar takes it into phase two and its shed skin.
        worm.hurtServer(level, level.damageSources().playerAttack(player), 2000);
        site.tick(1);
        assertEquals(List.of("undermaw_background", "undermaw_progress_shed"),
                sprites(frame().gui()));
        BossEvent shown = Minecraft.getInstance().gui.getBossOverlay().events().values().iterator().next();
        assertEquals(0.5F, shown.getProgress());
        for (int i = 0; i < 50 && worm.getPhase() < 2; i++) site.tick(1);
        site.tick(1);
        body = undermaw(frame()).getFirst();
        assertEquals(TalviLor.id("textures/entity/undermaw_shed.png"), body.renderType().texture());
        assertEquals(BossEvent.BossBarColor.RED, shown.getColor());
    }

    /** An end crystal set down by its head is snatched and spat back at the player, trailing end-rod sparks. */
    @Test
    void spatCrystalTrailsSparks() {
        Site.hardy(player);
        site.hatch(player, Undermaw.UNDERMAW_SPAWN_EGG.get(), UndermawEntity.class, 0, 0, 12);
        Vec3 by = site.at(4.5, 1, 12.5);
        level.addFreshEntity(new EndCrystal(level, by.x, by.y, by.z));
        for (int i = 0; i < 40 && particles(ParticleTypes.END_ROD) == 0; i++) site.tick(1);
        assertTrue(particles(ParticleTypes.END_ROD) > 0, "no sparks");
        assertEquals(0, particles(ParticleTypes.SMOKE));
    }

    @Test
    void drillingTurnsSmartCullingOff() {
        player.setXRot(90);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.WYRMFANG_AUGER.get()));
        site.use(player);
        site.tick(1);
        assertFalse(Minecraft.getInstance().smartCull);
        player.releaseUsingItem();
        site.tick(1);
        assertTrue(Minecraft.getInstance().smartCull);
    }

    /** The Undermaw model's submissions: the body, then its glow. */
    private static List<ModelSubmission> undermaw(GameRenderer.Frame frame) {
        return drawn(frame, "undermaw");
    }
}
