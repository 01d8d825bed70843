/*
 * Stand-in for Minecraft's armour layer (net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer):
 * armour drawn over a humanoid from its armour models and equipment textures. The stand-in has no
 * such textures, so it keeps neither and submits nothing.
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer, ArmorModelSet<A> armorModels, EquipmentLayerRenderer equipmentRenderer) {
        super(renderer);
    }

    /** Whether a stack in the slot is drawn as armour: here, any stack that is not empty. */
    public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
        return !stack.isEmpty();
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {
    }
}
