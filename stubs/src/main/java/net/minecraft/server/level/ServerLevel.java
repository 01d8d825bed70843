/*
 * Stand-in for Minecraft's server world (net.minecraft.server.level.ServerLevel): the level the
 * game runs in, with its game rules. Its tick advances the clock, runs the due
 * block ticks, ticks every entity (PlayerTickEvent.Post after each player), tracks which players
 * see which entities and then posts LevelTickEvent.Post; then the clients of its players that
 * have one catch up and tick. Particles and entity events it sends reach those clients.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();
    /** The players that see each entity. */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    /** The dimension's key is not kept: the server finds its levels by key, and nothing asks a level for its own. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimensionType, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /** One tick of the level. */
    public void tick() {
        tickTime();
        runBlockTicks();
        tickEntities();
        trackEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
        for (ClientPacketListener client : clients()) client.tick();
    }

    /**
     * A player sees an entity while it is within the entity type's tracking range of it (across,
     * not up and down): coming into range calls the entity's startSeenByPlayer, leaving it (or
     * either of them going) its stopSeenByPlayer.
     */
    private void trackEntities() {
        List<ServerPlayer> viewers = new ArrayList<>();
        for (Player player : players()) {
            if (player instanceof ServerPlayer viewer) viewers.add(viewer);
        }
        List<Entity> entities = getAllEntities();
        for (Entity entity : entities) {
            Set<ServerPlayer> seeing = seenBy.computeIfAbsent(entity, e -> new HashSet<>());
            double range = entity.getType().clientTrackingRange() * 16.0;
            for (ServerPlayer viewer : viewers) {
                double dx = viewer.getX() - entity.getX();
                double dz = viewer.getZ() - entity.getZ();
                boolean inRange = viewer != entity && dx * dx + dz * dz <= range * range;
                if (inRange && seeing.add(viewer)) {
                    entity.startSeenByPlayer(viewer);
                } else if (!inRange && seeing.remove(viewer)) {
                    entity.stopSeenByPlayer(viewer);
                }
            }
            for (ServerPlayer gone : List.copyOf(seeing)) {
                if (gone.isRemoved() && seeing.remove(gone)) entity.stopSeenByPlayer(gone);
            }
        }
        for (Entity gone : List.copyOf(seenBy.keySet())) {
            if (gone.isRemoved()) {
                seenBy.remove(gone).forEach(gone::stopSeenByPlayer);
            }
        }
    }

    /** Whether the player sees the entity, as the last tracking found. */
    public boolean isSeenBy(Entity entity, ServerPlayer player) {
        Set<ServerPlayer> seeing = seenBy.get(entity);
        return seeing != null && seeing.contains(player);
    }

    /**
     * Keeps a chunk loaded or lets it go; true when that changed anything. The stand-in has no
     * chunk storage and every block stays loaded, so it never does.
     */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        return false;
    }

    /**
     * Sends the particles to every client of the level's players, however far; each client shows
     * them only within its range (ClientPacketListener.handleParticles). Returns how many clients
     * they were sent to.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return sendParticles(particle, false, false, x, y, z, count, xDist, yDist, zDist, speed);
    }

    /** overrideLimiter: seen from further away; alwaysShow: shown whatever the client's particle setting. */
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ClientPacketListener client : clients()) {
            client.handleParticles(particle, overrideLimiter, x, y, z, count, xDist, yDist, zDist, speed);
            sent++;
        }
        return sent;
    }

    /**
     * Sends the event to every client of the level's players; a client that has no copy of the
     * entity (does not see it) lets it pass.
     */
    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        for (ClientPacketListener client : clients()) client.handleEntityEvent(entity, event);
    }

    private List<ClientPacketListener> clients() {
        List<ClientPacketListener> clients = new ArrayList<>();
        for (Player player : players()) {
            if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection.client() != null) {
                clients.add(serverPlayer.connection.client());
            }
        }
        return clients;
    }
}
