/*
 * Renders a mirror figure through the player model. extractRenderState fills a MirrorRenderState
 * with skin, armour, model-part flags, cape lean, the action and its time, and afterimage offsets.
 * submit then picks the wide or slim model, draws the afterimages, and runs the normal layered
 * render. setupRotations adds the spin turn, the kneel sink and the death tremble, all driven by
 * the same action time the model uses. getModelTint colours the figure by echo, friendliness and
 * phase.
 */
package dev.talvilor.hollowtwin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.talvilor.hollowtwin.HollowTwinEntity;
import dev.talvilor.hollowtwin.MirrorFigure;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a mirror figure as a player: the player model with a borrowed skin and armour,
 * the armour/item/cape layers, an overlay layer, afterimages and a tint.
 */
public class MirrorFigureRenderer extends LivingEntityRenderer<MirrorFigure, AvatarRenderState, PlayerModel> {

    // How far the body sinks at full kneel
    private static final float KNEEL_DROP = 0.32F;

    /**
     * wide is the model handed to super. submit swaps this.model between wide and slim every
     * frame.
     */
    private final PlayerModel wide;
    private final PlayerModel slim;

    public MirrorFigureRenderer(EntityRendererProvider.Context context) {
        // The third argument is the shadow radius.
        super(context, new MirrorFigureModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.wide = this.model;
        this.slim = new MirrorFigureModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);

        // The armour models are built from the same model class as the body.
        this.addLayer(new HumanoidArmorLayer<>(this,
                ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), part -> new MirrorFigureModel(part, false)),
                context.getEquipmentRenderer()));
        this.addLayer(new PlayerItemInHandLayer<>(this));
        this.addLayer(new CapeLayer(this, context.getModelSet(), context.getEquipmentAssets()));
        this.addLayer(new MirrorOverlayLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new MirrorRenderState();
    }

    @Override
    public void extractRenderState(MirrorFigure entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, this.itemModelResolver);

        // Skin, armour and model parts come from the skin source player; without one, the default skin.
        state.leftArmPose = armPose(entity, HumanoidArm.LEFT);
        // Arm poses come from the figure's own held items, not from the skin source.
        state.rightArmPose = armPose(entity, HumanoidArm.RIGHT);
        state.id = entity.getId();
        // This is null when the owner isn't in the client level, or when there is no owner and no
        // local player.
        AbstractClientPlayer source = skinSource(entity);
        if (source != null) {
            state.skin = source.getSkin();
            state.headEquipment = armour(source, EquipmentSlot.HEAD);
            state.chestEquipment = armour(source, EquipmentSlot.CHEST);
            state.legsEquipment = armour(source, EquipmentSlot.LEGS);
            state.feetEquipment = armour(source, EquipmentSlot.FEET);
            state.showHat = source.isModelPartShown(PlayerModelPart.HAT);
            state.showJacket = source.isModelPartShown(PlayerModelPart.JACKET);
            state.showLeftPants = source.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
            state.showRightPants = source.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
            state.showLeftSleeve = source.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
            state.showRightSleeve = source.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
            state.showCape = source.isModelPartShown(PlayerModelPart.CAPE);
        } else {
            // Without a source only the skin is set; the armour and part fields are left
            // untouched.
            state.skin = DefaultPlayerSkin.getDefaultSkin();
        }

        // Cape lean follows horizontal movement speed.
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        // Horizontal distance per tick times 160, clamped to 0–100. For example, moving 0.25
        // blocks per tick gives a lean of 40.
        state.capeLean = Mth.clamp((float) Math.sqrt(Mth.square(dx) + Mth.square(dz)) * 160, 0, 100);
        state.capeFlap = 0;
        state.capeLean2 = 0;

        // The cast holds because createRenderState always makes a MirrorRenderState.
        MirrorRenderState m = (MirrorRenderState) state;
        m.action = entity.getAction();
        m.actionTime = entity.actionTime(partialTick);
        m.phase = entity.getPhase();
        m.echo = entity.isEcho();
        m.friendly = entity.skinOwner() != null;
        // submit reads this to choose the slim or wide model.
        m.slim = state.skin.model() == PlayerModelType.SLIM;
        m.dying = m.action == MirrorFigure.Action.DYING || entity.deathTime > 0;
        // Only a HollowTwinEntity 40 or more ticks into its death is marked shattered; submit then
        // draws nothing for it.
        m.shattered = entity instanceof HollowTwinEntity && entity.deathTime >= HollowTwinEntity.SHATTER_TICK;
        if (m.dying) state.hasRedOverlay = false; // no hit flash while dying
        // While DYING, the action time follows deathTime, so the kneel and tremble curves start
        // from the death itself.
        if (m.action == MirrorFigure.Action.DYING) m.actionTime = entity.deathTime + partialTick;

        // Afterimages: earlier positions relative to the current one, fading out over 9 ticks.
        m.afterimages.clear();
        // The list was just cleared, so it holds only this frame's ghosts that are still visible.
        for (var g : entity.ghosts) {
            float age = entity.tickCount - g.born() + partialTick;
            // Alpha starts at 0.45 and falls linearly to 0 at age 9; at age 3 it is 0.3. Ghosts
            // below 0.02, past about 8.6 ticks, are dropped.
            float alpha = 0.45F * (1 - age / 9F);
            if (alpha > 0.02F) {
                // Offsets are stored relative to the current render position, so submitAfterimage
                // translates by them directly.
                m.afterimages.add(new MirrorRenderState.Afterimage(
                        g.x() - state.x, g.y() - state.y, g.z() - state.z, g.bodyYaw(), alpha));
            }
        }
    }

    /** Whose skin to wear: the skin owner, the local player when there is none, or nobody. */
    private static AbstractClientPlayer skinSource(MirrorFigure entity) {
        Minecraft mc = Minecraft.getInstance();
        UUID owner = entity.skinOwner();
        // With no owner the local player's skin is worn, and that may itself be null.
        if (owner == null) return mc.player;
        return mc.level != null && mc.level.getPlayerByUUID(owner) instanceof AbstractClientPlayer p ? p : null;
    }

    /** A copy of the borrowed slot item, or EMPTY where vanilla wouldn't render armor at all. */
    private static ItemStack armour(AbstractClientPlayer player, EquipmentSlot slot) {
        ItemStack stack = player.getItemBySlot(slot);
        // A copy is stored, so the render state doesn't hold the player's live stack.
        return (HumanoidArmorLayer.shouldRender(stack, slot) ? stack.copy() : ItemStack.EMPTY);
    }

    private static HumanoidModel.ArmPose armPose(MirrorFigure entity, HumanoidArm arm) {
        // The main arm maps to the main hand; the other arm maps to the off hand.
        InteractionHand hand = arm == entity.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = entity.getItemInHand(hand);
        if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        // Only block and bow use animations get their own poses; any other held item, used or not,
        // poses as ITEM.
        if (entity.isUsingItem() && entity.getUsedItemHand() == hand) {
            ItemUseAnimation anim = stack.getUseAnimation();
            if (anim == ItemUseAnimation.BLOCK) return HumanoidModel.ArmPose.BLOCK;
            if (anim == ItemUseAnimation.BOW) return HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        MirrorRenderState m = (MirrorRenderState) state;
        // A shattered figure draws nothing at all, not even afterimages or layers.
        if (m.shattered) return;

        // The model is set before both the afterimages and super, so all of them draw with the
        // model matching the skin.
        this.model = m.slim ? this.slim : this.wide;
        for (MirrorRenderState.Afterimage a : m.afterimages) {
            submitAfterimage(m, a, poseStack, collector);
        }
        super.submit(state, poseStack, collector, camera);
    }

    /**
     * One afterimage: the model with the usual entity transform at the recorded offset and yaw,
     * drawn translucent and tinted, without layers.
     */
    private void submitAfterimage(MirrorRenderState state, MirrorRenderState.Afterimage a,
                                  PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.translate(a.dx(), a.dy(), a.dz());
        // These steps repeat the entity transform: turn by 180 minus yaw, flip, apply the player
        // scale, then shift down 1.501. Each ghost is posed like the live body.
        poseStack.rotateDegrees(Axis.YP, 180.0F - a.bodyYaw());
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // Afterimages switch from a pale blue to a violet hue from phase 2 on.
        int colour = ARGB.color(a.alpha(), state.phase >= 2 ? 0xB89CFF : 0xA8E4FF);
        collector.submitModel(this.model, state, poseStack, RenderTypes.entityTranslucent(getTextureLocation(state)),
                state.lightCoords, OverlayTexture.NO_OVERLAY, colour, null, 0);
        poseStack.popPose();
    }

    /** The spin turns the whole body three times over the action (one turn per 10 ticks). */
    @Override
    protected void setupRotations(AvatarRenderState state, PoseStack poseStack, float bodyRot, float entityScale) {
        poseStack.rotateDegrees(Axis.YP, 180.0F - bodyRot);
        if (state instanceof MirrorRenderState m) {
            float t = m.actionTime;
            // The body turns 36 degrees per tick from tick 8 to 38, which is 1080 degrees, or
            // three full turns.
            if (m.action == MirrorFigure.Action.SPIN && t >= 8 && t <= 38) {
                poseStack.rotateDegrees(Axis.YP, -(t - 8) * 36.0F);
            }
            // The kneels, shared with the model's poses so the body sinks as the legs fold
            float kneel = m.action == MirrorFigure.Action.TOTEM
                    ? MirrorFigureModel.kneel(MirrorFigureModel.Kneel.TOTEM, t)
                    : m.action == MirrorFigure.Action.DYING ? MirrorFigureModel.kneel(MirrorFigureModel.Kneel.DYING, t) : 0F;
            // A full kneel lowers the body 0.32; at k=0.5 it drops 0.16.
            if (kneel > 0) poseStack.translate(0.0F, -MirrorFigureRenderer.KNEEL_DROP * kneel, 0.0F);
            // Death tremble, growing after tick 20 of dying
            if (m.action == MirrorFigure.Action.DYING && t > 20) {
                // The amplitude grows 0.03 per 20 ticks past tick 20; at t=30 it is 0.015.
                float amp = (t - 20) / 20F * 0.03F;
                poseStack.translate(Mth.sin(state.ageInTicks * 7) * amp, 0.0F, Mth.cos(state.ageInTicks * 6) * amp);
            }
        }
    }

    // player-sized scale
    @Override
    protected void scale(AvatarRenderState state, PoseStack poseStack) {
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }

    // sink crouching figures by 2 pixels, like a sneaking player
    @Override
    public Vec3 getRenderOffset(AvatarRenderState state) {
        Vec3 offset = super.getRenderOffset(state);
        // Two pixels is 2/16 of a block, scaled by the entity's scale.
        return state.isCrouching ? offset.add(0.0, state.scale * -2.0F / 16.0, 0.0) : offset;
    }

    /**
     * Tint by kind and phase: echoes are translucent, friendly and hostile ones in different
     * hues; otherwise a light wash that shifts from phase 2 on.
     */
    @Override
    protected int getModelTint(AvatarRenderState state) {
        MirrorRenderState m = (MirrorRenderState) state;
        // Echoes use an alpha of 0xA0 for translucency; otherwise the tint is opaque.
        if (m.echo) return m.friendly ? 0xA0D0FFD8 : 0xA0C0D0FF;
        return m.phase >= 2 ? 0xFFD4C4F4 : 0xFFF0F4FF;
    }

    /** Names are shown only for figures with a custom name. */
    @Override
    protected boolean shouldShowName(MirrorFigure entity, double distanceToCameraSq) {
        // A custom name is required, and the base renderer's distance and visibility checks must
        // also pass.
        return entity.hasCustomName() && super.shouldShowName(entity, distanceToCameraSq);
    }
}
