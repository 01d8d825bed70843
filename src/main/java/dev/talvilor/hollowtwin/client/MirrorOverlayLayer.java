/*
 * Draws two extra passes of the parent player model over a mirror figure: a white-tinted
 * translucent cracks texture and an emissive eyes texture. Only a MirrorRenderState that is not
 * shattered gets either pass. Cracks show from phase 2 on, on echoes, or while dying. Eyes show
 * from phase 2 on for non-echoes, or while dying. The eyes use a higher order than the cracks.
 */
package dev.talvilor.hollowtwin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.talvilor.TalviLor;
import dev.talvilor.hollowtwin.MirrorFigure;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * The translucent "cracks" and glowing "eyes" drawn over the mirrored player model from phase 2
 * on, using higher-{@code order} submits of the parent model. Also shown while dying, and the
 * cracks are drawn on echoes.
 */
final class MirrorOverlayLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier CRACKS = TalviLor.id("textures/entity/hollow_twin_cracks.png");
    private static final Identifier EYES = TalviLor.id("textures/entity/hollow_twin_eyes.png");

    MirrorOverlayLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        int lightCoords,
        AvatarRenderState state,
        float yRot,
        float xRot
    ) {
        // Shattered wins over everything, so a shattered figure draws nothing even while dying.
        if (!(state instanceof MirrorRenderState mirror) || mirror.shattered) {
            return;
        }

        // Dying is read from the action, not from the state's separate dying flag.
        boolean dying = mirror.action == MirrorFigure.Action.DYING;
        if (mirror.phase >= 2 || mirror.echo || dying) {
            // Dying: the cracks grow more opaque as the death plays out. Echoes draw them dimmer.
            float alpha = dying ? Mth.clamp(0.6F + mirror.actionTime / 40.0F, 0.0F, 1.0F)
                : mirror.echo ? 0.7F : 0.85F;
            // Example: actionTime 10 while dying gives 0.6 + 10/40 = 0.85. The cracks are fully
            // opaque from actionTime 16 on.
            collector.order(1).submitModel(getParentModel(), state, poseStack,
                RenderTypes.entityTranslucent(CRACKS), lightCoords, OverlayTexture.NO_OVERLAY,
                ARGB.color(alpha, 0xFFFFFF), null, state.outlineColor);
        }

        // An echo gets the eyes only while dying.
        if ((mirror.phase >= 2 && !mirror.echo) || dying) {
            // A tint of -1 has every channel at its maximum, so the eyes texture is drawn untinted
            // and fully opaque.
            collector.order(2).submitModel(getParentModel(), state, poseStack,
                RenderTypes.eyes(EYES), lightCoords, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
        }
    }
}
