/*
 * The Hollow Twin's client job, through the mod's own code with a client joined to a player on the
 * server: she draws in the frame as the viewer's own mirror image (the player model in the
 * viewer's skin, her sword in hand, her pale wash), and her own bar with the viewer's faces, name
 * and her totem draws in place of the plain one; both follow her through the totem's kneel into
 * phase two (cracks, glowing eyes, the cracked bar with her apples) and through her death, after
 * which nothing of her is drawn; on the move in phase two she leaves afterimages, and her shattering
 * makes the mod's shard particles. Her echoes draw translucent, a friendly one in its owner's skin.
 */
package dev.talvilor.hollowtwin.client;

import static dev.talvilor.View.frame;
import static dev.talvilor.View.particles;
import static dev.talvilor.View.progressWidth;
import static dev.talvilor.View.sprites;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;
import dev.talvilor.View;
import dev.talvilor.hollowtwin.HollowTwin;
import dev.talvilor.hollowtwin.HollowTwinEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ItemSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HollowTwinClientTest {

    private final Site site = new Site().fill(-20, 0, -4, 20, 0, 32, Blocks.STONE);
    /** A creative viewer (whom she leaves be) on a stone floor, looking along +z. */
    private final View view = new View(site, true);
    private final ServerLevel level = site.level;
    private final ServerPlayer player = view.player;

    /** Everything near goes with the viewer, the echoes she called too. */
    @AfterEach
    void leave() {
        view.leave();
    }

    @Test
    void twinDrawsAsTheViewersImageWithHerOwnBar() {
        HollowTwinEntity twin = site.spawn(HollowTwin.HOLLOW_TWIN.get(), 0.5, 1, 10.5, 180);
        site.tick(3);
        GameRenderer.Frame frame = frame();
        List<ModelSubmission> drawn = twin(frame);
        assertEquals(1, drawn.size());
        ModelSubmission body = drawn.getFirst();
        assertEquals(skin(), body.renderType().texture());
        assertEquals(0xFFF0F4FF, body.tintColor());
        assertEquals(List.of(Items.DIAMOND_SWORD), of(frame.world().submissions(), ItemSubmission.class).stream()
                .map(i -> i.stack().getItem()).toList());
        assertEquals(List.of("hollow_twin_background", "hollow_twin_progress"), sprites(frame.gui()));
        assertEquals(182, progressWidth(frame.gui()));
        assertEquals(List.of(skin(), skin()), of(frame.gui().drawn(), GuiGraphicsExtractor.Texture.class).stream()
                .map(GuiGraphicsExtractor.Texture::texture).toList());
        TranslatableContents title = (TranslatableContents) of(frame.gui().drawn(), GuiGraphicsExtractor.Text.class)
                .getFirst().text().getContents();
        assertEquals("boss.forsaken_bosses.hollow_twin.title", title.getKey());
        assertEquals("viewer", ((Component) title.getArgs()[0]).getString());
        assertEquals(List.of(Items.TOTEM_OF_UNDYING), icons(frame));

        // Hurt, the bar's fill shrinks with her health.
        DamageSource blow = level.damageSources().playerAttack(player);
        twin.hurtServer(level, blow, 100);
        site.tick(1);
        assertEquals(Math.round(twin.getHealth() / twin.getMaxHealth() * 182), progressWidth(frame().gui()));

        // A killing blow in phase one pops her totem: she kneels, sinking 0.32, legs folded.
        float standing = body.pose().getTranslation(new Vector3f()).y;
        twin.setInvulnerableTime(0);
        twin.hurtServer(level, blow, 1000);
        site.tick(10);
        body = twin(frame()).getFirst();
        assertEquals(standing - 0.32f, body.pose().getTranslation(new Vector3f()).y, 1e-3f);
        assertEquals(1.0f, body.parts().get("right_leg").xRot(), 1e-3f);
        long shards = particles("MirrorShard");

        // In phase two: a violet wash, the cracks over her, glowing eyes, the cracked bar with her
        // three golden apples; and the shards of her awakening.
        site.tick(21);
        assertTrue(particles("MirrorShard") > shards);
        site.tick(30);
        frame = frame();
        drawn = twin(frame);
        assertEquals(3, drawn.size());
        assertEquals(0xFFD4C4F4, drawn.get(0).tintColor());
        assertEquals(List.of(1, "entity_translucent", TalviLor.id("textures/entity/hollow_twin_cracks.png")),
                List.of(drawn.get(1).order(), drawn.get(1).renderType().name(), drawn.get(1).renderType().texture()));
        assertEquals(List.of(2, "eyes"), List.of(drawn.get(2).order(), drawn.get(2).renderType().name()));
        assertEquals(List.of("hollow_twin_background", "hollow_twin_progress_cracked", "hollow_twin_cracks"), sprites(frame.gui()));
        assertEquals(List.of(Items.GOLDEN_APPLE, Items.GOLDEN_APPLE, Items.GOLDEN_APPLE), icons(frame));

        // On the move in phase two she leaves fading violet afterimages behind her.
        for (int t = 0; t < 8; t++) {
            twin.snapTo(twin.getX() + 0.5, twin.getY(), twin.getZ(), 0, 0);
            site.tick(1);
        }
        drawn = twin(frame());
        assertTrue(drawn.size() > 3, "drawn " + drawn.size());
        int ghost = drawn.getFirst().tintColor();
        assertTrue(ghost >>> 24 < 0x80 && (ghost & 0xFFFFFF) == 0xB89CFF, Integer.toHexString(ghost));

        // Killed, she kneels and trembles until she shatters at 40 ticks; then nothing of her is drawn.
        twin.setInvulnerableTime(0);
        twin.hurtServer(level, blow, 1000);
        site.tick(39);
        assertEquals(3, twin(frame()).size());
        site.tick(1);
        assertTrue(twin(frame()).isEmpty());
        site.tick(8);
        assertTrue(sprites(frame().gui()).isEmpty());
    }

    /** Her echoes draw translucent with the cracks (no eyes); the viewer's own echo wears the viewer's skin. */
    @Test
    void echoesDrawTranslucent() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HollowTwin.HOLLOW_MIRROR.get()));
        site.use(player);
        // The echo stands at the viewer's side; the viewer steps back to see it.
        site.teleport(player, 0.5, 1, -3.5);
        site.spawn(HollowTwin.MIRROR_ECHO.get(), 4.5, 1, 10.5, 180);
        site.tick(2);
        GameRenderer.Frame frame = frame();
        List<ModelSubmission> friendly = figures(frame, true, true);
        List<ModelSubmission> hostile = figures(frame, true, false);
        assertEquals(List.of(0xA0D0FFD8, 0xA0C0D0FF), List.of(friendly.getFirst().tintColor(), hostile.getFirst().tintColor()));
        assertEquals(skin(), friendly.getFirst().renderType().texture());
        assertEquals(TalviLor.id("textures/entity/hollow_twin_cracks.png"), hostile.get(1).renderType().texture());
        assertEquals(List.of(2, 2), List.of(friendly.size(), hostile.size()));
    }

    private static Identifier skin() {
        return Minecraft.getInstance().player.getSkin().body().texturePath();
    }

    /** What was drawn of the kind, in order. */
    private static <T> List<T> of(List<?> drawn, Class<T> kind) {
        return drawn.stream().filter(kind::isInstance).map(kind::cast).toList();
    }

    /** The model submissions of the twins (afterimages, body, layers), or of the friendly or hostile echoes. */
    private static List<ModelSubmission> figures(GameRenderer.Frame frame, boolean echo, boolean friendly) {
        return of(frame.world().submissions(), ModelSubmission.class).stream().filter(m -> m.state()
                instanceof MirrorRenderState r && r.echo == echo && (!echo || r.friendly == friendly)).toList();
    }

    private static List<ModelSubmission> twin(GameRenderer.Frame frame) {
        return figures(frame, false, false);
    }

    private static List<Item> icons(GameRenderer.Frame frame) {
        return of(frame.gui().drawn(), GuiGraphicsExtractor.Item.class).stream().map(i -> i.stack().getItem()).toList();
    }
}
