/*
 * Stand-in for Minecraft's held-item layer for players (net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer):
 * submits the item in each hand at that arm of the parent model (the arm part's offset, in
 * model units of 1/16 block).
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemStack;

public class PlayerItemInHandLayer<S extends AvatarRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public PlayerItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {
        submitHand(poseStack, collector, lightCoords, state.rightHandItem, getParentModel().rightArm);
        submitHand(poseStack, collector, lightCoords, state.leftHandItem, getParentModel().leftArm);
    }

    private static void submitHand(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, ItemStack item, ModelPart arm) {
        if (item.isEmpty()) return;
        poseStack.pushPose();
        poseStack.translate(arm.x / 16.0F, arm.y / 16.0F, arm.z / 16.0F);
        collector.submitItem(poseStack, item, lightCoords);
        poseStack.popPose();
    }
}
