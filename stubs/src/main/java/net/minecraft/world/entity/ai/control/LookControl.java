/*
 * Stand-in for Minecraft's look control (net.minecraft.world.entity.ai.control.LookControl): keeps
 * where a mob wants to look and how fast it may turn. Each tick a request turns the head (yaw)
 * and pitch toward the spot at those speeds and is used up; without one the head turns back to
 * the body. The head stays within the mob's head turn of its body.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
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

    public void tick() {
        if (lookAtRequested) {
            lookAtRequested = false;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getEyeY();
            double dz = wantedZ - mob.getZ();
            float yaw = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
            float pitch = (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
            mob.yHeadRot = Mth.approachDegrees(mob.yHeadRot, yaw, yMaxRotSpeed);
            mob.setXRot(Mth.approachDegrees(mob.getXRot(), pitch, xMaxRotAngle));
        } else {
            mob.yHeadRot = Mth.approachDegrees(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
        mob.yHeadRot = Mth.degreesWithin(mob.yHeadRot, mob.yBodyRot, mob.getMaxHeadYRot());
    }
}
