/*
 * The rules the client job rests on, with a client joined to a player on the server: a copy takes
 * on the synced values the server changes (its own onSyncedDataUpdated running), and particles the
 * server sends are made by their registered providers. Every GeckoLib entity type of the mod draws
 * its model in a frame, with the model's placeholder assets.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.frostlord.FrostLord;
import dev.talvilor.hollowtwin.HollowMirrorItem;
import dev.talvilor.hollowtwin.MirrorEcho;
import dev.talvilor.hollowtwin.MirrorFigure;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.ModelSubmission;
import net.minecraft.client.renderer.RecordingSubmitNodeCollector.Submission;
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

    /**
     * Each type a GeckoLib renderer draws, but the frost tomb: holding no one, it shatters on its
     * first tick (FrostLordClientTest draws one sealing a husk).
     */
    @Test
    void everyGeckoLibEntityDraws() {
        // The renderers are the mod's: the stand-in has none for vanilla entities.
        for (EntityType<?> type : Site.game().renderers().keySet()) {
            if (!(Site.game().renderers().get(type) instanceof GeoEntityRenderer<?, ?> renderer)
                    || type == FrostLord.TOMB.get()) {
                continue;
            }
            Entity entity = type.create(level, EntitySpawnReason.TRIGGERED);
            Vec3 at = site.at(0.5, 1, 4.5);
            entity.snapTo(at.x, at.y, at.z, 180, 0);
            if (entity instanceof Mob mob) mob.setNoAi(true);
            level.addFreshEntity(entity);
            site.tick(1);
            List<Submission> drawn = View.frame().world().submissions();
            Identifier model = renderer.getGeoModel().getModelResource();
            assertTrue(drawn.stream().anyMatch(d -> d instanceof ModelSubmission m && m.model() instanceof BakedGeoModel geo
                    && geo.file().equals(model)), type + " is not drawn");
            entity.discard();
        }
    }
}
