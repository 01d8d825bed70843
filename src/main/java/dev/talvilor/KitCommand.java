/*
 * Adds an operator-only /kit command that clears the caller's inventory and fills fixed slots with
 * enchanted items. Each KitItem pairs a slot name with an item string. The two are joined into an
 * /item replace command run silently as the player, one command per entry, in list order. The only
 * accepted argument is 1, and the number is used only in the success message.
 */
package dev.talvilor;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /kit 1} empties your inventory and fills the hotbar, inventory,
 * armour and offhand slots with the items of kit 1.
 */
final class KitCommand {
    /**
     * Slot and item strings are pasted into the command text exactly as written, so they must use
     * the /item replace slot and item syntax, components included.
     */
    private record KitItem(String slot, String item) {}

    /**
     * Entries run in this order. Items without a count, such as the single arrow, give one item.
     */
    private static final List<KitItem> KIT_1 = List.of(
            new KitItem("hotbar.0",
                    "minecraft:netherite_sword[enchantments={sharpness:5,sweeping_edge:3}]"),
            new KitItem("hotbar.1", "minecraft:bow[enchantments={power:5,punch:2,infinity:1}]"),
            new KitItem("hotbar.2", "minecraft:golden_apple 64"),
            new KitItem("hotbar.3", "minecraft:diamond_block 64"),
            new KitItem("hotbar.6", "minecraft:ender_pearl 16"),
            new KitItem("hotbar.7", "minecraft:mace[enchantments={wind_burst:1}]"),
            new KitItem("hotbar.8", "minecraft:wind_charge 64"),
            new KitItem("inventory.0",
                    "minecraft:netherite_helmet[enchantments={protection:4}]"),
            new KitItem("inventory.1",
                    "minecraft:netherite_chestplate[enchantments={protection:4}]"),
            new KitItem("inventory.2",
                    "minecraft:netherite_leggings[enchantments={protection:4}]"),
            new KitItem("inventory.3",
                    "minecraft:netherite_boots[enchantments={protection:4,feather_falling:4}]"),
            new KitItem("inventory.8", "minecraft:arrow"),
            new KitItem("inventory.9", "minecraft:totem_of_undying"),
            new KitItem("inventory.16", "minecraft:glowstone 64"),
            new KitItem("inventory.17", "minecraft:end_crystal 64"),
            new KitItem("inventory.25", "minecraft:respawn_anchor 64"),
            new KitItem("inventory.26", "minecraft:obsidian 64"),
            new KitItem("armor.head", "minecraft:netherite_helmet"),
            new KitItem("armor.chest", "minecraft:netherite_chestplate"),
            new KitItem("armor.legs", "minecraft:netherite_leggings"),
            new KitItem("armor.feet",
                    "minecraft:netherite_boots[enchantments={feather_falling:4}]"),
            new KitItem("weapon.offhand", "minecraft:totem_of_undying")

    );

    private KitCommand() {}

    /**
     * Registered on the game event bus, not the mod bus. The argument range 1 to 1 makes the
     * parser reject every other number before give runs.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e ->
                e.getDispatcher().register(Commands.literal("kit")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("number", IntegerArgumentType.integer(1, 1))
                                .executes(ctx -> give(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "number"))))));
    }

    /**
     * Throws if the source is not a player, e.g. a console or command block, so nothing is cleared
     * in that case.
     */
    private static int give(CommandSourceStack source, int number) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Each slot is filled by a silent /item replace run with full permissions.
        CommandSourceStack quiet = player.createCommandSourceStack()
                .withSuppressedOutput()
                .withPermission(PermissionSet.ALL_PERMISSIONS);
        Commands commands = source.getServer().getCommands();
        // The inventory is cleared first, so slots the kit doesn't name end up empty.
        player.getInventory().clearContent();
        for (KitItem entry : KIT_1) {
            commands.performPrefixedCommand(quiet,
                    "item replace entity @s " + entry.slot() + " with " + entry.item());
        }
        source.sendSuccess(() -> Component.literal("Kit " + number + " ausgerüstet."), false);
        // Reports one success to Brigadier, whatever the individual commands did.
        return 1;
    }
}
