/*
 * Stand-in for Minecraft's draw collector (net.minecraft.client.renderer.SubmitNodeCollector): a
 * renderer submits what it draws here. order(n) gives a view whose submissions draw after those of
 * lower order. RecordingSubmitNodeCollector keeps the submissions.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public interface SubmitNodeCollector {
    SubmitNodeCollector order(int order);

    /**
     * The model posed from the state, at the pose stack's current pose. tintColor is ARGB; sprite,
     * when given, replaces the render type's texture.
     */
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int tintColor, @Nullable TextureAtlasSprite sprite, int outlineColor);

    /** An item's model at the pose. */
    void submitItem(PoseStack poseStack, ItemStack stack, int lightCoords);

    /** A name tag at the attachment point, relative to the pose, facing the camera. */
    void submitNameTag(PoseStack poseStack, Vec3 attachment, Component text, int lightCoords);

    /** Free-form geometry: the renderer writes vertices into the buffer it is handed. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
