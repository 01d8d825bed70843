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

import static dev.talvilor.View.drawn;
import static dev.talvilor.View.frame;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.progressWidth;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.sporewarden.MycelialCrozierItem;
import dev.talvilor.sporewarden.RootSnare;
import dev.talvilor.sporewarden.SporeOrb;
import dev.talvilor.sporewarden.SporeShroom;
import dev.talvilor.sporewarden.SporeWarden;
import dev.talvilor.sporewarden.SporeWardenEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SporeWardenClientTest {

    /** A client joined on stone 3 deep, 21 wide, from 4 behind the viewer to 24 ahead. */
    private final Site site = new Site().fill(-10, -2, -4, 10, 0, 24, Blocks.STONE);
    private final View view = new View(site, false);
    private final ServerLevel level = site.level;
    private final ServerPlayer player = view.player;

    @AfterEach
    void leave() {
        view.leave();
    }

    /** The viewer, creative so the warden leaves them be, hatches a warden 12 blocks ahead. */
    private SporeWardenEntity hatch() {
        player.setGameMode(GameType.CREATIVE);
        return site.hatch(player, SporeWarden.SPORE_WARDEN_SPAWN_EGG.get(), SporeWardenEntity.class, 0, 0, 12);
    }

    @Test
    void wardenDrawsWithItsBonesGlowAndOwnBar() {
        SporeWardenEntity warden = hatch();
        // Still, it looks 30 degrees to its left.
        warden.setNoAi(true);
        warden.setYHeadRot(warden.yBodyRot + 30);
        site.tick(3);
        GameRenderer.Frame frame = frame();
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
        assertEquals(List.of("spore_warden_background", "spore_warden_progress"), sprites(frame.gui()));
        for (int i = 0; i < 40 && particles(ParticleTypes.SPORE_BLOSSOM_AIR) == 0; i++) site.tick(1);
        assertTrue(particles(ParticleTypes.SPORE_BLOSSOM_AIR) > 0, "no spores off its cap");

        // An end crystal set down raises its shield: the animation owns the bones.
        Vec3 by = site.at(4.5, 1, 8.5);
        level.addFreshEntity(new EndCrystal(level, by.x, by.y, by.z));
        site.tick(1);
        body = drawn(frame(), "spore_warden").getFirst();
        assertEquals(SporeWardenEntity.Action.CAP_SHIELD.ordinal(),
                ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(SporeWardenRenderer.ACTION, -1));
        assertEquals(0, body.parts().get("chest").yRot());
    }

    @Test
    void bloomsInPhaseTwoThenDiesAndGoes() {
        SporeWardenEntity warden = hatch();
        site.tick(2);
        int idle = drawn(frame(), "spore_warden").getFirst().overlayCoords();
        // Held at half health, the bar shows half; its fill is cropped to half its width.
        warden.hurtServer(level, level.damageSources().playerAttack(player), 2000);
        site.tick(1);
        BossEvent shown = Minecraft.getInstance().gui.getBossOverlay().events().values().iterator().next();
        assertEquals(0.5F, shown.getProgress());
        assertEquals(91, progressWidth(frame().gui()));
        for (int i = 0; i < 60 && warden.getPhase() < 2; i++) site.tick(1);
        site.tick(1);
        ModelSubmission body = drawn(frame(), "spore_warden").getFirst();
        assertEquals(TalviLor.id("textures/entity/spore_warden_blooming.png"), body.renderType().texture());
        assertEquals(2, ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(SporeWardenRenderer.PHASE, 0));

        for (int i = 0; i < 40 && warden.getAction() == SporeWardenEntity.Action.PHASE_SHIFT; i++) site.tick(1);
        warden.hurtServer(level, level.damageSources().playerAttack(player), 2000);
        site.tick(1);
        List<ModelSubmission> drawn = drawn(frame(), "spore_warden");
        assertEquals(idle, drawn.getFirst().overlayCoords(), "no hurt flash while dying");
        assertEquals(2, drawn.size());
        site.tick(55);
        drawn = drawn(frame(), "spore_warden");
        assertEquals(1, drawn.size(), "the glow is out");
        site.tick(30);
        assertNull(view.client.copyOf(warden));
        assertTrue(Minecraft.getInstance().gui.getBossOverlay().events().isEmpty());
    }

    /**
     * A player charging the crozier gathers spores; the surge's snare on a husk draws with its
     * glow and can be picked; a thrown orb draws, and the cloud it leaves on the husk shows; a
     * shroom draws with its glow and flashes when hurt.
     */
    @Test
    void propsDrawAndShowTheirParticles() {
        Husk husk = site.still(EntityTypes.HUSK, 0.5, 1, 5.5);
        SporeShroom shroom = site.spawn(SporeWarden.SPORE_SHROOM.get(), 3.5, 1, 8.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SporeWarden.MYCELIAL_CROZIER.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        site.tick(4);
        assertTrue(particles(ParticleTypes.SPORE_BLOSSOM_AIR) >= 2, "no spores gather");
        site.tick(16);
        player.releaseUsingItem();
        site.tick(1);
        RootSnare snare = level.getEntitiesOfClass(RootSnare.class, husk.getBoundingBox()).getFirst();
        assertTrue(view.client.copyOf(snare).isPickable(), "a player cannot pick the snare to break it");
        GameRenderer.Frame frame = frame();
        assertEquals("eyes", drawn(frame, "root_snare").get(1).renderType().name());
        List<ModelSubmission> mushroom = drawn(frame, "spore_shroom");
        assertEquals("eyes", mushroom.get(1).renderType().name());
        int calm = mushroom.getFirst().overlayCoords();

        SporeOrb orb = MycelialCrozierItem.sporeVolley(level, player, player.getMainHandItem());
        shroom.hurtServer(level, level.damageSources().playerAttack(player), 1);
        site.tick(1);
        frame = frame();
        assertEquals("eyes", drawn(frame, "spore_orb").get(1).renderType().name());
        assertTrue(calm != drawn(frame, "spore_shroom").getFirst().overlayCoords(), "no hurt flash");
        for (int i = 0; i < 20 && !orb.isRemoved(); i++) site.tick(1);
        site.tick(2);
        List<QuadParticleRenderState.Quad> cloud = frame().particles().quads().stream()
                .filter(q -> q.sprite().name().getPath().equals("entity_effect")).toList();
        assertFalse(cloud.isEmpty());
        assertTrue(cloud.stream().allMatch(q -> q.alpha() == 1), "the cloud's particles are clear");
    }
}
