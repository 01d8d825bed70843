/*
 * A client joined to the game the tests share, as a single-player world joins it: a player
 * standing on a site's origin (in the shared overworld), looking along +z, whose client level
 * takes on what the server's ticks change; and what a frame of it records: the mod's GeckoLib
 * models by name, the HUD's sprites and bars, the client's particles.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.geckolib.cache.model.BakedGeoModel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.PlainParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class View {
    public final Site site;
    public final ClientPacketListener client;
    /** The viewer, on the server. */
    public final ServerPlayer player;

    /** A client joined with a player on the site's origin block, creative (whom bosses leave be) or survival. */
    public View(Site site, boolean creative) {
        this.site = site;
        this.client = Site.game().joinWorld("viewer", site.origin.getX() + 0.5, site.origin.getY() + 1, site.origin.getZ() + 0.5);
        this.player = client.serverPlayer();
        if (creative) player.setGameMode(GameType.CREATIVE);
    }

    /** Everything on the site goes, the viewer too, and the client leaves. */
    public void leave() {
        site.clear();
        player.discard();
        client.disconnect();
    }

    /** A frame drawn now, half a tick on. */
    public static GameRenderer.Frame frame() {
        return Minecraft.getInstance().gameRenderer.render(0.5F);
    }

    /** The submissions of the mod's GeckoLib model of the name, in order (a body, then its layers). */
    public static List<ModelSubmission> models(GameRenderer.Frame frame, String name) {
        Identifier file = TalviLor.id("geckolib/models/entity/" + name + ".geo.json");
        return frame.world().submissions().stream()
                .filter(s -> s instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo && geo.file().equals(file))
                .map(ModelSubmission.class::cast).toList();
    }

    /** As models, which must be drawn. */
    public static List<ModelSubmission> drawn(GameRenderer.Frame frame, String name) {
        List<ModelSubmission> drawn = models(frame, name);
        assertFalse(drawn.isEmpty(), name + " is not drawn");
        return drawn;
    }

    /** The sprites drawn on the HUD: the mod's by their path under boss_bar/, vanilla's (the plain bar) by full id. */
    public static List<String> sprites(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite)
                .map(d -> ((GuiGraphicsExtractor.Sprite) d).sprite())
                .map(id -> id.getNamespace().equals(TalviLor.MOD_ID) ? id.getPath().replace("boss_bar/", "") : id.toString())
                .toList();
    }

    /** The width of the first bar fill drawn (a progress sprite), 0 when none is. */
    public static int progressWidth(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite s && s.sprite().getPath().contains("_progress"))
                .mapToInt(d -> ((GuiGraphicsExtractor.Sprite) d).width()).findFirst().orElse(0);
    }

    /** The boss bars the client shows. */
    public static List<LerpingBossEvent> bars() {
        return List.copyOf(Minecraft.getInstance().gui.getBossOverlay().events().values());
    }

    /** The client's live particles of the mod's class of the simple name. */
    public static long particles(String kind) {
        return Minecraft.getInstance().particleEngine.particles().stream()
                .map(Particle::getClass).filter(c -> c.getSimpleName().equals(kind)).count();
    }

    /** The client's live plain particles of the type. */
    public static long particles(ParticleType<?> type) {
        return Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof PlainParticle plain && plain.type() == type).count();
    }
}
