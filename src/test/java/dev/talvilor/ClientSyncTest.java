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

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.PlainParticle;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.Submission;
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
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientSyncTest {

    private final Site site = new Site().fill(-6, 0, -6, 6, 0, 6, Blocks.STONE);
    private final View view = new View(site, false);
    private final ServerLevel level = site.level;
    private final ClientPacketListener client = view.client;

    @AfterEach
    void leave() {
        view.leave();
    }

    /** An echo's copy shows its owner's skin and follows its action, restarting its own clock. */
    @Test
    void copyTakesTheSyncedValues() {
        MirrorEcho echo = HollowMirrorItem.summon(level, client.serverPlayer());
        site.tick(1);
        MirrorEcho copy = (MirrorEcho) client.copyOf(echo);
        assertNotNull(copy);
        assertTrue(copy.level().isClientSide() && copy.getId() == echo.getId());
        assertEquals(client.serverPlayer().getUUID(), copy.skinOwner());
        // The summoning's 18 shards, each made by the mod's provider.
        assertEquals(18, View.particles("MirrorShard"));

        Husk husk = site.spawn(EntityTypes.HUSK, echo.getX() - site.origin.getX(), 1, 3.5);
        for (int i = 0; i < 100 && echo.getAction() == MirrorFigure.Action.NONE; i++) site.tick(1);
        assertEquals(echo.getAction(), copy.getAction());
        assertTrue(copy.actionTime(0) <= 1 && copy.tickCount > 1, "the copy's clock restarts with its action");
        echo.discard();
        husk.discard();
        site.tick(1);
        assertNull(client.copyOf(echo));
        assertTrue(copy.isRemoved());
    }

    /** A toll ring sent with a count of 0 flies at the offsets given and lives until it reaches its radius. */
    @Test
    void sentParticlesTakeTheOffsetsAsVelocity() {
        // 5.5 blocks at 0.55 a tick: 10 ticks.
        Vec3 at = site.at(0.5, 1.5, 4.5);
        level.sendParticles(Bellwether.TOLL_RING.get(), at.x, at.y, at.z, 0, 0.55, 5.5, 0.0, 1.0);
        level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 5, 0.2, 0.2, 0.2, 0.01);
        assertEquals(1, View.particles("TollRing"));
        assertEquals(5, Minecraft.getInstance().particleEngine.particles().stream().filter(PlainParticle.class::isInstance).count());
        site.tick(10);
        assertEquals(1, View.particles("TollRing"));
        site.tick(1);
        assertEquals(0, View.particles("TollRing"));
    }

    /**
     * A boss out of range has no copy and shows no bar; in range both come, and both go when it is
     * removed. A husk's death puff reaches its copy as an entity event. Behind the camera nothing
     * is drawn.
     */
    @Test
    void copiesComeAndGoWithRangeAndRemoval() {
        // Its tracking range is 10 chunks, 160 blocks.
        Entity boss = site.spawn(Bellwether.BELLWETHER.get(), 0.5, 1, 170.5, 180);
        site.tick(1);
        assertNull(client.copyOf(boss));
        assertTrue(Minecraft.getInstance().gui.getBossOverlay().events().isEmpty());
        site.teleport(boss, 0.5, 1, -5.5);
        site.tick(1);
        assertNotNull(client.copyOf(boss));
        assertEquals(1, Minecraft.getInstance().gui.getBossOverlay().events().size());
        assertTrue(View.frame().world().submissions().isEmpty(), "the boss is behind the camera");
        boss.discard();
        site.tick(1);
        assertNull(client.copyOf(boss));
        assertTrue(Minecraft.getInstance().gui.getBossOverlay().events().isEmpty());

        Husk husk = site.still(EntityTypes.HUSK, 0.5, 1, 3.5);
        site.tick(1);
        Entity copy = client.copyOf(husk);
        husk.hurtServer(level, level.damageSources().generic(), 1000);
        for (int i = 0; i < 25 && !husk.isRemoved(); i++) site.tick(1);
        site.tick(1);
        assertTrue(copy.isRemoved());
        assertEquals(20, Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof PlainParticle plain && plain.type() == ParticleTypes.POOF).count());
    }

    @Test
    void everyModEntityDraws() {
        // The renderers are the mod's: the stand-in has none for vanilla entities.
        for (EntityType<?> type : Site.game().renderers().keySet()) {
            Entity entity = type.create(level, EntitySpawnReason.TRIGGERED);
            Vec3 at = site.at(0.5, 1, 4.5);
            entity.snapTo(at.x, at.y, at.z, 180, 0);
            if (entity instanceof Mob mob) mob.setNoAi(true);
            level.addFreshEntity(entity);
            site.tick(1);
            List<Submission> drawn = View.frame().world().submissions();
            if (!entity.isRemoved() && Site.game().renderers().get(type) instanceof GeoEntityRenderer<?, ?> renderer) {
                Identifier model = renderer.getGeoModel().getModelResource();
                assertTrue(drawn.stream().anyMatch(d -> d instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo
                        && geo.file().equals(model)), type + " is not drawn");
            }
            entity.discard();
        }
    }
}
