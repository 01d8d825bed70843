/*
 * The mod's general jobs, each run the way its user runs it: /kit 1 typed in chat by an operator,
 * the startup config read from its file and each boss's spawn egg used on a block. Then the ways
 * /kit refuses. (LangTest builds the boss items' tooltips and the config screen.)
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.bellwether.Bellwether;
import dev.talvilor.frostlord.FrostLord;
import dev.talvilor.frostlord.FrostLordEntity;
import dev.talvilor.undermaw.Undermaw;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class GeneralJobsTest {

    /** A game master's permissions, as the operator list gives them. */
    private static final PermissionSet OPERATOR = l -> l <= Commands.LEVEL_GAMEMASTERS;

    private static final Launcher game = Site.game();
    private static final ServerLevel level = Site.own(63).level;

    /** /kit 1 empties the inventory, fills the kit's slots through /item (the sword striking hard) and says so in chat. */
    @Test
    void kitFillsItsSlots() {
        ServerPlayer player = player(OPERATOR);
        player.getInventory().setItem(5, new ItemStack(Items.BONE));
        player.connection.handleChatCommand("/kit 1");

        Inventory inventory = player.getInventory();
        assertTrue(inventory.getItem(5).isEmpty());
        ItemStack sword = inventory.getItem(0);
        assertEquals(Items.NETHERITE_SWORD, sword.getItem());
        assertSame(sword, player.getMainHandItem());
        assertEquals(5, level(sword, Enchantments.SHARPNESS));
        assertEquals(3, level(sword, Enchantments.SWEEPING_EDGE));
        // Its blow deals the hand's 1, the blade's 3 and netherite's 4.
        Husk husk = spawn(EntityTypes.HUSK, 20);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        player.attack(husk);
        assertEquals(20 - 8, husk.getHealth());
        husk.discard();
        assertEquals(1, level(inventory.getItem(1), Enchantments.INFINITY));
        assertEquals("16 minecraft:ender_pearl", inventory.getItem(6).toString());
        assertEquals("1 minecraft:arrow", inventory.getItem(9 + 8).toString());
        assertEquals("64 minecraft:respawn_anchor", inventory.getItem(9 + 25).toString());
        ItemStack spareBoots = inventory.getItem(9 + 3);
        assertEquals(List.of(4, 4), List.of(level(spareBoots, Enchantments.PROTECTION),
                level(spareBoots, Enchantments.FEATHER_FALLING)));
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        assertEquals(Items.NETHERITE_BOOTS, boots.getItem());
        assertEquals(List.of(4, 0), List.of(level(boots, Enchantments.FEATHER_FALLING),
                level(boots, Enchantments.PROTECTION)));
        assertEquals(Items.NETHERITE_HELMET, player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertEquals(Items.TOTEM_OF_UNDYING, player.getItemBySlot(EquipmentSlot.OFFHAND).getItem());
        assertEquals(List.of("Kit 1 ausgerüstet."), player.getChat().stream().map(Component::getString).toList());
    }

    /**
     * A changed file, read as the launcher reads it at start, sets a boss's health (its own times
     * the global multiplier) when it joins, scales the damage it deals (and laceration's, which has
     * no attacker, by the Undermaw's) and gives the Heart-Bell its damage and radius.
     */
    @Test
    void changedConfigFileTakesEffect(@TempDir Path dir) throws Exception {
        ModConfig config = game.containers().get(TalviLor.MOD_ID).getConfigs().getFirst();
        Path changed = dir.resolve(config.getFileName());
        Files.writeString(changed, """
                [global]
                healthMultiplier = 2.0
                [frost_lord]
                health = 300.0
                damageMultiplier = 0.5
                [undermaw]
                damageMultiplier = 0.25
                [items.heart_bell]
                damage = 1.5
                radius = 5.0
                """);
        try {
            config.getSpec().load(changed);
            FrostLordEntity lord = spawn(FrostLord.FROST_LORD.get(), -40);
            assertEquals(List.of(600.0f, 600.0f), List.of(lord.getMaxHealth(), lord.getHealth()));
            Husk hit = spawn(EntityTypes.HUSK, -37);
            Husk cut = spawn(EntityTypes.HUSK, -34);
            for (Husk husk : List.of(hit, cut)) husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
            lord.doHurtTarget(level, hit);
            assertEquals(20.0f - 16.0f * 0.5f, hit.getHealth());
            cut.hurtServer(level, new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(Undermaw.LACERATION)), 4.0f);
            assertEquals(20.0f - 4.0f * 0.25f, cut.getHealth());

            ServerPlayer player = player(PermissionSet.NO_PERMISSIONS);
            player.snapTo(-60.5, 64, 0.5, 0, 0);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Bellwether.HEART_BELL.get()));
            Rabbit near = spawn(EntityTypes.RABBIT, -65);
            Rabbit far = spawn(EntityTypes.RABBIT, -67);
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertEquals(3.0f - 1.5f, near.getHealth());
            assertEquals(Vec3.ZERO, far.getDeltaMovement());
        } finally {
            // An absent file is written with the defaults and read back, so the game has them again.
            config.getSpec().load(dir.resolve("defaults.toml"));
        }
        assertEquals(640.0, TalviLorConfig.Boss.FROST_LORD.health());
    }

    /** Each boss's spawn egg used on top of a block spawns its boss above it, with its configured health, and is used up. */
    @Test
    void spawnEggsSpawnTheirBosses() {
        Site site = Site.own(63);
        List<SpawnEggItem> eggs = game.registries().lookupOrThrow(Registries.ITEM).entries().stream().map(Holder.Reference::value)
                .filter(SpawnEggItem.class::isInstance).map(SpawnEggItem.class::cast).toList();
        for (TalviLorConfig.Boss boss : TalviLorConfig.Boss.values()) {
            EntityType<?> type = game.registries().lookupOrThrow(Registries.ENTITY_TYPE).getValue(TalviLor.id(boss.key));
            int x = 40 * boss.ordinal();
            site.fill(x, 0, 0, x, 0, 0, Blocks.STONE);
            ServerPlayer player = site.player("player", x, -3, 0, 0);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(eggs.stream().filter(e -> e.getType() == type).findFirst().orElseThrow(), 2));
            site.useOn(player, x, 0, 0);

            List<Entity> spawned = site.level.getEntities((Entity) null, new AABB(site.origin.offset(x, 1, 0)).inflate(1),
                    e -> e.getType() == type);
            assertEquals(1, spawned.size(), boss.key);
            assertEquals(site.at(x + 0.5, 1, 0.5), spawned.getFirst().position(), boss.key);
            assertEquals((float) boss.defaultHealth, ((LivingEntity) spawned.getFirst()).getMaxHealth(), boss.key);
            assertEquals(1, player.getMainHandItem().getCount(), boss.key);
        }
    }

    /**
     * /kit takes no number but 1, needs a player and an operator; a refused /kit clears nothing.
     */
    @Test
    void kitRefusals() {
        ServerPlayer op = player(OPERATOR);
        op.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.BONE));
        op.connection.handleChatCommand("kit 2");
        assertEquals("Number must be between 1 and 1, found 2", op.getChat().getLast().getString());
        assertEquals(Items.BONE, op.getItemBySlot(EquipmentSlot.OFFHAND).getItem());

        ServerPlayer plain = player(PermissionSet.NO_PERMISSIONS);
        plain.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.BONE));
        plain.connection.handleChatCommand("kit 1");
        assertTrue(plain.getChat().getLast().getString().startsWith("Unknown command"), plain.getChat().toString());
        assertEquals(Items.BONE, plain.getItemBySlot(EquipmentSlot.OFFHAND).getItem());

        List<Component> console = new ArrayList<>();
        game.server().getCommands().performPrefixedCommand(
                new CommandSourceStack(console::add, null, game.server(), PermissionSet.ALL_PERMISSIONS), "kit 1");
        assertEquals("A player is required to run this command here", console.getLast().getString());
    }

    private static ServerPlayer player(PermissionSet permissions) {
        ServerPlayer player = new ServerPlayer(level, "player");
        player.setPermissions(permissions);
        return player;
    }

    /** A fresh entity of the type at (x + 0.5, 64, 0.5), joined to the level. */
    private static <T extends Entity> T spawn(EntityType<T> type, int x) {
        T entity = type.create(level, EntitySpawnReason.TRIGGERED);
        entity.snapTo(x + 0.5, 64, 0.5, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    private static int level(ItemStack stack, ResourceKey<Enchantment> enchantment) {
        Holder<Enchantment> holder = game.registries().<Enchantment>lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(enchantment);
        return stack.getEnchantmentLevel(holder);
    }
}
