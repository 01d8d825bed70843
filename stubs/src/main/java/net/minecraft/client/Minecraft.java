/*
 * Stand-in for Minecraft's client (net.minecraft.client.Minecraft): the one client instance, with the
 * level and local player it shows (null while there are none), its options, font, HUD, particle
 * engine, entity renderers and game renderer, and whether smart culling is on. Its window is
 * 854 x 480 pixels at GUI scale 2. A client tick ticks the level's entities, then the particles,
 * then posts ClientTickEvent.Post.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    /** The GUI's size in GUI pixels. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    /** A fixed-width font, 6 GUI pixels per character. */
    public final Font font = new Font(6);
    public final Options options = new Options(CameraType.FIRST_PERSON, 70);
    public final Gui gui = new Gui(font);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(options);
    private @Nullable ClientPacketListener connection;
    public @Nullable ClientLevel level;
    public @Nullable AbstractClientPlayer player;
    public boolean smartCull = true;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** The connection to the server player the client plays as, or null while it plays none. */
    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Plays on the connection: shows its level, seen as its player; null leaves the game without a
     * world.
     */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
        setLevel(connection == null ? null : connection.level(), connection == null ? null : connection.player());
    }

    private void setLevel(@Nullable ClientLevel level, @Nullable AbstractClientPlayer player) {
        this.level = level;
        this.player = player;
        particleEngine.setLevel(level);
        gui.getBossOverlay().reset();
    }

    public void tick() {
        if (level != null) level.tickEntities();
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
