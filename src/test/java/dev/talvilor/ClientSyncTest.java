/*
 * The rules the client job rests on, with a client joined to a player on the server: a copy takes
 * on the synced values the server changes (its own onSyncedDataUpdated running), particles the
 * server sends are made by their registered providers (with a count of 0 the offsets are the
 * velocity), a copy and its boss bar come and go with the tracking range and with removal, the
 * death puff comes as an entity event, and an entity behind the camera is not drawn. Every entity
 * type of the mod draws in a frame, a GeckoLib one with its model's placeholder assets.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.bellwether.Bellwether;
import dev.talvilor.hollowtwin.HollowMirrorItem;
import dev.talvilor.hollowtwin.MirrorEcho;
import dev.talvilor.hollowtwin.MirrorFigure;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.PlainParticle;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.Submission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class ClientSyncTest {

    /** Far from the GameTest areas, which lie along z = 0. */
    private static final int Z = -7000;

    @TempDir
    static Path gameDir;

    private Launcher game;
    private ServerLevel level;
    private ClientPacketListener client;

    @BeforeEach
    void join() {
        game = Launcher.start(gameDir, true);
        level = game.server().overworld();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) level.setBlockAndUpdate(new BlockPos(x, 63, Z + z), Blocks.STONE.defaultBlockState());
        }
        client = game.joinWorld("viewer", 0.5, 64, Z + 0.5);
    }

    @AfterEach
    void leave() {
        client.serverPlayer().discard();
        client.disconnect();
    }

    /** An echo's copy shows its owner's skin and follows its action, restarting its own clock. */
    @Test
    void copyTakesTheSyncedValues() {
        MirrorEcho echo = HollowMirrorItem.summon(level, client.serverPlayer());
        game.server().tickServer();
        MirrorEcho copy = (MirrorEcho) client.copyOf(echo);
        assertNotNull(copy);
        assertTrue(copy.level().isClientSide() && copy.getId() == echo.getId());
        assertEquals(client.serverPlayer().getUUID(), copy.skinOwner());
        // The summoning's 18 shards, each made by the mod's provider.
        assertEquals(18, particles("MirrorShard"));

        Husk husk = EntityTypes.HUSK.create(level, EntitySpawnReason.TRIGGERED);
        husk.snapTo(echo.getX(), 64, Z + 3.5, 0, 0);
        level.addFreshEntity(husk);
        for (int i = 0; i < 100 && echo.getAction() == MirrorFigure.Action.NONE; i++) game.server().tickServer();
        assertEquals(echo.getAction(), copy.getAction());
        assertTrue(copy.actionTime(0) <= 1 && copy.tickCount > 1, "the copy's clock restarts with its action");
        echo.discard();
        husk.discard();
        game.server().tickServer();
        assertNull(client.copyOf(echo));
        assertTrue(copy.isRemoved());
    }

    /** A toll ring sent with a count of 0 flies at the offsets given and lives until it reaches its radius. */
    @Test
    void sentParticlesTakeTheOffsetsAsVelocity() {
        // 5.5 blocks at 0.55 a tick: 10 ticks.
        level.sendParticles(Bellwether.TOLL_RING.get(), 0.5, 64.5, Z + 4.5, 0, 0.55, 5.5, 0.0, 1.0);
        level.sendParticles(ParticleTypes.SMOKE, 0.5, 64.5, Z + 4.5, 5, 0.2, 0.2, 0.2, 0.01);
        assertEquals(1, particles("TollRing"));
        assertEquals(5, Minecraft.getInstance().particleEngine.particles().stream().filter(PlainParticle.class::isInstance).count());
        for (int i = 0; i < 10; i++) game.server().tickServer();
        assertEquals(1, particles("TollRing"));
        game.server().tickServer();
        assertEquals(0, particles("TollRing"));
    }

    /**
     * A boss out of range has no copy and shows no bar; in range both come, and both go when it is
     * removed. A husk's death puff reaches its copy as an entity event. Behind the camera nothing
     * is drawn.
     */
    @Test
    void copiesComeAndGoWithRangeAndRemoval() {
        Entity boss = Bellwether.BELLWETHER.get().create(level, EntitySpawnReason.TRIGGERED);
        // Its tracking range is 10 chunks, 160 blocks.
        boss.snapTo(0.5, 64, Z + 170.5, 180, 0);
        level.addFreshEntity(boss);
        game.server().tickServer();
        assertNull(client.copyOf(boss));
        assertTrue(Minecraft.getInstance().gui.getBossOverlay().events().isEmpty());
        boss.teleportTo(0.5, 64, Z - 5.5);
        game.server().tickServer();
        assertNotNull(client.copyOf(boss));
        assertEquals(1, Minecraft.getInstance().gui.getBossOverlay().events().size());
        assertTrue(Minecraft.getInstance().gameRenderer.render(0.5F).world().submissions().isEmpty(), "the boss is behind the camera");
        boss.discard();
        game.server().tickServer();
        assertNull(client.copyOf(boss));
        assertTrue(Minecraft.getInstance().gui.getBossOverlay().events().isEmpty());

        Husk husk = EntityTypes.HUSK.create(level, EntitySpawnReason.TRIGGERED);
        husk.snapTo(0.5, 64, Z + 3.5, 0, 0);
        level.addFreshEntity(husk);
        husk.setNoAi(true);
        game.server().tickServer();
        Entity copy = client.copyOf(husk);
        husk.hurtServer(level, level.damageSources().generic(), 1000);
        for (int i = 0; i < 25 && !husk.isRemoved(); i++) game.server().tickServer();
        game.server().tickServer();
        assertTrue(copy.isRemoved());
        assertEquals(20, Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof PlainParticle plain && plain.type() == ParticleTypes.POOF).count());
    }

    @Test
    void everyModEntityDraws() {
        // The renderers are the mod's: the stand-in has none for vanilla entities.
        for (EntityType<?> type : game.renderers().keySet()) {
            Entity entity = type.create(level, EntitySpawnReason.TRIGGERED);
            entity.snapTo(0.5, 64, Z + 4.5, 180, 0);
            if (entity instanceof Mob mob) mob.setNoAi(true);
            level.addFreshEntity(entity);
            game.server().tickServer();
            List<Submission> drawn = Minecraft.getInstance().gameRenderer.render(0.5F).world().submissions();
            if (!entity.isRemoved() && game.renderers().get(type) instanceof GeoEntityRenderer<?, ?> renderer) {
                Identifier model = renderer.getGeoModel().getModelResource();
                assertTrue(drawn.stream().anyMatch(d -> d instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo
                        && geo.file().equals(model)), type + " is not drawn");
            }
            entity.discard();
        }
    }

    private static long particles(String kind) {
        return Minecraft.getInstance().particleEngine.particles().stream()
                .map(Particle::getClass).filter(c -> c.getSimpleName().equals(kind)).count();
    }
}
