/*
 * Fixed measurements of the condor's wing bones, plus the offsets of the inner and outer wing
 * hitboxes for each wing pose.
 */
package dev.talvilor.condor;

/**
 * Wing bone layout of the condor model, and the wing hitbox offsets for each wing pose.
 */
public final class WingRig {
    public static final double SHOULDER_X = 9.0;
    public static final double WING_Y = 17.0;
    public static final double SHOULDER_Z = -6.0;

    public static final int ARM = 18;
    public static final int FOREARM = 22;
    public static final int HAND = 12;
    public static final int PRIMARY = 26;

    public static final double SPAN = 10.875;

    public static final float INNER_WIDTH = 2.6F;
    public static final float OUTER_WIDTH = 2.4F;
    public static final float WING_HEIGHT = 0.8F;

    public enum Pose {
        SPREAD,
        FOLDED,
        SPRAWLED
    }

    private WingRig() {
    }

    /**
     * Offsets of the inner or outer wing hitbox for the given pose.
     */
    public static double[] hitbox(Pose pose, boolean outer) {
        // Returns three values in a new array on every call, so a caller may change it without
        // affecting later calls. The switch covers every Pose constant, so a new constant will not
        // compile until it gets a case.
        return switch (pose) {
            case SPREAD -> outer ? new double[] {68, 11, 0} : new double[] {29, 11, 3};
            case FOLDED -> outer ? new double[] {22, 6, 20} : new double[] {22, 6, 0};
            case SPRAWLED -> outer ? new double[] {68, 0, 2} : new double[] {31, 0, 3};
        };
    }
}
