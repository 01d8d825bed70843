/*
 * Stand-in for Minecraft's view frustum (net.minecraft.client.renderer.culling.Frustum): the space
 * the camera sees, for a vertical field of view in degrees and the camera's aspect ratio, from the
 * near plane out to a far distance. JOML tests boxes against it.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    /** How far the camera sees, in blocks. */
    private static final float FAR = 1024.0F;

    private final Vec3 origin;
    private final FrustumIntersection intersection;

    public Frustum(Camera camera, float fov) {
        this.origin = camera.position();
        Vec3 forward = camera.forward();
        Vec3 up = camera.up();
        Matrix4f view = new Matrix4f()
                .perspective((float) Math.toRadians(fov), camera.aspectRatio(), (float) Camera.NEAR, FAR)
                .lookAt(0.0F, 0.0F, 0.0F, (float) forward.x, (float) forward.y, (float) forward.z,
                        (float) up.x, (float) up.y, (float) up.z);
        this.intersection = new FrustumIntersection(view);
    }

    /** True when any of the box is in view. */
    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - origin.x), (float) (box.minY - origin.y), (float) (box.minZ - origin.z),
                (float) (box.maxX - origin.x), (float) (box.maxY - origin.y), (float) (box.maxZ - origin.z));
    }
}
