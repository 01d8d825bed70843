/*
 * Stand-in for Minecraft's client particle (net.minecraft.client.particle.Particle): a point with a
 * velocity that ages one tick at a time and is removed once its age reaches its lifetime. Each tick
 * gravity pulls it down, it moves by its velocity, and friction scales the velocity. A particle
 * with physics does not move into blocks that have a collision shape: along each axis it stops at
 * the block, and landing on one sets onGround.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public abstract class Particle {
    /** Downward speed added per tick for a gravity of 1, in blocks per tick. */
    private static final double GRAVITY = 0.04;

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    /** Velocity kept per tick; 1 keeps it all. */
    protected float friction = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= GRAVITY * gravity;
        if (hasPhysics) {
            if (solid(x + xd, y, z)) xd = 0.0;
            x += xd;
            if (solid(x, y, z + zd)) zd = 0.0;
            z += zd;
            boolean blocked = solid(x, y + yd, z);
            onGround = blocked && yd < 0.0;
            if (onGround) y = Math.floor(y + yd) + 1.0;
            if (blocked) {
                yd = 0.0;
            } else {
                y += yd;
            }
        } else {
            x += xd;
            y += yd;
            z += zd;
        }
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    private boolean solid(double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
