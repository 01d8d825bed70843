/*
 * The client job, through the mod's own code: a Pale Hunger hatched from its egg draws in the
 * client's frame with its model, texture, tickets, turned neck and head and glow, shedding white
 * ash, and its own bar draws in place of the plain one and follows its health; in phase two it
 * wears its starved texture. Sent off to stalk it is hidden (no bones drawn, no glow, smoke
 * instead of ash) until the viewer holds a light near it; dying, its glow goes out.
 */
package dev.talvilor.palehunger.client;

import static dev.talvilor.View.bars;
import static dev.talvilor.View.drawn;
import static dev.talvilor.View.frame;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.progressWidth;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.palehunger.PaleHunger;
import dev.talvilor.palehunger.PaleHungerEntity;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PaleHungerClientTest {

    /** A client joined on stone 41 wide, from 20 behind the viewer to 30 ahead; bosses leave the creative viewer be. */
    private final Site site = new Site().fill(-20, 0, -20, 20, 0, 30, Blocks.STONE);
    private final View view = new View(site, true);
    private final ServerLevel level = site.level;
    private final ServerPlayer viewer = view.player;

    @AfterEach
    void leave() {
        view.leave();
    }

    @Test
    void hungerDrawsWithItsOwnBarAndHidesWhenStalking() {
        // The Hunger stands and looks on at the creative viewer.
        PaleHungerEntity hunger = site.hatch(viewer, PaleHunger.PALE_HUNGER_SPAWN_EGG.get(), PaleHungerEntity.class, 0, 0, 12);
        // Held still without its AI, its head turned 30 degrees off its body; its ash comes anyway.
        hunger.setNoAi(true);
        hunger.yBodyRot = 0;
        hunger.setYHeadRot(30);
        for (int i = 0; i < 40 && (i < 8 || particles(ParticleTypes.WHITE_ASH) == 0); i++) site.tick(1);
        GameRenderer.Frame frame = frame();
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
        assertEquals(List.of("pale_hunger_background", "pale_hunger_progress"), sprites(frame.gui()));
        assertTrue(particles(ParticleTypes.WHITE_ASH) > 0, "no ash");
        assertEquals(0, particles(ParticleTypes.CAMPFIRE_COSY_SMOKE));

        // A quarter of its health off: with its AI back on, the bar shows three quarters, 136 of
        // its 182 pixels.
        hunger.hurtServer(level, level.damageSources().generic(), 150);
        hunger.setNoAi(false);
        site.tick(1);
        BossEvent shown = bars().getFirst();
        assertEquals(0.75F, shown.getProgress());
        assertEquals(136, progressWidth(frame().gui()));

        // A survival player clicks a respawn anchor by it: it leaps away and stalks them, hidden.
        // Facing the Hunger, so it keeps to the stalk rather than springing its ambush.
        ServerPlayer prey = Site.hardy(site.player("prey", 0, 20, 180, 0));
        prey.setYHeadRot(180);
        site.fill(0, 1, 17, 0, 1, 17, Blocks.RESPAWN_ANCHOR).useOn(prey, 0, 1, 17);
        site.until(90, () -> hunger.getAction() == PaleHungerEntity.Action.STALK);
        // Once the smoke sent with the stalk's start has gone (particles last 20 ticks).
        site.tick(21);
        assertEquals(PaleHungerEntity.Action.STALK, hunger.getAction());
        body = hunger(frame()).getFirst();
        assertTrue(((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(PaleHungerRenderer.HIDDEN, false));
        assertTrue(body.parts().get("root").skipDraw());
        assertEquals(1, hunger(frame()).size(), "a hidden stalker glows");
        assertTrue(particles(ParticleTypes.CAMPFIRE_COSY_SMOKE) > 0, "no smoke");
        assertEquals(0, particles(ParticleTypes.WHITE_ASH));

        // Glowstone in the viewer's hand, within ten blocks of it, shows it to the viewer alone.
        viewer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE));
        viewer.teleportTo(hunger.getX(), site.origin.getY() + 1, hunger.getZ() - 8);
        site.tick(1);
        assertFalse(hunger(frame()).getFirst().parts().get("root").skipDraw());

        // Phase two's starved texture; dying, the glow goes out at 60 ticks.
        hunger.damageCooldownTime = 0;
        hunger.hurtServer(level, level.damageSources().playerAttack(viewer), 1000);
        site.until(70, () -> hunger.getPhase() >= 2);
        site.tick(1);
        drawn = hunger(frame());
        assertEquals(TalviLor.id("textures/entity/pale_hunger_starved.png"), drawn.getFirst().renderType().texture());
        assertEquals(2, drawn.size());
        site.until(30, () -> hunger.getAction() != PaleHungerEntity.Action.PHASE_SHIFT);
        hunger.hurtServer(level, level.damageSources().playerAttack(viewer), 1000);
        site.tick(60);
        assertEquals(1, hunger(frame()).size());
    }

    /** The Pale Hunger model's submissions: the body, then its glow. */
    private static List<ModelSubmission> hunger(GameRenderer.Frame frame) {
        return drawn(frame, "pale_hunger");
    }
}
