/*
 * The Carrion Condor's client job, through the mod's own code with a client joined to a player on
 * the server: the condor draws in the frame with its model, tickets, tilt and glow, and its own
 * bar with its feather row draws in place of the plain one, both following it into phase two and
 * death; the fledgling, the bone and the rite draw as their renderers say; and the rite's shadows,
 * the feathers of a hit and the daze of a stunned condor are made by the mod's providers.
 */
package dev.talvilor.condor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.cache.model.BakedGeoModel;

import dev.talvilor.TalviLor;
import dev.talvilor.condor.CarrionFledgling;
import dev.talvilor.condor.Condor;
import dev.talvilor.condor.CondorEntity;
import dev.talvilor.condor.CondorRite;
import dev.talvilor.condor.DroppedBone;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ItemSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class CondorClientTest {

    /** Far from the GameTest areas, which lie along z = 0, and from the other client tests. */
    private static final int Z = -9000;

    @TempDir
    static Path gameDir;

    private Launcher game;
    private ServerLevel level;
    private ClientPacketListener client;
    private ServerPlayer player;
    private final List<Entity> placed = new ArrayList<>();

    /** A creative viewer (whom bosses leave be) on a stone floor, looking along +z. */
    @BeforeEach
    void join() {
        game = Launcher.start(gameDir, true);
        level = game.server().overworld();
        for (int x = -20; x <= 20; x++) {
            for (int z = -4; z <= 32; z++) level.setBlockAndUpdate(new BlockPos(x, 63, Z + z), Blocks.STONE.defaultBlockState());
        }
        client = game.joinWorld("viewer", 0.5, 64, Z + 0.5);
        player = client.serverPlayer();
        player.setGameMode(GameType.CREATIVE);
    }

    @AfterEach
    void leave() {
        placed.forEach(Entity::discard);
        player.discard();
        client.disconnect();
    }

    @Test
    void condorDrawsWithItsOwnBar() {
        CondorEntity condor = place(new CondorEntity(Condor.CONDOR.get(), level), 0.5, 68, 12.5, true);
        tick(3);
        ModelSubmission body = condor(frame()).getFirst();
        LivingEntityRenderState state = (LivingEntityRenderState) body.state();
        assertEquals(TalviLor.id("textures/entity/carrion_condor.png"), body.renderType().texture());
        assertEquals(List.of(1, true, 0f), List.of(state.getOrDefaultGeckolibData(CondorRenderer.PHASE, 0),
                state.getOrDefaultGeckolibData(CondorRenderer.FLYING, false),
                state.getOrDefaultGeckolibData(CondorRenderer.BANK, 9f)));
        assertEquals("eyes", condor(frame()).get(1).renderType().name());
        assertEquals(bar("background", "progress", 0, 6), bar(frame().gui()));
        assertEquals(182, progressWidth(frame().gui()));

        // Nose down 30 degrees in flight: the model pitches about its body centre, 0.85 up.
        Matrix4f flat = body.pose();
        condor.setXRot(30);
        tick(2);
        Matrix4f pitched = new Matrix4f(flat).translate(0, 0.85f, 0).rotateX((float) Math.toRadians(-30))
                .translate(0, -0.85f, 0);
        assertTrue(pitched.equals(condor(frame()).getFirst().pose(), 1e-4f));

        // A wing hit plucks a feather from the row and tints the body.
        DamageSource blow = this.level.damageSources().playerAttack(player);
        condor.getParts()[1].hurtServer(this.level, blow, 10);
        tick(1);
        assertEquals(bar("background", "progress", 1, 6), bar(frame().gui()));
        assertEquals(1, condor(frame()).getFirst().overlayCoords() >> 16);

        // Held at half health, it screeches into phase two: the enraged texture, the ragged frame
        // over a half bar, seven feathers to pluck now.
        condor.hurtServer(this.level, blow, 1000);
        condor.setNoAi(false);
        tick(24);
        assertEquals(2, condor.getPhase());
        body = condor(frame()).getFirst();
        assertEquals(TalviLor.id("textures/entity/carrion_condor_enraged.png"), body.renderType().texture());
        assertEquals("carrion_condor_ragged", bar(frame().gui()).get(2));
        assertEquals(91, progressWidth(frame().gui()));

        // Killed once its screech is over, it no longer counts as flying, shows no hurt tint, and
        // its glow goes at 70 ticks.
        tick(21);
        condor.setInvulnerableTime(0);
        assertTrue(condor.hurtServer(this.level, blow, 1000));
        tick(1);
        body = condor(frame()).getFirst();
        assertFalse(((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(CondorRenderer.FLYING, true));
        assertEquals(0, body.overlayCoords() >> 16);
        assertEquals(2, condor(frame()).size());
        tick(70);
        assertEquals(1, condor(frame()).size());
    }

    /** A fledgling draws as the condor's model at 0.38 scale, a dropped bone as a big bone, a rite not at all. */
    @Test
    void kinDrawAsTheirRenderersSay() {
        CondorEntity condor = place(new CondorEntity(Condor.CONDOR.get(), level), -4.5, 66, 14.5, true);
        place(new CarrionFledgling(Condor.FLEDGLING.get(), level), 2.5, 66, 8.5, true);
        place(new CondorRite(Condor.RITE.get(), level), 0.5, 64, 6.5, false);
        tick(2);
        place(new DroppedBone(level, condor), -1.5, 70, 8.5, false);
        tick(1);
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
        place(new CondorRite(Condor.RITE.get(), level), 0.5, 64, 6.5, false);
        // The shadow circles from the rite's 32nd tick.
        tick(31);
        assertEquals(0, particles("Shadow"));
        tick(1);
        assertTrue(particles("Shadow") > 0);

        CondorEntity condor = place(new CondorEntity(Condor.CONDOR.get(), level), 0.5, 68, 12.5, false);
        tick(1);
        long feathers = particles("Feather");
        // Six wing hits, both wings at a time, eight ticks apart: it crashes onto the floor, stunned.
        DamageSource blow = level.damageSources().playerAttack(player);
        for (int i = 0; i < 3; i++) {
            condor.getParts()[1].hurtServer(level, blow, 10);
            condor.getParts()[3].hurtServer(level, blow, 10);
            tick(9);
        }
        assertTrue(particles("Feather") > feathers);
        for (int t = 0; t < 60 && condor.getAction() != CondorEntity.Action.STUNNED; t++) tick(1);
        assertEquals(CondorEntity.Action.STUNNED, condor.getAction());
        tick(5);
        assertTrue(particles("Daze") > 0);
    }

    private <T extends Entity> T place(T entity, double x, double y, double z, boolean still) {
        entity.snapTo(x, y, Z + z, 0, 0);
        if (still && entity instanceof Mob mob) mob.setNoAi(true);
        level.addFreshEntity(entity);
        placed.add(entity);
        return entity;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) game.server().tickServer();
    }

    private static GameRenderer.Frame frame() {
        return Minecraft.getInstance().gameRenderer.render(0.5F);
    }

    /** The submissions of the condor's model (the condors' and the fledglings'), in order. */
    private static List<ModelSubmission> model(GameRenderer.Frame frame) {
        return frame.world().submissions().stream()
                .filter(s -> s instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo
                        && geo.file().equals(TalviLor.id("geckolib/models/entity/carrion_condor.geo.json")))
                .map(ModelSubmission.class::cast).toList();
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

    /** The sprites drawn on the GUI: the mod's by path, vanilla's (the plain bar) by full id. */
    private static List<String> bar(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite)
                .map(d -> ((GuiGraphicsExtractor.Sprite) d).sprite())
                .map(id -> id.getNamespace().equals(TalviLor.MOD_ID) ? id.getPath().replace("boss_bar/", "") : id.toString())
                .toList();
    }

    private static int progressWidth(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite s
                        && s.sprite().getPath().endsWith("_progress"))
                .mapToInt(d -> ((GuiGraphicsExtractor.Sprite) d).width()).findFirst().orElse(0);
    }

    private static long particles(String kind) {
        return Minecraft.getInstance().particleEngine.particles().stream()
                .map(Particle::getClass).filter(c -> c.getSimpleName().equals(kind)).count();
    }
}
