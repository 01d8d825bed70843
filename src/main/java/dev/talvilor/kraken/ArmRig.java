/*
 * Provides static rig geometry for the kraken's eight limbs in model units. point walks a limb's
 * segment lengths from a root RING units off the axis at depth CROWN_Z, turning each segment by
 * the pose's curl. It then rotates that (distance, depth) profile to the limb's angle around the
 * ring and lowers it by a droop that grows toward the tip. The length and thickness tables are
 * indexed root to tip.
 */
package dev.talvilor.kraken;

/**
 * The kraken's limbs as shared rig math: six arms and two tentacles, posed as paths of
 * (distance from the axis, depth below the crown).
 */
public final class ArmRig {
    /** Limb count; {@link #isTentacle tentacles} are 3 and 4. */
    public static final int LIMBS = 8;
    /** Height of the limb ring's axis. */
    public static final double AXIS_Y = 22.0;
    /**
     * Depth where every limb path starts; the limbs extend toward more negative z.
     */
    public static final double CROWN_Z = -18.0;
    /** Limb roots start this far off-axis. */
    public static final double RING = 9.0;

    /**
     * Arm segments total 60 units. The tentacle segments below total 86.
     */
    public static final int[] ARM_LEN = {14, 13, 12, 11, 10};
    public static final int[] ARM_THICK = {8, 7, 6, 5, 4};
    public static final int[] TENTACLE_LEN = {12, 12, 12, 12, 12, 12, 14};
    public static final int[] TENTACLE_THICK = {5, 5, 4, 4, 4, 3, 6};
    /**
     * Built from the tables during class initialisation, so editing a table changes these totals
     * too.
     */
    public static final double ARM_LENGTH = sum(ARM_LEN);
    public static final double TENTACLE_LENGTH = sum(TENTACLE_LEN);

    /** Box scale for arm and tentacle segments. */
    public static final float ARM_BOX = 1.4F;
    public static final float TENTACLE_BOX = 1.15F;

    private ArmRig() {
    }

    public static boolean isTentacle(int limb) {
        return limb == 3 || limb == 4;
    }

    /** Ring position: limbs every 45°, offset by 22.5°. */
    public static double angle(int limb) {
        // Limb 0 sits at 22.5°, limb 3 at 157.5° and limb 7 at 337.5°.
        return 22.5 + 45.0 * limb;
    }

    public static int[] lengths(int limb) {
        return isTentacle(limb) ? TENTACLE_LEN : ARM_LEN;
    }

    public static double length(int limb) {
        return isTentacle(limb) ? TENTACLE_LENGTH : ARM_LENGTH;
    }

    /**
     * Named posture: how far the limbs sweep out, how much each following segment curls, and how
     * far the limb droops, deepening toward the tip.
     */
    public enum Pose {
        CROWN(24, 7, 0),
        /** Limbs drawn in tight. */
        BUNDLED(5, 2, 0),
        /** Limbs thrown wide, tips bending further outward. */
        FLARED(72, -6, 0),
        /** Loose splay that sags toward the tips. */
        LIMP(38, 12, 26);

        public final double spread;
        public final double curl;
        public final double droop;

        Pose(double spread, double curl, double droop) {
            this.spread = spread;
            this.curl = curl;
            this.droop = droop;
        }
    }

    /**
     * Point {@code fraction} of the way along a limb posed by {@code pose}. Segments are scaled by
     * {@code reach}; a reach above 1.05 straightens the limb along the axis.
     */
    public static double[] point(int limb, Pose pose, double fraction, double reach) {
        int[] len = lengths(limb);
        double total = sum(len) * fraction;
        double r = RING;
        double z = CROWN_Z;
        // Above 1.05 the angle starts at 0 and never curls, so the limb runs straight down in z
        // with its distance fixed at RING.
        double theta = Math.toRadians(reach > 1.05 ? 0 : pose.spread);
        // total is the length still to walk, and the last segment may be partial. Example: an arm
        // at fraction 0.5 walks 30 units, namely 14, then 13, then 3 of the next 12.
        for (int k = 0; k < len.length && total > 0; k++) {
            double step = Math.min(len[k], total) * reach;
            total -= len[k];
            r += step * Math.sin(theta);
            z -= step * Math.cos(theta);
            if (reach <= 1.05) {
                // Curl is applied after each segment, so the first segment leaves at exactly the
                // pose's spread angle.
                theta -= Math.toRadians(pose.curl);
            }
        }
        double a = Math.toRadians(angle(limb));
        // Droop is quadratic in fraction. LIMP drops the tip by 26 units but the midpoint by only
        // 6.5.
        double droop = pose.droop * fraction * fraction;
        // Angle 0 points along +y from the axis and increases toward +x.
        return new double[] {r * Math.sin(a), AXIS_Y + r * Math.cos(a) - droop, z};
    }

    private static int sum(int[] values) {
        int s = 0;
        for (int v : values) {
            s += v;
        }
        return s;
    }
}
