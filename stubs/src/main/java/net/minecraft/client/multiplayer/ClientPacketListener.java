/*
 * Stand-in for Minecraft's client side of the connection (net.minecraft.client.multiplayer.ClientPacketListener).
 * Client and server run in one process, so instead of packets it carries over, after each server
 * tick, what the server would have sent the client of one server player, and then runs the
 * client's tick.
 * - The client level shows the player's level. Each entity of that level the player sees (as the
 *   server level's tracking found) gets a client copy, made through its type's factory on the
 *   client level (another player's copy is a RemotePlayer, the player's own the LocalPlayer), set
 *   up from a spawn packet and given the entity's synced values that differ from their start. A
 *   copy goes when its entity is removed or no longer seen.
 * - Each tick a copy is sent the entity's position and rotation (taken on at the copy's next
 *   tick), its velocity where the server marked it to sync, the synced values changed since the
 *   last tick, and what the game keeps in its own synced state: name, gravity, pose, fire,
 *   frost, maximum health and health, the hurt flash, equipment, the item in use and a player's
 *   game mode.
 * - Entity events, particles and boss bars arrive when the server sends them.
 */
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

public class ClientPacketListener {
    /** How far particles reach players, in blocks; forced particles reach further. */
    private static final double PARTICLE_RANGE = 32.0;
    private static final double FORCED_PARTICLE_RANGE = 512.0;

    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final ClientLevel level;
    private final LocalPlayer player;
    /** Each tracked server entity with its client copy, the player's own included. */
    private final Map<Entity, Entity> copies = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();

