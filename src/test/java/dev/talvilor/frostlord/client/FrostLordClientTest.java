/*
 * The client job, through the mod's own code: a Frost Lord hatched from his egg on the server
 * draws in the client's frame with his model, texture, tickets, bones and glow, his snow falls
 * about him, and his own boss bar draws in place of the plain one, following his health; in
 * phase two he wears his awakened texture and his orbit; dying, his glow goes out. The Heart of
 * Winter's spikes and tombs and a falling icicle draw with their own models and glow, without a
 * shadow.
 */
package dev.talvilor.frostlord.client;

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
import dev.talvilor.frostlord.FrostLord;
import dev.talvilor.frostlord.FrostLordEntity;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FrostLordClientTest {

    /** A client joined on stone 3 deep, 21 wide, from 4 behind the viewer to 24 ahead. */
    private final Site site = new Site().fill(-10, -2, -4, 10, 0, 24, Blocks.STONE);
    private final View view = new View(site, false);
    private final ServerLevel level = site.level;
    private final ServerPlayer player = view.player;

    @AfterEach
    void leave() {
        view.leave();
    }

    @Test
    void lordDrawsWithItsOwnBar() {
        // Bosses leave creative players be, so he stands and looks on.
        player.setGameMode(GameType.CREATIVE);
        FrostLordEntity lord = site.hatch(player, FrostLord.FROST_LORD_SPAWN_EGG.get(), FrostLordEntity.class, 0, 0, 12);
        // A pen of barriers keeps him from strolling out of view.
        site.fill(-3, 1, 9, 3, 2, 15, Blocks.BARRIER).fill(-2, 1, 10, 2, 2, 14, Blocks.AIR);
        site.tick(3);
        GameRenderer.Frame frame = frame();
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
        for (int i = 0; i < 100 && particles(ParticleTypes.SNOWFLAKE) == 0; i++) site.tick(1);
        assertTrue(particles(ParticleTypes.SNOWFLAKE) > 0, "no snow falls about him");

        // Held at half health, the fill is half as wide; struck, he shows the hurt tint.
        lord.hurtServer(level, level.damageSources().playerAttack(player), 2000);
        site.tick(1);
        frame = frame();
        assertEquals(List.of("frost_lord_background 192", "frost_lord_progress 91"), bar(frame.gui()));
        assertEquals(1, drawn(frame, "frost_lord").getFirst().overlayCoords() >> 16);

        // The shift takes him into phase two: the awakened texture, the orbit shown.
        for (int i = 0; i < 80 && lord.getPhase() < 2; i++) site.tick(1);
        site.tick(1);
        body = drawn(frame(), "frost_lord").getFirst();
        assertEquals(TalviLor.id("textures/entity/frost_lord_awakened.png"), body.renderType().texture());
        assertFalse(body.parts().get("orbit").skipDraw());

        // Dying, he is drawn without the hurt tint; from 80 ticks his glow is gone.
        while (lord.getAction() == FrostLordEntity.Action.PHASE_SHIFT) site.tick(1);
        lord.damageCooldownTime = 0;
        lord.hurtServer(level, level.damageSources().playerAttack(player), 2000);
        site.tick(1);
        drawn = drawn(frame(), "frost_lord");
        assertEquals(0, drawn.getFirst().overlayCoords() >> 16);
        assertEquals(2, drawn.size());
        for (int i = 0; i < 80; i++) site.tick(1);
        assertEquals(1, drawn(frame(), "frost_lord").size());
    }

    /**
     * A quick release of the Heart of Winter raises spikes, a held one seals a husk in a tomb, and
     * an icicle set overhead falls: each draws with its own model and glow, without a shadow.
     */
    @Test
    void iceDrawsWithItsOwnModels() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrostLord.HEART_OF_WINTER.get()));
        site.still(EntityTypes.HUSK, 3.5, 1, 0.5);
        site.spawn(FrostLord.ICICLE.get(), 0.5, 11, 8.5);
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        site.tick(1);
        player.releaseUsingItem();
        // Spikes raised in one tick reach the client in the next.
        for (int i = 0; i < 2; i++) site.tick(1);
        ice(frame(), "frost_spike");
        ice(frame(), "frost_icicle");
        // Once the line's cooldown is over, a held cast seals the husk.
        for (int i = 0; i < 50; i++) site.tick(1);
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        for (int i = 0; i < 20; i++) site.tick(1);
        player.releaseUsingItem();
        site.tick(1);
        ice(frame(), "frost_tomb");
    }

    /** An ice entity's model draws, with a glow and without a shadow. */
    private static void ice(GameRenderer.Frame frame, String model) {
        List<ModelSubmission> drawn = drawn(frame, model);
        assertEquals(0.0F, ((EntityRenderState) drawn.getFirst().state()).shadowRadius, model);
        assertTrue(drawn.stream().anyMatch(s -> s.renderType().name().equals("eyes")), model + " has no glow");
    }

    /** The sprites of the boss bars drawn, each with its width. */
    private static List<String> bar(GuiGraphicsExtractor gui) {
        List<String> names = sprites(gui);
        List<GuiGraphicsExtractor.Sprite> drawn = gui.drawn().stream().filter(GuiGraphicsExtractor.Sprite.class::isInstance)
                .map(GuiGraphicsExtractor.Sprite.class::cast).toList();
        return IntStream.range(0, names.size()).mapToObj(i -> names.get(i) + " " + drawn.get(i).width()).toList();
    }
}
