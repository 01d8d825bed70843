/*
 * Poses a player model from a MirrorRenderState. After the vanilla pose is set, setupAnim picks
 * one routine by the current action. Each routine blends or overwrites part rotations and offsets
 * as curves over the action's elapsed ticks. Every curve is built from span, which maps a tick
 * window to 0–1 progress, and ease, a smoothstep. The result then lerps from the vanilla value
 * toward a target. The kneel curve and its enum are package-visible so the renderer can sink the
 * body in step with the folded legs.
 */
package dev.talvilor.hollowtwin.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

/**
 * Player model posed from a {@link MirrorRenderState}. Each action is a keyframe curve over the
 * action's elapsed ticks, layered on top of the vanilla player pose.
 */
public class MirrorFigureModel extends PlayerModel {

    public MirrorFigureModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        // This must run first, because most routines lerp from the values vanilla just wrote, such
        // as rightArm.xRot.
        super.setupAnim(state);
        // Any other render state keeps the plain vanilla pose.
        if (!(state instanceof MirrorRenderState m)) return;

        float t = m.actionTime;
        switch (m.action) {
            case SLASH_1 -> slash(t, 1.1F, -1.2F, -1.45F);   // swing right, then follow through left
            case SLASH_2 -> slash(t, -1.3F, 1.1F, -1.35F);   // backhand, then the return cut
            case SLASH_3 -> overhead(t, 7F, 9.5F, 12F, 16F);
            case AXE -> overhead(t, 6F, 8.5F, 11F, 16F);
            case CRIT -> crit(t);
            case LUNGE_WINDUP -> lungeWindup(t);
            case LUNGE -> lunge(t);
            case SPIN -> spin(t);
            case SHIELD_BROKEN -> shieldBroken(t);
            case PEARL -> pearl(t);
            // CLUTCH is a fixed pose with no time curve.
            case CLUTCH -> rightArm.xRot = -1.1F;
            case EAT -> eat(t);
            case TOTEM -> totem(t);
            case SUMMON -> summon(t);
            case DYING -> dying(t);
            default -> { /* neutral posture */ }
        }
    }

    // -- strikes -----------------------------------------------------------

    /** A single sword cut: drawn back (windup), a fast slash, then a return to zero. */
    private void slash(float t, float from, float to, float armPitch) {
        float yaw;
        // Windup runs over ticks 0–4, the slash over 4–6.5, and recovery over 7–10. Between 6.5
        // and 7 the span is still 0, so yaw holds at `to`. For SLASH_1 at t=5.25, ease(0.5)=0.5
        // and yaw = lerp(0.5, 1.1, -1.2) = -0.05.
        if (t < 4f) yaw = Mth.lerp(ease(span(t, 0, 4)), 0, from);       // windup cock
        else if (t < 6.5f) yaw = Mth.lerp(ease(span(t, 4, 6.5f)), from, to); // the slash
        else yaw = Mth.lerp(ease(span(t, 7, 10)), to, 0);               // recover

        // The weapon arm rises over the first ticks and drops back at the end.
        float engage = Math.min(span(t, 0, 2), 1 - span(t, 8, 10));
        // engage is the lower of a rise ramp and a fall ramp. It is 0 at tick 0, 1 from tick 2 to
        // tick 8, and 0.5 at tick 9.
        rightArm.xRot = Mth.lerp(engage, rightArm.xRot, armPitch);
        // twist below adds 0.45·yaw on top, so the right arm's yaw ends at 1.45·yaw.
        rightArm.yRot = yaw;
        rightArm.zRot = 0;
        leftArm.xRot = Mth.lerp(engage, leftArm.xRot, -0.3F);
        leftArm.zRot = -0.25F * engage; // off-hand balances outward
        // twist also moves both arm pivots around a 5-unit circle to follow the body.
        twist(yaw * 0.45F);
        rightLeg.xRot = Mth.lerp(engage, rightLeg.xRot, -0.35F); // plant the forward foot
        leftLeg.xRot = Mth.lerp(engage, leftLeg.xRot, 0.3F);
    }

    /** An overhead chop: raise, slam, hold, recover. */
    private void overhead(float t, float rise, float slam, float staggerEnd, float recover) {
        float up = ease(span(t, 0, rise));                 // raise high overhead
        float down = ease(span(t, rise, slam));            // the slam, through impact
        float back = ease(span(t, staggerEnd, recover));   // back to guard

        // The arm is a nested lerp: vanilla up to -2.9 while raising, then down to -0.5 on the
        // slam. For AXE at t=7.25, up=1 and down=ease(0.5)=0.5, so arm = -1.7.
        float arm = Mth.lerp(down, Mth.lerp(up, rightArm.xRot, -2.9F), -0.5F);
        // rightArm.xRot still holds the vanilla value here, so recovery eases back to the vanilla
        // pose.
        rightArm.xRot = Mth.lerp(back, arm, rightArm.xRot);
        rightArm.yRot = 0;
        rightArm.zRot = 0;
        leftArm.xRot = -0.4F * (1 - back);
        leftArm.zRot = -0.4F * (1 - back);
        // While raising, down is 0 and the lean is -0.12·up (backward); at impact it reaches
        // +0.35. Both fade out as back rises.
        float lean = Mth.lerp(down, -0.12F * up, 0.35F) * (1 - back);
        // Only forward leans go through lean(), which also shifts part offsets; a backward lean
        // just tilts the body.
        if (lean > 0) lean(lean); else body.xRot = lean; // backward on the raise, forward on impact
        head.xRot += 0.2F * down * (1 - back);
        rightLeg.xRot = Mth.lerp(down * (1 - back), rightLeg.xRot, -0.55F);
        leftLeg.xRot = Mth.lerp(down * (1 - back), leftLeg.xRot, 0.35F);
    }

    /** The crit: a jumping two-handed plunge. */
    private void crit(float t) {
        float raise = ease(span(t, 0, 6));
        float plunge = ease(span(t, 10, 13));
        // There is no recovery window, so the arm holds at -0.4 once the plunge ends at tick 13.
        float arm = Mth.lerp(plunge, Mth.lerp(raise, rightArm.xRot, -2.9F), -0.4F);
        rightArm.xRot = arm;
        rightArm.yRot = 0;
        leftArm.xRot = -0.6F * raise;
        leftArm.zRot = -0.5F * raise;
        // At full plunge the legs keep 40% of their tuck.
        float tuck = raise * (1 - plunge * 0.6F);
        rightLeg.xRot = -0.75F * tuck; // legs tucked while airborne
        leftLeg.xRot = -0.3F * tuck;
        if (plunge > 0) lean(0.4F * plunge);
    }

    /** Gather for the lunge, with a faint tremble while it holds. */
    private void lungeWindup(float t) {
        float e = ease(span(t, 0, 6));
        // The tremble starts only after the gather completes at tick 6.
        float shake = t > 6 ? Mth.sin(t * 3F) * 0.03F : 0;
        rightArm.xRot = Mth.lerp(e, rightArm.xRot, -1.4F) + shake;
        rightArm.yRot = 0.1F * e;
        // The pivot is offset with += so this adds to the vanilla position.
        rightArm.z += 3 * e; // drawn back
        leftArm.xRot = -1.3F * e;
        leftArm.yRot = -0.25F * e;
        lean(0.35F * e);
        rightLeg.xRot = 0.55F * e;
        leftLeg.xRot = -0.6F * e;
    }

    /** The lunge itself: a single forward thrust. */
    private void lunge(float t) {
        float thrust = ease(span(t, 0, 2));
        // back stays 1 until tick 8, then eases to 0 at tick 15, scaling the whole pose out.
        float back = 1 - ease(span(t, 8, 15));
        rightArm.xRot = Mth.lerp(back, rightArm.xRot, -1.55F);
        rightArm.yRot = 0;
        // The z offset starts at +3, matching the windup's draw-back, and snaps to -3 within 2
        // ticks; at t=1 it passes 0.
        rightArm.z += Mth.lerp(thrust, 3F, -3F) * back; // snap forward, recover
        leftArm.xRot = 0.6F * back;
        leftArm.zRot = -0.3F * back;
        lean(0.45F * back);
        rightLeg.xRot = 0.8F * back;
        leftLeg.xRot = -0.9F * back;
    }

    // -- theatrics ---------------------------------------------------------

    /** The spin: both arms held out while the renderer turns the body. */
    private void spin(float t) {
        // Arms extend over ticks 0–8 and drop over 38–44. This brackets the renderer's body turn,
        // which runs from 8 to 38.
        float out = ease(span(t, 0, 8)) * (1 - ease(span(t, 38, 44)));
        rightArm.xRot = Mth.lerp(out, rightArm.xRot, -0.2F);
        rightArm.zRot = 1.45F * out;
        leftArm.xRot = Mth.lerp(out, leftArm.xRot, -0.2F);
        leftArm.zRot = -1.45F * out;
        // The forward lean applies only while the arms are still extending.
        if (t < 8) lean(0.25F * ease(span(t, 0, 8)));
        // Dizzy head sway after the spin.
        if (t > 38) {
            // The sway fades linearly, with no easing, from 1 at tick 38 to 0 at tick 46.
            float dizzy = 1 - span(t, 38, 46);
            head.zRot = Mth.sin(t * 0.8F) * 0.25F * dizzy;
            head.xRot += 0.2F * dizzy;
        }
    }

    /** The shield-broken stagger: leaning back with flailing arms. */
    private void shieldBroken(float t) {
        // Full stagger lasts until tick 18, then decays linearly to 0 at tick 30.
        float stagger = 1 - span(t, 18, 30);
        body.xRot = -0.2F * stagger;
        head.xRot = Mth.lerp(stagger, head.xRot, -0.4F);
        rightArm.xRot = -0.3F + Mth.sin(t * 0.6F) * 0.6F * stagger;
        leftArm.xRot = Mth.sin(t * 0.9F) * 0.4F * stagger;
        leftArm.zRot = -0.9F * stagger;
    }

    /** The pearl throw: wind back, whip forward. */
    private void pearl(float t) {
        float back = ease(span(t, 0, 4));
        float whip = ease(span(t, 4, 6));
        float rest = ease(span(t, 6, 10));
        // The arm swings back to +0.9, whips to -2.4, and then rest returns it to the vanilla
        // value that rightArm.xRot still holds.
        float arm = Mth.lerp(whip, Mth.lerp(back, rightArm.xRot, 0.9F), -2.4F);
        rightArm.xRot = Mth.lerp(rest, arm, rightArm.xRot);
        rightArm.yRot = 0.2F * back * (1 - rest);
        leftArm.xRot = -0.5F * back * (1 - rest);
    }

    /** Eating: the hand held at the mouth, with a little head bob. */
    private void eat(float t) {
        float e = ease(span(t, 0, 3));
        // The target itself oscillates, so the hand bobs in time with the head.
        rightArm.xRot = Mth.lerp(e, rightArm.xRot, -1.7F + Mth.sin(t * 1.6F) * 0.12F);
        rightArm.yRot = -0.55F * e;
        head.xRot += Mth.sin(t * 1.6F) * 0.06F * e;
    }

    // -- phase transitions -------------------------------------------------

    /** Kneel, raise the totem, then throw the arms out and look up. */
    private void totem(float t) {
        // This is the same curve the renderer uses to lower the body.
        float k = kneel(Kneel.TOTEM, t);
        kneelPose(k);
        // Hold the totem aloft, then lower it.
        float hold = ease(span(t, 2, 8)) * (1 - ease(span(t, 14, 20)));
        leftArm.xRot = Mth.lerp(hold, leftArm.xRot, -2.0F);
        // Arms spread and head tilted back, then settling again.
        float flinch = ease(span(t, 30, 38)) * (1 - ease(span(t, 50, 58)));
        // This adds to the zRot that kneelPose already set.
        rightArm.zRot += 0.8F * flinch;
        leftArm.zRot -= 0.8F * flinch;
        head.xRot = Mth.lerp(flinch, head.xRot, -0.7F);
    }

    /** Summoning: the right arm raised overhead, head tilted up. */
    private void summon(float t) {
        float raise = ease(span(t, 0, 5)) * (1 - ease(span(t, 20, 26)));
        rightArm.xRot = Mth.lerp(raise, rightArm.xRot, -3.0F);
        rightArm.yRot = 0;
        head.xRot = Mth.lerp(raise, head.xRot, -0.5F);
        leftArm.zRot = -0.5F * raise;
    }

    // -- death -------------------------------------------------------------

    private void dying(float t) {
        float k = kneel(Kneel.DYING, t);
        kneelPose(k);
        // The head drops in step with the kneel.
        head.xRot = Mth.lerp(k, head.xRot, 0.5F);
        rightArm.xRot = 0.1F * k;
        rightArm.zRot = 0.2F * k;
        leftArm.zRot = -0.15F * k;
    }

    /** Shared kneel: legs folded, arms limp. */
    private void kneelPose(float k) {
        // With no kneel, returning early keeps the vanilla legs, body and arm zRot instead of
        // zeroing them.
        if (k <= 0) return;
        rightLeg.xRot = Mth.lerp(k, rightLeg.xRot, 1.0F);
        leftLeg.xRot = Mth.lerp(k, leftLeg.xRot, -1.25F);
        body.xRot = 0.2F * k;
        rightArm.xRot = Mth.lerp(k, rightArm.xRot, 0.2F);
        rightArm.zRot = 0.15F * k;
    }

    /**
     * The kneel shared by the totem and the death. On the totem it rises again after a while;
     * on the death it holds.
     */
    enum Kneel { TOTEM, DYING }

    /**
     * TOTEM kneels over ticks 0–8 and rises over 26–36. DYING folds over ticks 4–14 and then holds
     * at 1.
     */
    static float kneel(Kneel which, float t) {
        return switch (which) {
            case TOTEM -> ease(span(t, 0, 8)) * (1 - ease(span(t, 26, 36)));
            case DYING -> ease(span(t, 4, 14));
        };
    }

    // -- shared helpers ----------------------------------------------------

    /** Body twist carrying the arms around. */
    private void twist(float yaw) {
        body.yRot = yaw;
        // The arm pivots sit on a radius-5 circle. At yaw 0 this gives rightArm.x=-5 and
        // leftArm.x=5, with z=0.
        rightArm.z = Mth.sin(yaw) * 5;
        rightArm.x = -Mth.cos(yaw) * 5;
        leftArm.z = -Mth.sin(yaw) * 5;
        leftArm.x = Mth.cos(yaw) * 5;
        rightArm.yRot += yaw;
        leftArm.yRot += yaw;
        head.yRot += yaw * 0.3F; // the eyes follow the strike
    }

    /** Lean the torso forward, lowering and pushing the parts. */
    private void lean(float f) {
        // A lean of f=0.5 gives the full offsets: body and arms down 3.2, head down 4.2, legs back
        // 4. At f=0.25 each offset is half that.
        float c = f / 0.5F; // offsets scale with the lean angle
        body.xRot = f;
        body.y += 3.2F * c;
        head.y += 4.2F * c;
        rightArm.y += 3.2F * c;
        leftArm.y += 3.2F * c;
        rightLeg.z += 4 * c;
        leftLeg.z += 4 * c;
    }

    /** Normalized 0-1 progress through [from, to]. */
    static float span(float t, float from, float to) {
        // Before the window the result is 0 and after it 1. For example, span(5, 4, 6.5) = 0.4.
        return Mth.clamp((t - from) / (to - from), 0, 1);
    }

    /** Smoothstep: accelerates into an action and settles out of it. */
    static float ease(float x) {
        // ease(0)=0, ease(0.5)=0.5 and ease(1)=1, while ease(0.25)=0.15625, so motion is slow at
        // both ends.
        return x * x * (3 - 2 * x);
    }
}
