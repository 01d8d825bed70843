/*
 * Stand-in for Minecraft's client world (net.minecraft.client.multiplayer.ClientLevel): the
 * client's view of a level. With no network between them it reads the server level's own blocks,
 * entities and clock. Particles added to it go to the client's particle engine.
 */
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE,
            Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

    public ClientLevel(Level shown) {
        super(shown, true);
    }

    /** The entities to draw: all but the parts of multipart entities, which draw with their parent. */
    public List<Entity> entitiesForRendering() {
        return getEntities(null, EVERYWHERE, e -> !(e instanceof PartEntity));
    }

    /** Each client tick every entity ticks. */
    public void tickEntities() {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }
}
