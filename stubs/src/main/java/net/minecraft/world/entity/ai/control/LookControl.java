/*
 * Stand-in for Minecraft's look control (net.minecraft.world.entity.ai.control.LookControl): keeps
 * where a mob wants to look and how fast it may turn. Turning the head toward it comes with the
 * world's AI rules.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {

    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected boolean lookAtRequested;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** Looks at the entity's eyes at the default turn speeds (10 degrees yaw, 40 pitch). */
    public void setLookAt(Entity entity) {
        Vec3 eye = entity.getEyePosition();
        setLookAt(eye.x, eye.y, eye.z);
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        Vec3 eye = entity.getEyePosition();
        setLookAt(eye.x, eye.y, eye.z, yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, 10.0F, 40.0F);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtRequested = true;
    }
}
