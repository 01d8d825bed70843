/*
 * Stand-in for Minecraft's move control (net.minecraft.world.entity.ai.control.MoveControl): turns
 * what a mob was asked for into its walking input, once a tick. Asked to go to a position, it
 * turns the mob toward it (up to 90 degrees a tick) and walks it forward at its movement speed
 * times the speed modifier, jumping when the spot is higher than it can step or when it walked
 * into something on the ground; asked to strafe, it walks by the given forward and sideways
 * fractions; otherwise the mob stands.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {

    /** Most the mob turns toward where it walks in one tick, in degrees. */
    private static final float MAX_TURN = 90.0F;

    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        this.strafeForwards = forwards;
        this.strafeRight = right;
        this.operation = Operation.STRAFE;
    }

    public void tick() {
        double walkSpeed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        switch (operation) {
            case STRAFE -> {
                mob.setSpeed((float) walkSpeed);
                mob.setZza(strafeForwards);
                mob.setXxa(strafeRight);
                operation = Operation.WAIT;
            }
            case MOVE_TO -> {
                operation = Operation.WAIT;
                double dx = wantedX - mob.getX();
                double dy = wantedY - mob.getY();
                double dz = wantedZ - mob.getZ();
                if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                    mob.setZza(0.0F);
                    return;
                }
                float yaw = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
                mob.setYRot(Mth.approachDegrees(mob.getYRot(), yaw, MAX_TURN));
                mob.setSpeed((float) (walkSpeed * speedModifier));
                mob.setZza(1.0F);
                mob.setXxa(0.0F);
                float width = Math.max(1.0F, mob.getBbWidth());
                boolean blocked = mob.horizontalCollision && mob.onGround();
                if (blocked || dy > mob.maxUpStep() && dx * dx + dz * dz < width * width) {
                    mob.getJumpControl().jump();
                }
            }
            case WAIT -> {
                mob.setZza(0.0F);
                mob.setXxa(0.0F);
            }
        }
    }

    /** What the control was asked for. */
    protected enum Operation {
        WAIT, MOVE_TO, STRAFE
    }
}
