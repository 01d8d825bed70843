/*
 * Stand-in for Minecraft's client world (net.minecraft.client.multiplayer.ClientLevel): the
 * client's view of a level. With no network between them it reads the server level's own blocks
 * and clock, and holds the client copies of the entities the client sees, which tick each client
 * tick. Particles added to it go to the client's particle engine.
 */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    /** Where the server last placed each entity, taken on at the entity's next tick. */
    private final Map<Entity, Move> moves = new HashMap<>();

    public ClientLevel(Level shown) {
        super(shown, true);
    }

    /** A copy the server sent; it joins the level as a new entity does. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public void removeEntity(Entity entity, Entity.RemovalReason reason) {
        entity.remove(reason);
        moves.remove(entity);
    }

    /** The server's position and rotation of the entity, for the copy to take on at its next tick. */
    public void moveEntity(Entity copy, Entity entity) {
        float headYaw = entity instanceof LivingEntity living ? living.getYHeadRot() : entity.getYRot();
        float bodyYaw = entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
        moves.put(copy, new Move(entity.position(), entity.getYRot(), entity.getXRot(), headYaw, bodyYaw));
    }

    /** The entities to draw: all but the parts of multipart entities, which draw with their parent. */
    public List<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /**
     * A client copy takes on the position and rotation the server last sent, then counts the tick
     * and ticks; as the server moves it, it ends the tick where the server put it, body turned as
     * the server's.
     */
    @Override
    protected void tickEntity(Entity entity) {
        Move move = moves.remove(entity);
        if (move != null) move.apply(entity, false);
        super.tickEntity(entity);
        if (move != null && !entity.isRemoved()) move.apply(entity, true);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    private record Move(Vec3 position, float yRot, float xRot, float headYaw, float bodyYaw) {
        /** The body's yaw is taken on only with the tick's end, so the tick keeps the last one as the previous. */
        void apply(Entity entity, boolean body) {
            entity.setPos(position);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            if (entity instanceof LivingEntity living) {
                living.setYHeadRot(headYaw);
                if (body) living.yBodyRot = bodyYaw;
            }
        }
    }
}
