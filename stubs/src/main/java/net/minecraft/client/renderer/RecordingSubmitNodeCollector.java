/*
 * The stand-in's own SubmitNodeCollector, no class of the game: there is no screen, so each
 * submission is kept as a plain record, in submission order, with the order it was submitted under
 * and a copy of the pose. A model's parts are kept as posed when it was submitted, by name (names
 * are unique within a model). Custom geometry is run at once and its vertices are kept.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class RecordingSubmitNodeCollector implements SubmitNodeCollector {
    private final List<Submission> submissions;
    private final int order;

    public RecordingSubmitNodeCollector() {
        this(new ArrayList<>(), 0);
    }

    private RecordingSubmitNodeCollector(List<Submission> submissions, int order) {
        this.submissions = submissions;
        this.order = order;
    }

    /** Everything submitted through this collector and its order views, in submission order. */
    public List<Submission> submissions() {
        return Collections.unmodifiableList(submissions);
    }

    @Override
    public SubmitNodeCollector order(int order) {
        return new RecordingSubmitNodeCollector(submissions, order);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int tintColor, @Nullable TextureAtlasSprite sprite, int outlineColor) {
        Map<String, Part> parts = new LinkedHashMap<>();
        model.root().children().forEach((name, part) -> addParts(name, part, parts));
        submissions.add(new ModelSubmission(order, model, state, new Matrix4f(poseStack.last().pose()), renderType,
                lightCoords, overlayCoords, tintColor, sprite, outlineColor, Collections.unmodifiableMap(parts)));
    }

    private static void addParts(String name, ModelPart part, Map<String, Part> parts) {
        parts.put(name, new Part(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
                part.xScale, part.yScale, part.zScale, part.visible, part.skipDraw));
        part.children().forEach((child, childPart) -> addParts(child, childPart, parts));
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemStack stack, int lightCoords) {
        submissions.add(new ItemSubmission(order, stack.copy(), new Matrix4f(poseStack.last().pose()), lightCoords));
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 attachment, Component text, int lightCoords) {
        Matrix4f pose = new Matrix4f(poseStack.last().pose()).translate((float) attachment.x, (float) attachment.y, (float) attachment.z);
        submissions.add(new NameTagSubmission(order, text, pose, lightCoords));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        VertexRecorder recorder = new VertexRecorder();
        renderer.render(poseStack.last(), recorder);
        submissions.add(new GeometrySubmission(order, renderType, recorder.finish()));
    }

    public sealed interface Submission permits ModelSubmission, ItemSubmission, NameTagSubmission, GeometrySubmission {
        int order();
    }

    public record ModelSubmission(int order, Model<?> model, Object state, Matrix4f pose, RenderType renderType,
            int lightCoords, int overlayCoords, int tintColor, @Nullable TextureAtlasSprite sprite, int outlineColor,
            Map<String, Part> parts) implements Submission {
    }

    /** One part as posed: offset, rotation (radians), scale, and whether it and its geometry are drawn. */
    public record Part(float x, float y, float z, float xRot, float yRot, float zRot,
            float xScale, float yScale, float zScale, boolean visible, boolean skipDraw) {
    }

    public record ItemSubmission(int order, ItemStack stack, Matrix4f pose, int lightCoords) implements Submission {
    }

    /** A name tag; the pose is at the point it is attached to. */
    public record NameTagSubmission(int order, Component text, Matrix4f pose, int lightCoords) implements Submission {
    }

    public record GeometrySubmission(int order, RenderType renderType, List<Vertex> vertices) implements Submission {
    }

    /** A vertex with its position and normal already transformed by the pose. */
    public record Vertex(float x, float y, float z, int color, float normalX, float normalY, float normalZ, float lineWidth) {
    }

    private static final class VertexRecorder implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private boolean started;
        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();
        private int color = -1;
        private float lineWidth = 1.0F;

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            flush();
            started = true;
            pose.pose().transformPosition(x, y, z, position);
            normal.set(0.0F, 0.0F, 0.0F);
            color = -1;
            lineWidth = 1.0F;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            color = argb;
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            pose.normal().transform(x, y, z, normal);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            lineWidth = width;
            return this;
        }

        private void flush() {
            if (started) {
                vertices.add(new Vertex(position.x, position.y, position.z, color, normal.x, normal.y, normal.z, lineWidth));
            }
        }

        List<Vertex> finish() {
            flush();
            started = false;
            return List.copyOf(vertices);
        }
    }
}
