/*
 * Computes where each of the eight Stiltmother legs' joints sit in model space, from fixed segment
 * lengths and pitch angles. Legs 0–3 are the left side and 4–7 the right. Both sides share a root
 * z offset and a yaw per index mod 4, and the right side mirrors x. point() turns an outward
 * distance and a height into a position, and knee, ankle and foot feed it the cumulative sums of
 * the segment vectors.
 */
package dev.talvilor.stiltmother;

import net.minecraft.world.phys.Vec3;

/** The Stiltmother's leg geometry: angles from the model (upper 28@30, lower 50@-65, foot 35@-80), joined
 * into model-space positions. */
public final class LegRig {

    private LegRig() {}

    public static final int LEGS = 8;
    public static final double DZ = 6;

    /**
     * Every hip sits 10 units out from the centre line at height 70, and the per-pair z values
     * space the legs 6 apart.
     */
    static final double ROOT_X = 10;
    static final double ROOT_Y = 70;
    static final double[] ROOT_Z = {-12, -6, 0, 6};
    /**
     * The yaw per pair splays the front legs forward and the back legs backward, and it is applied
     * to the outward axis in point().
     */
    static final double[] YAW = {40, 15, -15, -40};
    static final double UPPER = 28;
    static final double UPPER_ANGLE = 30;
    static final double LOWER = 50;
    static final double LOWER_ANGLE = -65;
    static final double FOOT = 35;
    static final double FOOT_ANGLE = -80;

    /**
     * Indices 0–3 count as left, and any other value, including negatives or 8 and above, counts
     * as right.
     */
    public static boolean isLeft(int leg) {
        return leg < 4;
    }

    /** Bone names from the model: leg_L1..leg_L4, likewise right. */
    public static String boneName(int leg) {
        // For example, leg 5 gives side R and 5 % 4 + 1 = 2, so the name is leg_R2.
        return "leg_" + (isLeft(leg) ? "L" : "R") + (leg % 4 + 1);
    }

    /** Position of a point on the leg, `out` from the root along the leg's outward axis and `up` above it. */
    public static Vec3 point(int leg, double out, double up) {
        // The side factor mirrors only x. The yaw's z component is the same on both sides, so a
        // left leg and its right twin splay the same way along z.
        double side = isLeft(leg) ? 1 : -1;
        double yaw = Math.toRadians(YAW[leg % 4]);
        double ox = side * Math.cos(yaw);
        double oz = -Math.sin(yaw);
        // For leg 0 (yaw 40°), the outward axis is (0.766, −0.643), so moving out 10 shifts x by
        // 7.66 and z by −6.43 from (10, 70, −12).
        return new Vec3(side * ROOT_X + out * ox, ROOT_Y + up, ROOT_Z[leg % 4] + out * oz);
    }

    public static Vec3 knee(int leg) {
        // The knee lies 28·cos30 ≈ 24.25 out and 14 up from the hip.
        return point(leg, UPPER * cos(UPPER_ANGLE), UPPER * sin(UPPER_ANGLE));
    }

    public static Vec3 ankle(int leg) {
        // The lower segment adds about 21.13 out and −45.32 up, so the ankle sits about 45.38 out
        // and 31.32 below the hip.
        double out = UPPER * cos(UPPER_ANGLE) + LOWER * cos(LOWER_ANGLE);
        double up = UPPER * sin(UPPER_ANGLE) + LOWER * sin(LOWER_ANGLE);
        return point(leg, out, up);
    }

    /** Tip of the foot segment. */
    public static Vec3 foot(int leg) {
        // The foot segment adds about 6.08 out and −34.47 up, so the tip is about 51.46 out and
        // 65.79 below the hip.
        double out = UPPER * cos(UPPER_ANGLE) + LOWER * cos(LOWER_ANGLE) + FOOT * cos(FOOT_ANGLE);
        double up = UPPER * sin(UPPER_ANGLE) + LOWER * sin(LOWER_ANGLE) + FOOT * sin(FOOT_ANGLE);
        return point(leg, out, up);
    }

    private static double cos(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    private static double sin(double deg) {
        return Math.sin(Math.toRadians(deg));
    }
}
