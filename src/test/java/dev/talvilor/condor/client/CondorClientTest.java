/*
 * The Carrion Condor's client job, through the mod's own code with a client joined to a player on
 * the server: the condor draws in the frame with its model, tickets, tilt and glow, and its own
 * bar with its feather row draws in place of the plain one, both following it into phase two and
 * death; the fledgling, the bone and the rite draw as their renderers say; and the rite's shadows,
 * the feathers of a hit and the daze of a stunned condor are made by the mod's providers.
 */
package dev.talvilor.condor.client;

import static dev.talvilor.View.frame;
import static dev.talvilor.View.models;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.progressWidth;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.condor.Condor;
import dev.talvilor.condor.CondorEntity;
import dev.talvilor.condor.DroppedBone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ItemSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CondorClientTest {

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
    void condorDrawsWithItsOwnBar() {
        CondorEntity condor = site.still(Condor.CONDOR.get(), 0.5, 5, 12.5);
        site.tick(3);
        ModelSubmission body = condor(frame()).getFirst();
        LivingEntityRenderState state = (LivingEntityRenderState) body.state();
        assertEquals(TalviLor.id("textures/entity/carrion_condor.png"), body.renderType().texture());
        assertEquals(List.of(1, true, 0f), List.of(state.getOrDefaultGeckolibData(CondorRenderer.PHASE, 0),
                state.getOrDefaultGeckolibData(CondorRenderer.FLYING, false),
                state.getOrDefaultGeckolibData(CondorRenderer.BANK, 9f)));
        assertEquals("eyes", condor(frame()).get(1).renderType().name());
        assertEquals(bar("background", "progress", 0, 6), sprites(frame().gui()));
        assertEquals(182, progressWidth(frame().gui()));

        // Nose down 30 degrees in flight: the model pitches about its body centre, 0.85 up.
        Matrix4f flat = body.pose();
        condor.setXRot(30);
        site.tick(2);
        Matrix4f pitched = new Matrix4f(flat).translate(0, 0.85f, 0).rotateX((float) Math.toRadians(-30))
                .translate(0, -0.85f, 0);
        assertTrue(pitched.equals(condor(frame()).getFirst().pose(), 1e-4f));

        // A wing hit plucks a feather from the row and tints the body.
        DamageSource blow = level.damageSources().playerAttack(player);
        condor.getParts()[1].hurtServer(level, blow, 10);
        site.tick(1);
        assertEquals(bar("background", "progress", 1, 6), sprites(frame().gui()));
        assertEquals(1, condor(frame()).getFirst().overlayCoords() >> 16);

        // Held at half health, it screeches into phase two: the enraged texture, the ragged frame
        // over a half bar, seven feathers to pluck now.
        condor.hurtServer(level, blow, 1000);
        condor.setNoAi(false);
        site.tick(24);
        assertEquals(2, condor.getPhase());
        body = condor(frame()).getFirst();
        assertEquals(TalviLor.id("textures/entity/carrion_condor_enraged.png"), body.renderType().texture());
        assertEquals("carrion_condor_ragged", sprites(frame().gui()).get(2));
        assertEquals(91, progressWidth(frame().gui()));

        // Killed once its screech is over, it no longer counts as flying, shows no hurt tint, and
        // its glow goes at 70 ticks.
        site.tick(21);
        condor.setInvulnerableTime(0);
        assertTrue(condor.hurtServer(level, blow, 1000));
        site.tick(1);
        body = condor(frame()).getFirst();
        assertFalse(((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(CondorRenderer.FLYING, true));
        assertEquals(0, body.overlayCoords() >> 16);
        assertEquals(2, condor(frame()).size());
        site.tick(70);
        assertEquals(1, condor(frame()).size());
    }

    /** A fledgling draws as the condor's model at 0.38 scale, a dropped bone as a big bone, a rite not at all. */
    @Test
    void kinDrawAsTheirRenderersSay() {
        CondorEntity condor = site.still(Condor.CONDOR.get(), -4.5, 3, 14.5);
        site.still(Condor.FLEDGLING.get(), 2.5, 3, 8.5);
        site.spawn(Condor.RITE.get(), 0.5, 1, 6.5);
        site.tick(2);
        DroppedBone bone = new DroppedBone(level, condor);
        bone.setPos(site.at(-1.5, 7, 8.5));
        level.addFreshEntity(bone);
        site.tick(1);
        GameRenderer.Frame frame = frame();
        List<ModelSubmission> models = model(frame);
        // The condor (body and glow), then the fledgling at 0.38 of its size; nothing for the rite.
        assertEquals(3, models.size());
        float condorScale = models.get(0).pose().getScale(new Vector3f()).y;
        assertEquals(0.38f, models.get(2).pose().getScale(new Vector3f()).y / condorScale, 1e-4f);
        List<ItemSubmission> items = frame.world().submissions().stream()
                .filter(ItemSubmission.class::isInstance).map(ItemSubmission.class::cast).toList();
        assertEquals(1, items.size());
        assertEquals(Items.BONE, items.getFirst().stack().getItem());
        assertEquals(3.0f, items.getFirst().pose().getScale(new Vector3f()).y, 1e-4f);
    }

    /** The rite's circling shadow, a hit's feathers and a crashed condor's daze are the mod's particles. */
    @Test
    void particlesAreMade() {
        site.spawn(Condor.RITE.get(), 0.5, 1, 6.5);
        // The shadow circles from the rite's 32nd tick.
        site.tick(31);
        assertEquals(0, particles("Shadow"));
        site.tick(1);
        assertTrue(particles("Shadow") > 0);

        CondorEntity condor = site.spawn(Condor.CONDOR.get(), 0.5, 5, 12.5);
        site.tick(1);
        long feathers = particles("Feather");
        // Six wing hits, both wings at a time, eight ticks apart: it crashes onto the floor, stunned.
        DamageSource blow = level.damageSources().playerAttack(player);
        for (int i = 0; i < 3; i++) {
            condor.getParts()[1].hurtServer(level, blow, 10);
            condor.getParts()[3].hurtServer(level, blow, 10);
            site.tick(9);
        }
        assertTrue(particles("Feather") > feathers);
        for (int t = 0; t < 60 && condor.getAction() != CondorEntity.Action.STUNNED; t++) site.tick(1);
        assertEquals(CondorEntity.Action.STUNNED, condor.getAction());
        site.tick(5);
        assertTrue(particles("Daze") > 0);
    }

    /** The submissions of the condor's model (the condors' and the fledglings'), in order. */
    private static List<ModelSubmission> model(GameRenderer.Frame frame) {
        return models(frame, "carrion_condor");
    }

    /** The condors' submissions: those whose state carries the condor renderer's phase. */
    private static List<ModelSubmission> condor(GameRenderer.Frame frame) {
        return model(frame).stream().filter(m -> ((LivingEntityRenderState) m.state())
                .getOrDefaultGeckolibData(CondorRenderer.PHASE, 0) > 0).toList();
    }

    /** The bar's sprites as the condor's bar draws them: frame, fill, then its feather row. */
    private static List<String> bar(String frame, String fill, int plucked, int feathers) {
        List<String> sprites = new ArrayList<>(List.of("carrion_condor_" + frame, "carrion_condor_" + fill));
        sprites.addAll(Collections.nCopies(plucked, "carrion_condor_plucked"));
        sprites.addAll(Collections.nCopies(feathers - plucked, "carrion_condor_feather"));
        return sprites;
    }

}