    private ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        this.level = new ClientLevel((ServerLevel) serverPlayer.level());
        this.player = new LocalPlayer(level, serverPlayer.getName().getString());
    }

    /**
     * Joins the client to the server player, leaving any server player it played before: the
     * client now shows the player's level, as the player, and follows it after each server tick.
     */
    public static ClientPacketListener connect(ServerPlayer serverPlayer) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) minecraft.getConnection().disconnect();
        ClientPacketListener listener = new ClientPacketListener(minecraft, serverPlayer);
        minecraft.setConnection(listener);
        serverPlayer.connection.setClient(listener);
        listener.track(serverPlayer, listener.player);
        listener.sync();
        return listener;
    }

    /** Leaves the server player: the client follows it no more and shows no world. */
    public void disconnect() {
        serverPlayer.connection.setClient(null);
        copies.clear();
        if (minecraft.getConnection() == this) minecraft.setConnection(null);
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public ClientLevel level() {
        return level;
    }

    public LocalPlayer player() {
        return player;
    }

    /** The client copy of a server entity, or null while the client has none. */
    public @Nullable Entity copyOf(Entity serverEntity) {
        return copies.get(serverEntity);
    }

    /** After a server tick: brings the client up to date, then runs the client's tick. */
    public void tick() {
        sync();
        minecraft.tick();
    }

    private void sync() {
        ServerLevel server = (ServerLevel) serverPlayer.level();
        for (Entity entity : List.copyOf(copies.keySet())) {
            if (entity != serverPlayer && (entity.isRemoved() || !server.isSeenBy(entity, serverPlayer))) untrack(entity);
        }
        for (Entity entity : server.getAllEntities()) {
            if (!copies.containsKey(entity) && server.isSeenBy(entity, serverPlayer)) track(entity, makeCopy(entity));
        }
        copies.forEach(this::sendChanges);
    }

    private Entity makeCopy(Entity entity) {
        if (entity instanceof Player other) return new RemotePlayer(level, other.getName().getString());
        return entity.getType().create(level, EntitySpawnReason.LOAD);
    }

    private void track(Entity entity, Entity copy) {
        copy.recreateFromPacket(new ClientboundAddEntityPacket(entity));
        // What changed before now reaches the copy with its other values, not a second time.
        entity.getEntityData().packDirty();
        copy.getEntityData().assignValues(entity.getEntityData().getNonDefaultValues());
        sendState(entity, copy);
        copies.put(entity, copy);
        level.addEntity(copy);
    }

    private void untrack(Entity entity) {
        Entity copy = copies.remove(entity);
        Entity.RemovalReason reason = entity.getRemovalReason();
        level.removeEntity(copy, reason != null ? reason : Entity.RemovalReason.DISCARDED);
    }

    private void sendChanges(Entity entity, Entity copy) {
        level.moveEntity(copy, entity);
        if (entity.syncVelocity || entity.needsSync) {
            copy.setDeltaMovement(entity.getDeltaMovement());
            entity.syncVelocity = false;
            entity.needsSync = false;
        }
        copy.getEntityData().assignValues(entity.getEntityData().packDirty());
        sendState(entity, copy);
    }

    /** The state the game keeps in its own synced values, which the stand-in keeps in plain fields. */
    private static void sendState(Entity entity, Entity copy) {
        copy.setCustomName(entity.getCustomName());
        copy.setNoGravity(entity.isNoGravity());
        copy.setPose(entity.getPose());
        copy.setRemainingFireTicks(entity.getRemainingFireTicks());
        copy.setTicksFrozen(entity.getTicksFrozen());
        if (entity instanceof LivingEntity living && copy instanceof LivingEntity livingCopy) {
            AttributeInstance maxHealth = living.getAttribute(Attributes.MAX_HEALTH);
            AttributeInstance copyMaxHealth = livingCopy.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null && copyMaxHealth != null) copyMaxHealth.setBaseValue(maxHealth.getBaseValue());
            livingCopy.setHealth(living.getHealth());
            livingCopy.hurtTime = living.hurtTime;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack worn = living.getItemBySlot(slot);
                ItemStack shown = livingCopy.getItemBySlot(slot);
                if (!ItemStack.isSameItemSameComponents(worn, shown) || worn.getCount() != shown.getCount()) {
                    livingCopy.setItemSlot(slot, worn.copy());
                }
            }
            if (living.isUsingItem() && !livingCopy.isUsingItem()) {
                livingCopy.startUsingItem(living.getUsedItemHand());
            } else if (!living.isUsingItem() && livingCopy.isUsingItem()) {
                livingCopy.stopUsingItem();
            }
        }
        if (entity instanceof Player player && copy instanceof Player playerCopy) {
            playerCopy.setGameMode(player.isSpectator() ? GameType.SPECTATOR : player.isCreative() ? GameType.CREATIVE : GameType.SURVIVAL);
        }
    }

    // ---- sent by the server as it happens

    /** An entity event the server broadcast for one of its entities. */
    public void handleEntityEvent(Entity entity, byte event) {
        Entity copy = copies.get(entity);
        if (copy != null) copy.handleEntityEvent(event);
    }

    /**
     * Particles the server sent. With a count of 0 one particle appears at the position and the
     * distances times the speed are its velocity; otherwise count particles appear spread about
     * the position by the distances (normally distributed), each with a random speed of that size.
     * Only a player within range of the position sees them.
     */
    public void handleParticles(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        double range = overrideLimiter ? FORCED_PARTICLE_RANGE : PARTICLE_RANGE;
        if (serverPlayer.distanceToSqr(x, y, z) > range * range) return;
        if (count == 0) {
            minecraft.particleEngine.createParticle(particle, x, y, z, xDist * speed, yDist * speed, zDist * speed);
            return;
        }
        for (int i = 0; i < count; i++) {
            minecraft.particleEngine.createParticle(particle, x + random.nextGaussian() * xDist, y + random.nextGaussian() * yDist,
                    z + random.nextGaussian() * zDist, random.nextGaussian() * speed, random.nextGaussian() * speed,
                    random.nextGaussian() * speed);
        }
    }

    public void handleBossEventAdd(BossEvent event) {
        minecraft.gui.getBossOverlay().add(new LerpingBossEvent(event.getId(), event.getName(), event.getProgress(),
                event.getColor(), event.getOverlay(), event.shouldDarkenScreen(), event.shouldCreateWorldFog()));
    }

    public void handleBossEventUpdate(BossEvent event) {
        BossHealthOverlay overlay = minecraft.gui.getBossOverlay();
        LerpingBossEvent shown = overlay.events().get(event.getId());
        if (shown == null) return;
        shown.setName(event.getName());
        shown.setProgress(event.getProgress());
        shown.setColor(event.getColor());
        shown.setOverlay(event.getOverlay());
        shown.setDarkenScreen(event.shouldDarkenScreen());
        shown.setCreateWorldFog(event.shouldCreateWorldFog());
    }

    public void handleBossEventRemove(BossEvent event) {
        minecraft.gui.getBossOverlay().remove(event.getId());
    }
}
