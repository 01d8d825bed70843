/*
 * Stand-in for Minecraft's player model (net.minecraft.client.model.player.PlayerModel): the humanoid
 * model with the skin's outer layers (hat, jacket, sleeves, trouser legs) over the head, body and
 * limbs, each shown as the render state says. Slim arms are taken and not kept: the stand-in has
 * no geometry for them to change.
 */
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        head.getChild("hat").visible = state.showHat;
        body.getChild("jacket").visible = state.showJacket;
        leftArm.getChild("left_sleeve").visible = state.showLeftSleeve;
        rightArm.getChild("right_sleeve").visible = state.showRightSleeve;
        leftLeg.getChild("left_pants").visible = state.showLeftPants;
        rightLeg.getChild("right_pants").visible = state.showRightPants;
    }
}
