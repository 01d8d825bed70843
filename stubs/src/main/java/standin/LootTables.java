/*
 * The stand-in's own reader of the game's entity loot tables
 * (data/<ns>/loot_table/entities/<type>.json), read from the classpath as the game reads them, in
 * the plain subset the shipped tables use: pools with a number of rolls (a number or a uniform
 * range), item entries with weights, the functions set_count and furnace_smelt (the item's
 * smelting recipe from data/<ns>/recipe/), and the conditions killed_by_player, random_chance and
 * entity_properties (the victim on fire). A part the stand-in does not know fails loudly.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * dropsOf finds the entity type's table through DataFiles and, for each pool whose conditions
 * pass, calls pick once per roll to choose a weighted entry and entry to build its stack;
 * conditionsHold gates pools, entries and functions alike, and the smelting map is built on first
 * use under the class lock.
 */
public final class LootTables {

    /** What each item smelts into, from the smelting recipes on the classpath; read once. */
    private static Map<Item, Item> smelting;

    private LootTables() {
    }

    /** The stacks the victim's entity type's loot table drops for this death; none without a table. */
    public static List<ItemStack> dropsOf(ServerLevel level, LivingEntity victim, DamageSource source, boolean byPlayer) {
        Identifier type = victim.getType().getId();
        URL file = DataFiles.find("loot_table", Identifier.fromNamespaceAndPath(type.getNamespace(), "entities/" + type.getPath()));
        List<ItemStack> drops = new ArrayList<>();
        if (file == null) {
            return drops;
        }
        RandomSource random = level.getRandom();
        JsonObject table = DataFiles.read(file).getAsJsonObject();
        for (JsonElement poolElement : array(table, "pools")) {
            JsonObject pool = poolElement.getAsJsonObject();
            if (!conditionsHold(pool, victim, byPlayer, random)) {
                continue;
            }
            // Only rolls is read: the game adds the pool's bonus_rolls scaled by the context's
            // luck, which this stub ignores.
            int rolls = number(pool.get("rolls"), random);
            for (int roll = 0; roll < rolls; roll++) {
                JsonObject entry = pick(pool, victim, byPlayer, random);
                if (entry != null) {
                    ItemStack stack = entry(entry, victim, byPlayer, random);
                    if (!stack.isEmpty()) {
                        // Each stack is kept as set_count left it; the game's loot table splits
                        // any stack larger than the item's max stack size into several, which this
                        // stub does not.
                        drops.add(stack);
                    }
                }
            }
        }
        return drops;
    }

    /** One entry of the pool whose conditions hold, chosen by weight; null when none does. */
    private static JsonObject pick(JsonObject pool, LivingEntity victim, boolean byPlayer, RandomSource random) {
        List<JsonObject> entries = new ArrayList<>();
        int total = 0;
        for (JsonElement element : array(pool, "entries")) {
            JsonObject entry = element.getAsJsonObject();
            if (conditionsHold(entry, victim, byPlayer, random)) {
                entries.add(entry);
                // The weight is used as written; the game adds quality times luck and floors the
                // result at zero, which this stub skips.
                total += weight(entry);
            }
        }
        if (total <= 0) {
            return null;
        }
        int chosen = random.nextInt(total);
        for (JsonObject entry : entries) {
            chosen -= weight(entry);
            if (chosen < 0) {
                return entry;
            }
        }
        return null;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    private static ItemStack entry(JsonObject entry, LivingEntity victim, boolean byPlayer, RandomSource random) {
        String type = entry.get("type").getAsString();
        if (type.equals("minecraft:empty")) {
            return ItemStack.EMPTY;
        }
        if (!type.equals("minecraft:item")) {
            throw new IllegalStateException("Loot entry type " + type + " is not supported by the stand-in");
        }
        ItemStack stack = new ItemStack(item(entry.get("name").getAsString()));
        for (JsonElement element : array(entry, "functions")) {
            JsonObject function = element.getAsJsonObject();
            if (!conditionsHold(function, victim, byPlayer, random)) {
                continue;
            }
            String name = function.get("function").getAsString();
            switch (name) {
                case "minecraft:set_count" -> stack.setCount(number(function.get("count"), random));
                case "minecraft:furnace_smelt" -> {
                    Item cooked = smelting().get(stack.getItem());
                    if (cooked != null) {
                        stack = new ItemStack(cooked, stack.getCount());
                    }
                }
                default -> throw new IllegalStateException("Loot function " + name + " is not supported by the stand-in");
            }
        }
        return stack;
    }

    private static boolean conditionsHold(JsonObject part, LivingEntity victim, boolean byPlayer, RandomSource random) {
        for (JsonElement element : array(part, "conditions")) {
            JsonObject condition = element.getAsJsonObject();
            String name = condition.get("condition").getAsString();
            boolean holds = switch (name) {
                case "minecraft:killed_by_player" -> byPlayer;
                case "minecraft:random_chance" -> random.nextFloat() < condition.get("chance").getAsFloat();
                case "minecraft:entity_properties" -> entityHas(condition, victim);
                default -> throw new IllegalStateException("Loot condition " + name + " is not supported by the stand-in");
            };
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /** The victim ("this") has every flag the predicate asks for; the stand-in knows is_on_fire. */
    private static boolean entityHas(JsonObject condition, LivingEntity victim) {
        if (!condition.get("entity").getAsString().equals("this")) {
            throw new IllegalStateException("Loot entity_properties of " + condition.get("entity") + " is not supported");
        }
        JsonObject flags = condition.getAsJsonObject("predicate").getAsJsonObject("flags");
        for (Map.Entry<String, JsonElement> flag : flags.entrySet()) {
            if (!flag.getKey().equals("is_on_fire")) {
                throw new IllegalStateException("Loot flag " + flag.getKey() + " is not supported by the stand-in");
            }
            if (victim.isOnFire() != flag.getValue().getAsBoolean()) {
                return false;
            }
        }
        return true;
    }

    /** A whole number: a plain one, or one from a uniform range (min and max included). */
    private static int number(JsonElement value, RandomSource random) {
        if (value.isJsonPrimitive()) {
            return value.getAsInt();
        }
        JsonObject range = value.getAsJsonObject();
        int min = (int) Math.floor(range.get("min").getAsFloat());
        int max = (int) Math.floor(range.get("max").getAsFloat());
        return min + random.nextInt(max - min + 1);
    }

    private static JsonArray array(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : new JsonArray();
    }

    private static Item item(String id) {
        Item item = RegistryAccess.GAME.lookupOrThrow(Registries.ITEM).getValue(Identifier.parse(id));
        if (item == null) {
            throw new IllegalStateException("Loot names unknown item " + id);
        }
        return item;
    }

    private static synchronized Map<Item, Item> smelting() {
        if (smelting == null) {
            Map<Item, Item> found = new HashMap<>();
            DataFiles.list("recipe").forEach((id, file) -> {
                JsonObject recipe = DataFiles.read(file).getAsJsonObject();
                if (recipe.get("type").getAsString().equals("minecraft:smelting")) {
                    found.put(item(recipe.get("ingredient").getAsString()),
                            item(recipe.getAsJsonObject("result").get("id").getAsString()));
                }
            });
            smelting = found;
        }
        return smelting;
    }
}
