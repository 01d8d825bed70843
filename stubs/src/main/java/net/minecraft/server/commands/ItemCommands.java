/*
 * Stand-in for Minecraft's /item command (net.minecraft.server.commands.ItemCommands), the part of
 * it the stand-in needs: "item replace entity <targets> <slot> with <item> [<count>]" puts a new
 * stack of the item (one when no count is given) into that slot of each target, in place of what
 * was there. It needs a game master's permission level.
 */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.SlotArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemCommands {

    /** The largest count a stack may be given. */
    private static final int MAX_COUNT = 99;

    private ItemCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("item")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("replace")
                        .then(Commands.literal("entity")
                                .then(Commands.argument("targets", EntityArgument.entities())
                                        .then(Commands.argument("slot", SlotArgument.slot())
                                                .then(Commands.literal("with")
                                                        .then(Commands.argument("item", ItemArgument.item())
                                                                .executes(ctx -> replace(ctx, 1))
                                                                .then(Commands.argument("count",
                                                                                IntegerArgumentType.integer(1, MAX_COUNT))
                                                                        .executes(ctx -> replace(ctx,
                                                                                IntegerArgumentType.getInteger(ctx, "count")))))))))));
    }

    /**
     * Fills the slot of each target that has it: a living entity's held and worn slots, a
     * player's inventory slots. Fails when no target has the slot.
     */
    private static int replace(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        List<Entity> targets = EntityArgument.getEntities(context, "targets");
        SlotArgument.Slot slot = SlotArgument.getSlot(context, "slot");
        ItemStack stack = ItemArgument.getItem(context, "item").createItemStack(count);
        int replaced = 0;
        for (Entity target : targets) {
            if (slot.equipment() != null && target instanceof LivingEntity living) {
                living.setItemSlot(slot.equipment(), stack.copy());
                replaced++;
            } else if (slot.equipment() == null && target instanceof Player player) {
                player.getInventory().setItem(slot.inventoryIndex(), stack.copy());
                replaced++;
            }
        }
        if (replaced == 0) throw new CommandSyntaxException("No target has the slot " + slot.name());
        int done = replaced;
        context.getSource().sendSuccess(() -> Component.literal(
                "Replaced " + slot.name() + " of " + done + " entities with " + stack), true);
        return replaced;
    }
}
