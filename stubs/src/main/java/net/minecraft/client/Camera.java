/*
 * Stand-in for Minecraft's camera (net.minecraft.client.Camera): where the view is and where it
 * looks. Angles are in degrees; yaw 0 looks toward +z, positive pitch looks down.
 */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    /** Distance from the eye to the near plane, in blocks. */
    public static final double NEAR = 0.05;

    private final Vec3 position;
    private final float yRot;
    private final float xRot;
    private final float aspectRatio;

    public Camera(Vec3 position, float yRot, float xRot, float aspectRatio) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.aspectRatio = aspectRatio;
    }

    public Vec3 position() {
        return position;
    }

    /** Width over height of the view. */
    public float aspectRatio() {
        return aspectRatio;
    }

    /** The unit vector the camera looks along. */
    public Vec3 forward() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The unit vector toward the top of the view. */
    public Vec3 up() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), Math.cos(yaw) * Math.sin(pitch));
    }

    /** The rotation that turns a quad facing +z to face the camera. */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0.0F);
    }

    /** The near plane for a vertical field of view in degrees, relative to the camera position. */
    public NearPlane getNearPlane(float fov) {
        double yaw = Math.toRadians(yRot);
        Vec3 forward = forward();
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 up = up();
        double halfHeight = NEAR * Math.tan(Math.toRadians(fov) / 2.0);
        return new NearPlane(forward.scale(NEAR), right.scale(halfHeight * aspectRatio), up.scale(halfHeight));
    }

    /** centre is the middle of the plane; right and up reach from it to the plane's edges. */
    public record NearPlane(Vec3 centre, Vec3 right, Vec3 up) {
        /** x runs -1 (left edge) to 1 (right edge), y -1 (bottom) to 1 (top). */
        public Vec3 getPointOnPlane(float x, float y) {
            return centre.add(right.scale(x)).add(up.scale(y));
        }
    }
}
