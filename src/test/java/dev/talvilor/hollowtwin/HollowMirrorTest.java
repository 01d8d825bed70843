/*
 * The Hollow Mirror as a player uses it, with its numbers from a changed startup config: it calls a
 * friendly echo of the player beside them, draws onto it the mobs that were after the player and
 * goes on cooldown; the echo cuts the player's foes down, and when its time is up it shatters in a
 * burst of shards that hurts the enemies near it. Then the echo's rules: its owner's blows and a
 * fall leave it unhurt, it keeps up with its owner, and it shatters once its owner is gone.
 */
package dev.talvilor.hollowtwin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HollowMirrorTest {

    private static final ModConfig config = Site.game().containers().get(TalviLor.MOD_ID).getConfigs().getFirst();

    @TempDir
    Path dir;

    /** The mirror's numbers changed in the startup config file, read as the launcher reads it. */
    private void configure(int echoDamage) throws IOException {
        Path changed = dir.resolve("changed.toml");
        Files.writeString(changed, """
                [items.hollow_mirror]
                echoHealth = 40.0
                echoArmor = 12.0
                echoDamage = %d.0
                echoLifetimeTicks = 100
                shatterDamage = 5.0
                cooldownTicks = 50
                """.formatted(echoDamage));
        config.getSpec().load(changed);
    }

    /** An absent file is written with the defaults and read back, so the other tests have them again. */
    @AfterEach
    void restore() throws IOException {
        config.getSpec().load(dir.resolve("defaults.toml"));
    }

    private static ServerPlayer owner(Site site) {
        site.fill(-30, 0, -30, 30, 0, 30, Blocks.STONE);
        ServerPlayer player = site.player("owner", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HollowTwin.HOLLOW_MIRROR.get()));
        return player;
    }

    /** An unarmoured husk standing x and z blocks from the player, hunting it. */
    private static Husk husk(Site site, ServerPlayer player, int x, int z) {
        Husk husk = site.spawn(EntityTypes.HUSK, x + 0.5, 1, z + 0.5, 180);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        husk.setTarget(player);
        return husk;
    }

    @Test
    void mirrorCallsAnEchoThatFightsForItsOwner() throws IOException {
        configure(6);
        Site site = new Site();
        ServerPlayer player = owner(site);
        Husk husk = husk(site, player, 0, 6);

        assertEquals(InteractionResult.SUCCESS_SERVER, site.use(player));
        List<MirrorEcho> echoes = site.all(MirrorEcho.class);
        assertEquals(1, echoes.size());
        MirrorEcho echo = echoes.getFirst();
        // 1.2 blocks to the player's side: facing +z, that is -x.
        assertTrue(echo.position().distanceTo(player.position().add(-1.2, 0, 0)) < 1.0E-6, "echo at " + echo.position());
        assertTrue(echo.isFriendly());
        assertEquals(player.getUUID(), echo.skinOwner());
        assertEquals(List.of(40.0f, 40.0f), List.of(echo.getMaxHealth(), echo.getHealth()));
        assertEquals(12.0, echo.getAttributeValue(Attributes.ARMOR));
        assertSame(echo, husk.getTarget());

        // On cooldown for the configured 50 ticks: a use then does nothing.
        assertEquals(InteractionResult.PASS, site.use(player));
        assertEquals(1, site.all(MirrorEcho.class).size());

        // Off cooldown after the configured 50 ticks; meanwhile the echo goes for the husk and cuts
        // it for the configured 6.
        float cut = 0;
        for (int t = 1; t <= 90; t++) {
            float health = husk.getHealth();
            site.tick(1);
            if (cut == 0) cut = health - husk.getHealth();
            if (t == 49 || t == 50) assertEquals(t == 49, player.getCooldowns().isOnCooldown(player.getMainHandItem()));
        }
        assertEquals(6.0f, cut);

        // Used again, the mirror shatters the first echo and calls a new one.
        assertEquals(InteractionResult.SUCCESS_SERVER, site.use(player));
        assertTrue(echo.isRemoved());
        assertEquals(1, site.all(MirrorEcho.class).size());
        site.clear();
    }

    /**
     * At the end of its configured 100 ticks the echo shatters, and its shards hurt the husk it has
     * been cutting at (for no damage here, so only the shards count).
     */
    @Test
    void echoShattersWhenItsTimeIsUp() throws IOException {
        configure(0);
        Site site = new Site();
        ServerPlayer player = owner(site);
        Husk husk = husk(site, player, 0, 3);
        site.use(player);
        MirrorEcho echo = site.all(MirrorEcho.class).getFirst();
        site.tick(99);
        assertFalse(echo.isRemoved());
        assertSame(husk, echo.getTarget());
        site.tick(1);
        assertTrue(echo.isRemoved());
        assertEquals(15.0f, husk.getHealth());
        site.clear();
    }

    @Test
    void echoRules() throws IOException {
        configure(6);
        Site site = new Site();
        ServerPlayer player = owner(site);
        site.use(player);
        MirrorEcho echo = site.all(MirrorEcho.class).getFirst();
        player.attack(echo);
        assertFalse(echo.hurtServer(site.level, site.level.damageSources().fall(), 10));
        assertEquals(echo.getMaxHealth(), echo.getHealth());

        // Its owner 30 blocks off, it comes to them at once.
        player.snapTo(player.getX() + 25, player.getY(), player.getZ() + 15, 0, 0);
        site.tick(2);
        assertTrue(echo.distanceTo(player) < 2, "echo at " + echo.position());

        // Its owner gone, it shatters.
        player.discard();
        site.tick(1);
        assertTrue(echo.isRemoved());
        site.clear();
    }
}
