/*
 * The Fathom Kraken's client job, through the mod's own code with a client joined to a player on
 * the server: a kraken hatched from its egg in a pool draws in the frame with its model, tickets,
 * posed arms and fins, pitch and glow, and its own bar with its row of limbs draws in place of the
 * plain one; both follow it as an arm is cut, into phase two and through its death. Its strike
 * tentacle draws with its own model, the rite and its other helpers not at all; its ink, air
 * pockets and phase-two glimmer are made by the mod's providers.
 */
package dev.talvilor.kraken.client;

import static dev.talvilor.View.drawn;
import static dev.talvilor.View.frame;
import static dev.talvilor.View.models;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.kraken.AirPocket;
import dev.talvilor.kraken.InkCloud;
import dev.talvilor.kraken.Kraken;
import dev.talvilor.kraken.KrakenEntity;
import dev.talvilor.kraken.KrakenRite;
import dev.talvilor.kraken.KrakenTentacle;
import dev.talvilor.kraken.WaterBolt;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class KrakenClientTest {

    @Test
    void krakenDrawsWithItsOwnBar() {
        // A stone shore to stand on, and a pool 13 deep in the stone in front of it (+z).
        Site site = new Site().fill(-10, -15, -4, 10, 0, 24, Blocks.STONE)
                .fill(-8, -13, 3, 8, -1, 22, Blocks.WATER).fill(-8, 0, 3, 8, 0, 22, Blocks.AIR);
        ServerLevel level = site.level;
        BlockPos o = site.origin;
        // Bosses leave creative players be, so the kraken idles in its pool.
        View view = new View(site, true);
        ServerPlayer player = view.player;
        KrakenEntity kraken = site.hatch(player, Kraken.KRAKEN_SPAWN_EGG.get(), KrakenEntity.class, 0, -14, 12);
        kraken.setNoAi(true);
        // Its kin in a row over the pool: the tentacle at the surface, the rest in the water.
        List<Entity> kin = List.of(new KrakenTentacle(Kraken.TENTACLE.get(), level),
                new KrakenRite(Kraken.RITE.get(), level), new InkCloud(Kraken.INK_CLOUD.get(), level),
                new AirPocket(Kraken.AIR_POCKET.get(), level), new WaterBolt(Kraken.WATER_BOLT.get(), level));
        for (int i = 0; i < kin.size(); i++) {
            kin.get(i).setPos(Vec3.atCenterOf(o.offset(3 * i - 6, i == 0 ? 0 : -6, 9)));
            level.addFreshEntity(kin.get(i));
        }
        DamageSource blow = level.damageSources().playerAttack(player);
        try {
            site.tick(3);
            GameRenderer.Frame frame = frame();
            List<ModelSubmission> drawn = kraken(frame);
            ModelSubmission body = drawn.getFirst();
            assertEquals(TalviLor.id("textures/entity/fathom_kraken.png"), body.renderType().texture());
            LivingEntityRenderState state = (LivingEntityRenderState) body.state();
            assertEquals(List.of(1, 0, -1, 1f, 7f), List.of(state.getOrDefaultGeckolibData(KrakenRenderer.PHASE, 0),
                    state.getOrDefaultGeckolibData(KrakenRenderer.SEVERED, 9),
                    state.getOrDefaultGeckolibData(KrakenRenderer.GRAB_LIMB, 9),
                    state.getOrDefaultGeckolibData(KrakenRenderer.REACH, 9f),
                    state.getOrDefaultGeckolibData(KrakenRenderer.WAVE, 9f)));
            // Idle, the arms wave from their second segment on and the fins flutter in mirror.
            assertEquals(0f, body.parts().get("arm_0_1").xRot());
            assertTrue(body.parts().get("arm_0_2").xRot() != 0f);
            assertEquals(body.parts().get("fin_L").zRot(), -body.parts().get("fin_R").zRot());
            assertEquals("eyes", drawn.get(1).renderType().name());
            assertEquals(List.of("fathom_kraken_background", "fathom_kraken_progress", "fathom_kraken_limb",
                    "fathom_kraken_limb", "fathom_kraken_limb"), sprites(frame.gui()));
            // Beside its body and glow only the tentacle is drawn; the ink puffs, the pocket bubbles.
            assertEquals(1, models(frame, "kraken_tentacle").size());
            assertEquals(3, frame.world().submissions().stream().filter(ModelSubmission.class::isInstance).count());
            assertTrue(particles("Ink") > 0 && particles("AirBubble") > 0);

            // The body pitches about its pivot, 1.375 up.
            kin.forEach(Entity::discard);
            kraken.setXRot(30);
            site.tick(2);
            Matrix4f pitched = new Matrix4f(body.pose()).translate(0, 1.375f, 0)
                    .rotateX((float) Math.toRadians(-30)).translate(0, -1.375f, 0);
            assertTrue(pitched.equals(kraken(frame()).getFirst().pose(), 1e-4f));

            // A cut arm shows as a stump, its first limb icon as cut, and the red hurt tint.
            kraken.setNoAi(false);
            kraken.getParts()[0].hurtServer(level, blow, 40);
            site.tick(1);
            body = kraken(frame()).getFirst();
            assertEquals(0.55f, body.parts().get("arm_0_1").zScale(), 1e-6f);
            assertTrue(body.parts().get("arm_0_2").skipDraw());
            assertEquals(1, body.overlayCoords() >> 16);
            assertEquals("fathom_kraken_cut", sprites(frame().gui()).get(2));

            // Held at half health, it roars into phase two: the enraged texture, the glow over a
            // half bar, four limbs to cut now, the bar purple, glimmer about it.
            kraken.setInvulnerableTime(0);
            kraken.hurtServer(level, blow, 1000);
            site.tick(32);
            assertEquals(2, kraken.getPhase());
            body = kraken(frame()).getFirst();
            assertEquals(TalviLor.id("textures/entity/fathom_kraken_enraged.png"), body.renderType().texture());
            assertEquals(List.of("fathom_kraken_background", "fathom_kraken_progress", "fathom_kraken_glow",
                    "fathom_kraken_limb", "fathom_kraken_limb", "fathom_kraken_limb", "fathom_kraken_limb"),
                    sprites(frame().gui()));
            BossEvent shown = Minecraft.getInstance().gui.getBossOverlay().events().values().iterator().next();
            assertEquals(0.5f, shown.getProgress());
            assertEquals(BossEvent.BossBarColor.PURPLE, shown.getColor());
            assertTrue(particles("Glimmer") > 0);

            // Killed once its roar is over: no hurt tint, an empty bar, the glow gone at 90 ticks,
            // and at 140 it is gone.
            site.tick(30);
            kraken.setInvulnerableTime(0);
            assertTrue(kraken.hurtServer(level, blow, 1000));
            site.tick(1);
            assertEquals(0, kraken(frame()).getFirst().overlayCoords() >> 16);
            assertEquals(0f, shown.getProgress());
            assertEquals(2, kraken(frame()).size());
            site.tick(90);
            assertEquals(1, kraken(frame()).size());
            site.tick(50);
            assertTrue(models(frame(), "fathom_kraken").isEmpty());
        } finally {
            view.leave();
        }
    }

    /** The kraken's submissions: the body, then its glow. */
    private static List<ModelSubmission> kraken(GameRenderer.Frame frame) {
        return drawn(frame, "fathom_kraken");
    }
}
