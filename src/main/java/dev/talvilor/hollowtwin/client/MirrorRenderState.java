/*
 * Holds the player render state plus the mirror figure's own inputs: action and its timer, fight
 * phase, display flags and the afterimage trail. The overlay layer reads action, actionTime,
 * phase, echo and shattered.
 */
package dev.talvilor.hollowtwin.client;

import dev.talvilor.hollowtwin.MirrorFigure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** Player render state plus the mirror figure's own inputs. */
public class MirrorRenderState extends AvatarRenderState {
    public MirrorFigure.Action action = MirrorFigure.Action.NONE;
    /**
     * The overlay uses this with the DYING action to fade the cracks in.
     */
    public float actionTime;
    /** Fight phase, starting at 1. */
    public int phase = 1;
    /** Translucent copy: shows the cracks overlay but not the eyes. */
    public boolean echo;
    public boolean friendly;
    public boolean slim;
    public boolean dying;
    /**
     * When set, the overlay layer draws neither cracks nor eyes.
     */
    public boolean shattered;

    /** Echo trail: offsets relative to the live figure, plus the body yaw and alpha of each image. */
    public final List<Afterimage> afterimages = new ArrayList<>();

    /**
     * Offsets are added to the live figure's position, not absolute coordinates.
     */
    public record Afterimage(double dx, double dy, double dz, float bodyYaw, float alpha) {
    }
}
