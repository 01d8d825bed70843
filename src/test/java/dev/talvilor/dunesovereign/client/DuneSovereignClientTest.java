/*
 * The Dune Sovereign's client job, through the mod's own code with a client joined to a player on
 * the server: the Sovereign draws in the frame with its model, tickets, turning pylon ring, head
 * turn and glow, and its own bar with its pylon row draws in place of the plain one, both following
 * a broken pylon, phase two and death; the funnel and the shard draw as their renderers say, the
 * rite and the rain zone not at all; and the client makes the Sovereign's dust and flames, the
 * funnel's sand and the shard's trail.
 */
package dev.talvilor.dunesovereign.client;

import static dev.talvilor.View.drawn;
import static dev.talvilor.View.frame;
import static dev.talvilor.View.models;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.progressWidth;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.dunesovereign.DuneSovereign;
import dev.talvilor.dunesovereign.DuneSovereignEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.Part;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DuneSovereignClientTest {

    private final Site site = new Site().fill(-20, 0, -4, 20, 0, 32, Blocks.STONE);
    /** A creative viewer (whom bosses leave be) on a stone floor, looking along +z. */
    private final View view = new View(site, true);
    private final ServerLevel level = site.level;
    private final ServerPlayer player = view.player;

    @AfterEach
    void leave() {
        view.leave();
    }

    @Test
    void sovereignDrawsWithItsOwnBar() {
        DuneSovereignEntity boss = site.still(DuneSovereign.DUNE_SOVEREIGN.get(), 0.5, 1, 14.5);
        boss.setYHeadRot(30);
        site.tick(3);
        List<ModelSubmission> drawn = sovereign(frame());
        ModelSubmission body = drawn.getFirst();
        LivingEntityRenderState state = (LivingEntityRenderState) body.state();
        assertEquals(TalviLor.id("textures/entity/dune_sovereign.png"), body.renderType().texture());
        assertEquals(List.of(1, 0, 0), List.of(state.getOrDefaultGeckolibData(DuneSovereignRenderer.PHASE, 0),
                state.getOrDefaultGeckolibData(DuneSovereignRenderer.ACTION, 9),
                state.getOrDefaultGeckolibData(DuneSovereignRenderer.BROKEN_OBELISKS, 9)));
        // The ring is half a tick's turn past the synced angle, and its bone turns to it.
        float orbit = state.getOrDefaultGeckolibData(DuneSovereignRenderer.ORBIT_ANGLE, 0F);
        assertEquals(boss.getOrbitAngle() + 0.055F * 0.5F, orbit, 1e-5);
        assertEquals(orbit, body.parts().get("obelisk_ring").yRot(), 1e-5);
        // Chest and head take 0.3 and 0.55 of the head's 30-degree turn.
        assertEquals(-30 * Mth.DEG_TO_RAD * 0.3F, body.parts().get("chest").yRot(), 1e-4);
        assertEquals(-30 * Mth.DEG_TO_RAD * 0.55F, body.parts().get("head").yRot(), 1e-4);
        assertEquals(1.35F, body.pose().getScale(new Vector3f()).y, 1e-4);
        assertEquals("eyes", drawn.get(1).renderType().name());
        assertEquals(bar("progress", 0), sprites(frame().gui()));
        assertEquals(182, progressWidth(frame().gui()));

        // A pickaxe cracks pylon 0: its bone and its icon show it broken, and the body flushes red.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
        boss.getParts()[0].hurtServer(level, level.damageSources().playerAttack(player), 40);
        site.tick(1);
        body = sovereign(frame()).getFirst();
        Part pylon = body.parts().get("obelisk_0");
        assertTrue(pylon.skipDraw() && !body.parts().get("obelisk_1").skipDraw());
        assertEquals(1, body.overlayCoords() >> 16);
        assertEquals(bar("progress", 1), sprites(frame().gui()));

        // Held at half health, it shifts into phase two: the solar texture and the solar fill over
        // half the bar, the pylons whole again.
        boss.hurtServer(level, level.damageSources().generic(), 1000);
        boss.setNoAi(false);
        site.tick(30);
        assertEquals(2, boss.getPhase());
        assertEquals(TalviLor.id("textures/entity/dune_sovereign_solar.png"), sovereign(frame()).getFirst().renderType().texture());
        assertEquals(bar("progress_solar", 0), sprites(frame().gui()));
        assertEquals(91, progressWidth(frame().gui()));

        // Killed, its ring stops and it shows no hurt tint; its glow goes at 50 ticks of dying.
        boss.hurtServer(level, level.damageSources().fellOutOfWorld(), 1000);
        site.tick(1);
        body = sovereign(frame()).getFirst();
        assertEquals(boss.getOrbitAngle(), ((LivingEntityRenderState) body.state())
                .getOrDefaultGeckolibData(DuneSovereignRenderer.ORBIT_ANGLE, 0F), 1e-6);
        assertEquals(0, body.overlayCoords() >> 16);
        assertEquals(2, sovereign(frame()).size());
        site.tick(49);
        assertEquals(1, sovereign(frame()).size());
    }

    /** A funnel draws with its model and glow, a shard with its bone along its flight; a rite and a rain zone draw nothing. */
    @Test
    void propsDrawAsTheirRenderersSay() {
        site.spawn(DuneSovereign.SANDSTORM_FUNNEL.get(), 4.5, 1, 10.5);
        site.spawn(DuneSovereign.GLASS_SHARD.get(), -4.5, 4, 10.5).setDeltaMovement(0.3, 0.1, 0);
        site.spawn(DuneSovereign.RITE.get(), 0.5, 1, 8.5);
        site.spawn(DuneSovereign.GLASS_RAIN_ZONE.get(), 0.5, 1, 12.5);
        site.tick(2);
        GameRenderer.Frame frame = frame();
        List<ModelSubmission> funnel = models(frame, "sandstorm_funnel");
        assertEquals(2, funnel.size());
        assertEquals("eyes", funnel.get(1).renderType().name());
        ModelSubmission glass = models(frame, "glass_shard").getFirst();
        EntityRenderState state = (EntityRenderState) glass.state();
        float yaw = state.getOrDefaultGeckolibData(DunePropRenderer.Shard.YAW, 0F);
        float pitch = state.getOrDefaultGeckolibData(DunePropRenderer.Shard.PITCH, 0F);
        // Flying along +x, slightly up: yaw -90, pitch up (negative).
        assertEquals(-90, yaw, 1e-3);
        assertTrue(pitch < 0, "pitch " + pitch);
        Part bone = glass.parts().get("shard");
        assertEquals(yaw * Mth.DEG_TO_RAD, bone.yRot(), 1e-4);
        assertEquals(-pitch * Mth.DEG_TO_RAD, bone.xRot(), 1e-4);
        // The models drawn are the funnel's (body and glow) and the shard's (body and glow) only.
        assertEquals(4, frame.world().submissions().stream().filter(ModelSubmission.class::isInstance).count());
    }

    /** The client makes the Sovereign's sand dust (flames too in phase two), the funnel's sand columns and the shard's flame trail. */
    @Test
    void particlesAreMade() {
        DuneSovereignEntity boss = site.still(DuneSovereign.DUNE_SOVEREIGN.get(), 0.5, 1, 14.5);
        site.tick(10);
        assertTrue(particles(ParticleTypes.FALLING_DUST) > 0, "no dust");
        assertEquals(0, particles(ParticleTypes.FLAME));
        boss.discard();
        site.tick(25);

        site.spawn(DuneSovereign.GLASS_SHARD.get(), -4.5, 4, 10.5).setDeltaMovement(0.2, 0, 0);
        site.tick(3);
        assertTrue(particles(ParticleTypes.FLAME) > 0, "no trail");
        site.spawn(DuneSovereign.SANDSTORM_FUNNEL.get(), 4.5, 1, 10.5);
        long dust = particles(ParticleTypes.FALLING_DUST);
        site.tick(2);
        assertTrue(particles(ParticleTypes.FALLING_DUST) > dust, "no sand columns");
    }

    private static List<ModelSubmission> sovereign(GameRenderer.Frame frame) {
        return drawn(frame, "dune_sovereign");
    }

    /** The bar's sprites as the Sovereign's bar draws them: frame, fill, then its pylon row. */
    private static List<String> bar(String fill, int broken) {
        List<String> sprites = new ArrayList<>(List.of("dune_sovereign_background", "dune_sovereign_" + fill));
        sprites.addAll(Collections.nCopies(broken, "dune_sovereign_obelisk_broken"));
        sprites.addAll(Collections.nCopies(4 - broken, "dune_sovereign_obelisk"));
        return sprites;
    }
}
