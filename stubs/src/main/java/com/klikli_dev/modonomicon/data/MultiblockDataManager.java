/*
 * Stand-in for Modonomicon's multiblock store (com.klikli_dev.modonomicon.data.MultiblockDataManager):
 * the multiblock definitions read from data/<ns>/modonomicon/multiblocks/ on the classpath, by id,
 * each kept as its JSON data once it has been checked.
 */
package com.klikli_dev.modonomicon.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.klikli_dev.modonomicon.book.error.BookErrorManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

import standin.DataFiles;

public class MultiblockDataManager {

    /** The one multiblock layout the stand-in reads: every position spelt out, layer by layer. */
    private static final String DENSE = "modonomicon:dense";
    /** The one block matcher the stand-in reads: a single block by id. */
    private static final String BLOCK = "modonomicon:block";

    private static final MultiblockDataManager INSTANCE = new MultiblockDataManager();

    private final Map<Identifier, JsonObject> multiblocks = new LinkedHashMap<>();

    public static MultiblockDataManager get() {
        return INSTANCE;
    }

    public @Nullable JsonObject getMultiblock(Identifier id) {
        return multiblocks.get(id);
    }

    /**
     * Reads every multiblock anew. A dense multiblock has a "pattern", its layers from the top down,
     * each a list of rows of equal length, and a "mapping" from each character of the pattern to a
     * block matcher. ' ' stands for air and '_' for any block without a mapping, and exactly one '0'
     * marks the centre. A file that cannot be read, or that names a type, character or block the
     * game does not know, is recorded in BookErrorManager under its id and not kept.
     */
    public void load() {
        multiblocks.clear();
        Registry<Block> blocks = RegistryAccess.GAME.lookupOrThrow(Registries.BLOCK);
        DataFiles.list("modonomicon/multiblocks").forEach((id, file) -> {
            List<String> errors = new ArrayList<>();
            JsonObject json = null;
            try {
                json = DataFiles.read(file).getAsJsonObject();
                check(json, blocks, errors);
            } catch (RuntimeException e) {
                errors.add("cannot read " + id + ": " + e.getMessage());
            }
            errors.forEach(error -> BookErrorManager.get().error(id, error));
            if (errors.isEmpty()) multiblocks.put(id, json);
        });
    }

    private static void check(JsonObject json, Registry<Block> blocks, List<String> errors) {
        if (!DENSE.equals(json.get("type").getAsString())) {
            errors.add("unknown multiblock type " + json.get("type"));
            return;
        }
        JsonObject mapping = json.getAsJsonObject("mapping");
        for (Map.Entry<String, JsonElement> e : mapping.entrySet()) {
            JsonObject matcher = e.getValue().getAsJsonObject();
            if (!BLOCK.equals(matcher.get("type").getAsString())) {
                errors.add("unknown block matcher type " + matcher.get("type") + " for '" + e.getKey() + "'");
            } else if (blocks.getValue(Identifier.parse(matcher.get("block").getAsString())) == null) {
                errors.add("unknown block " + matcher.get("block").getAsString() + " for '" + e.getKey() + "'");
            }
        }
        int centres = 0;
        int rows = -1;
        int width = -1;
        for (JsonElement layer : json.getAsJsonArray("pattern")) {
            if (rows >= 0 && layer.getAsJsonArray().size() != rows) errors.add("layers of unequal size");
            rows = layer.getAsJsonArray().size();
            for (JsonElement row : layer.getAsJsonArray()) {
                String cells = row.getAsString();
                if (width >= 0 && cells.length() != width) errors.add("rows of unequal length");
                width = cells.length();
                for (char c : cells.toCharArray()) {
                    if (c == '0') centres++;
                    if (c != ' ' && c != '_' && !mapping.has(String.valueOf(c))) {
                        errors.add("pattern character '" + c + "' has no mapping");
                    }
                }
            }
        }
        if (centres != 1) errors.add("the pattern has " + centres + " centres ('0'), not one");
    }
}
