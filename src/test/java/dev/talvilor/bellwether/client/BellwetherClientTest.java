/*
 * The client job, through the mod's own code: a Bellwether hatched from its spawn egg on the
 * server draws in the client's frame with its renderer's model, texture, tickets, bones and glow
 * layer, and its own boss bar draws in place of the plain one; hits on the server reach both.
 */
package dev.talvilor.bellwether.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.cache.model.BakedGeoModel;

import dev.talvilor.TalviLor;
import dev.talvilor.bellwether.Bellwether;
import dev.talvilor.bellwether.BellwetherEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class BellwetherClientTest {

    /** Far from the GameTest areas, which lie along z = 0. */
    private static final int Z = -6000;

    @TempDir
    static Path gameDir;

    @Test
    void bossDrawsInTheFrameWithItsOwnBar() {
        Launcher game = Launcher.start(gameDir, true);
        ServerLevel level = game.server().overworld();
        for (int x = -8; x <= 8; x++) {
            for (int z = -2; z <= 20; z++) level.setBlockAndUpdate(new BlockPos(x, 63, Z + z), Blocks.STONE.defaultBlockState());
        }
        ClientPacketListener client = game.joinWorld("viewer", 0.5, 64, Z + 0.5);
        ServerPlayer player = client.serverPlayer();
        // Bosses leave creative players be, so the Bellwether stands and looks on.
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Bellwether.BELLWETHER_SPAWN_EGG.get()));
        BlockPos ground = new BlockPos(0, 63, Z + 12);
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, Z + 12.5), Direction.UP, ground)));
        BellwetherEntity boss = level.getEntitiesOfClass(BellwetherEntity.class, new AABB(ground).inflate(2)).getFirst();
        try {
            for (int i = 0; i < 3; i++) game.server().tickServer();
            GameRenderer.Frame frame = Minecraft.getInstance().gameRenderer.render(0.5F);
            List<ModelSubmission> drawn = bellwether(frame);
            ModelSubmission body = drawn.getFirst();
            assertEquals(TalviLor.id("textures/entity/bellwether.png"), body.renderType().texture());
            LivingEntityRenderState state = (LivingEntityRenderState) body.state();
            assertEquals(1, state.getOrDefaultGeckolibData(BellwetherRenderer.PHASE, 0));
            assertEquals(0, state.getOrDefaultGeckolibData(BellwetherRenderer.HORN_DAMAGE, -1));
            assertTrue(body.parts().get("orbit").skipDraw(), "the orbit shows only from phase 2");
            assertEquals("eyes", drawn.get(1).renderType().name());
            assertEquals(List.of("bellwether_background", "bellwether_progress"), bar(frame.gui()));

            // A heavy blow breaks two horns (at 0.85 and 0.7 of its health); the next one is held at
            // half health, which cracks the bar.
            boss.hurtServer(level, level.damageSources().playerAttack(player), 140);
            game.server().tickServer();
            body = bellwether(Minecraft.getInstance().gameRenderer.render(0.5F)).getFirst();
            assertEquals(2, ((LivingEntityRenderState) body.state()).getOrDefaultGeckolibData(BellwetherRenderer.HORN_DAMAGE, 0));
            assertTrue(body.parts().get("horn_R_2").skipDraw() && !body.parts().get("horn_R_1").skipDraw());
            boss.damageCooldownTime = 0;
            boss.hurtServer(level, level.damageSources().playerAttack(player), 140);
            game.server().tickServer();
            assertEquals(List.of("bellwether_background", "bellwether_progress", "bellwether_cracks"),
                    bar(Minecraft.getInstance().gameRenderer.render(0.5F).gui()));
        } finally {
            boss.discard();
            player.discard();
            client.disconnect();
        }
    }

    /** The Bellwether model's submissions: the body, then its glow. */
    private static List<ModelSubmission> bellwether(GameRenderer.Frame frame) {
        Identifier model = TalviLor.id("geckolib/models/entity/bellwether.geo.json");
        List<ModelSubmission> drawn = frame.world().submissions().stream()
                .filter(s -> s instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo && geo.file().equals(model))
                .map(ModelSubmission.class::cast).toList();
        assertFalse(drawn.isEmpty(), "the Bellwether is not drawn");
        return drawn;
    }

    /** The sprites of the boss bars drawn: the mod's by path, vanilla's (the plain bar) by full id. */
    private static List<String> bar(GuiGraphicsExtractor gui) {
        return gui.drawn().stream().filter(d -> d instanceof GuiGraphicsExtractor.Sprite)
                .map(d -> ((GuiGraphicsExtractor.Sprite) d).sprite())
                .map(id -> id.getNamespace().equals(TalviLor.MOD_ID) ? id.getPath().replace("boss_bar/", "") : id.toString())
                .toList();
    }
}
