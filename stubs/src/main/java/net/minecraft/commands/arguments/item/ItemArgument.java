/*
 * Stand-in for Minecraft's item argument (net.minecraft.commands.arguments.item.ItemArgument): an
 * item id with optional components, "id[component=value,...]". The namespace may be left out
 * ("minecraft"). The stand-in knows one component, enchantments={name:level,...}, whose names are
 * looked up in the enchantment registry.
 */
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class ItemArgument implements ArgumentType<ItemArgument.ItemInput> {

    private static final Identifier ENCHANTMENTS = Identifier.withDefaultNamespace("enchantments");
    /** The highest enchantment level an item may be given. */
    private static final int MAX_LEVEL = 255;

    private ItemArgument() {
    }

    /**
     * Takes no CommandBuildContext, unlike Minecraft's item(CommandBuildContext), so item and
     * enchantment lookups go to RegistryAccess.GAME.
     */
    public static ItemArgument item() {
        return new ItemArgument();
    }

    public static ItemInput getItem(CommandContext<?> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(String word) throws CommandSyntaxException {
        int open = word.indexOf('[');
        String id = open < 0 ? word : word.substring(0, open);
        Item item = RegistryAccess.GAME.<Item>lookupOrThrow(Registries.ITEM).getValue(Identifier.parse(id));
        if (item == null) throw new CommandSyntaxException("Unknown item '" + id + "'");
        Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        if (open >= 0) {
            if (!word.endsWith("]")) throw new CommandSyntaxException("Expected ']' to close the components of '" + word + "'");
            for (String component : splitTopLevel(word.substring(open + 1, word.length() - 1))) {
                int equals = component.indexOf('=');
                if (equals < 0) throw new CommandSyntaxException("Expected '=' in component '" + component + "'");
                String key = component.substring(0, equals);
                if (!Identifier.parse(key).equals(ENCHANTMENTS)) {
                    throw new CommandSyntaxException("Unknown item component '" + key + "'");
                }
                enchantments.putAll(enchantments(component.substring(equals + 1)));
            }
        }
        return new ItemInput(item, enchantments);
    }

    /** Reads "{name:level,...}". */
    private static Map<Holder<Enchantment>, Integer> enchantments(String value) throws CommandSyntaxException {
        if (!value.startsWith("{") || !value.endsWith("}")) {
            throw new CommandSyntaxException("Expected {name:level,...}, found '" + value + "'");
        }
        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        for (String entry : splitTopLevel(value.substring(1, value.length() - 1))) {
            int colon = entry.lastIndexOf(':');
            if (colon < 0) throw new CommandSyntaxException("Expected name:level, found '" + entry + "'");
            String name = entry.substring(0, colon);
            Holder<Enchantment> enchantment = RegistryAccess.GAME.<Enchantment>lookupOrThrow(Registries.ENCHANTMENT)
                    .get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(name)))
                    .orElseThrow(() -> new CommandSyntaxException("Unknown enchantment '" + name + "'"));
            int level;
            try {
                level = Integer.parseInt(entry.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a whole number as the level of '" + name + "'");
            }
            if (level < 1 || level > MAX_LEVEL) {
                throw new CommandSyntaxException("Enchantment level must be between 1 and " + MAX_LEVEL + ", found " + level);
            }
            levels.put(enchantment, level);
        }
        return levels;
    }

    /** Splits at the commas that are not inside braces or brackets; an empty text has no parts. */
    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        // Commas inside quoted text still split here, unlike Minecraft's SNBT reader, which reads
        // a quoted string whole.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (!text.isEmpty()) parts.add(text.substring(start));
        return parts;
    }

    /** A parsed item argument: the item and the enchantments its stacks get. */
    public record ItemInput(Item item, Map<Holder<Enchantment>, Integer> enchantments) {

        /**
         * There is no check of count against the item's stack size, unlike Minecraft's
         * createItemStack(int, boolean), which throws when the count is too large and oversized
         * stacks are not allowed.
         */
        public ItemStack createItemStack(int count) {
            ItemStack stack = new ItemStack(item, count);
            enchantments.forEach(stack::enchant);
            return stack;
        }
    }
}
