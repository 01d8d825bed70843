/*
 * Stand-in for Minecraft's slot argument (net.minecraft.commands.arguments.SlotArgument): a named
 * item slot of an entity. A player's carried slots are hotbar.0-8 and inventory.0-26 (its
 * inventory's slots 0-8 and 9-35); the held and worn ones, for any living entity, are weapon
 * (or weapon.mainhand), weapon.offhand and armor.head, armor.chest, armor.legs, armor.feet.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;

import org.jspecify.annotations.Nullable;

public class SlotArgument implements ArgumentType<SlotArgument.Slot> {

    private static final int HOTBAR_SIZE = 9;
    private static final int INVENTORY_SIZE = 27;
    private static final Map<String, Slot> SLOTS = new HashMap<>();

    static {
        for (int i = 0; i < HOTBAR_SIZE; i++) add(new Slot("hotbar." + i, null, i));
        for (int i = 0; i < INVENTORY_SIZE; i++) add(new Slot("inventory." + i, null, HOTBAR_SIZE + i));
        add(new Slot("weapon", EquipmentSlot.MAINHAND, -1));
        add(new Slot("weapon.mainhand", EquipmentSlot.MAINHAND, -1));
        add(new Slot("weapon.offhand", EquipmentSlot.OFFHAND, -1));
        add(new Slot("armor.head", EquipmentSlot.HEAD, -1));
        add(new Slot("armor.chest", EquipmentSlot.CHEST, -1));
        add(new Slot("armor.legs", EquipmentSlot.LEGS, -1));
        add(new Slot("armor.feet", EquipmentSlot.FEET, -1));
    }

    private SlotArgument() {
    }

    public static SlotArgument slot() {
        return new SlotArgument();
    }

    public static Slot getSlot(CommandContext<?> context, String name) {
        return context.getArgument(name, Slot.class);
    }

    @Override
    public Slot parse(String word) throws CommandSyntaxException {
        Slot slot = SLOTS.get(word);
        if (slot == null) throw new CommandSyntaxException("Unknown slot '" + word + "'");
        return slot;
    }

    private static void add(Slot slot) {
        SLOTS.put(slot.name(), slot);
    }

    /**
     * A slot by name: an equipment slot, or (when equipment is null) the index of a player's
     * inventory slot.
     */
    public record Slot(String name, @Nullable EquipmentSlot equipment, int inventoryIndex) {
    }
}
