/*
 * Stand-in for Minecraft's game renderer (net.minecraft.client.renderer.GameRenderer): draws a frame.
 * There is no screen, so what a frame draws is recorded: the camera sits at the player's eyes with
 * the player's view; each entity of the level (the player itself only when not in first person)
 * whose renderer would draw it has its state extracted and submitted, at its position relative to
 * the camera, to a RecordingSubmitNodeCollector; then the particles' quads are extracted; then
 * the HUD is drawn into a GuiGraphicsExtractor. Entities of types with no renderer (vanilla
 * ones, in the stand-in) are left out.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** Draws one frame, partialTick of the way from the last client tick to the next. */
    public Frame render(float partialTick) {
        RecordingSubmitNodeCollector collector = new RecordingSubmitNodeCollector();
        QuadParticleRenderState particles = new QuadParticleRenderState();
        AbstractClientPlayer player = minecraft.player;
        if (minecraft.level != null && player != null) {
            Camera camera = new Camera(player.getEyePosition(partialTick), Mth.rotLerp(partialTick, player.yRotO, player.getYRot()),
                    Mth.lerp(partialTick, player.xRotO, player.getXRot()), (float) Minecraft.GUI_WIDTH / Minecraft.GUI_HEIGHT);
            EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
            dispatcher.camera = camera;
            Frustum frustum = new Frustum(camera, minecraft.options.fov().get());
            CameraRenderState cameraState = new CameraRenderState();
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity == player && minecraft.options.getCameraType().isFirstPerson()) continue;
                submit(entity, dispatcher, frustum, camera.position(), collector, cameraState, partialTick);
            }
            particles = minecraft.particleEngine.extract(camera, partialTick);
        }
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        minecraft.gui.extractRenderState(gui);
        return new Frame(collector, particles, gui);
    }

    private static <T extends Entity> void submit(T entity, EntityRenderDispatcher dispatcher, Frustum frustum, Vec3 cam,
            SubmitNodeCollector collector, CameraRenderState cameraState, float partialTick) {
        EntityRenderer<T, ?> renderer = dispatcher.getRenderer(entity);
        if (renderer != null && renderer.shouldRender(entity, frustum, cam.x, cam.y, cam.z, partialTick)) {
            submitState(renderer, entity, collector, cameraState, cam, partialTick);
        }
    }

    private static <T extends Entity, S extends EntityRenderState> void submitState(EntityRenderer<T, S> renderer, T entity,
            SubmitNodeCollector collector, CameraRenderState cameraState, Vec3 cam, float partialTick) {
        S state = renderer.createRenderState(entity, partialTick);
        Vec3 offset = renderer.getRenderOffset(state);
        PoseStack poseStack = new PoseStack();
        poseStack.translate(state.x - cam.x + offset.x, state.y - cam.y + offset.y, state.z - cam.z + offset.z);
        renderer.submit(state, poseStack, collector, cameraState);
    }

    /** What one frame drew: the level's submissions, the particles' quads and the HUD. */
    public record Frame(RecordingSubmitNodeCollector world, QuadParticleRenderState particles, GuiGraphicsExtractor gui) {
    }
}
