/*
 * Stand-in for Minecraft's humanoid mob renderer (net.minecraft.client.renderer.entity.HumanoidMobRenderer),
 * reduced to the shared extraction of humanoid state.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public abstract class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    /** Crouching, and copies of the worn armour and of the items in the right and left hands. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver itemModelResolver) {
        state.isCrouching = entity.isCrouching();
        boolean rightMain = entity.getMainArm() == HumanoidArm.RIGHT;
        state.rightHandItem = (rightMain ? entity.getMainHandItem() : entity.getOffhandItem()).copy();
        state.leftHandItem = (rightMain ? entity.getOffhandItem() : entity.getMainHandItem()).copy();
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
    }
}
