/*
 * Stand-in for Modonomicon's multiblock store (com.klikli_dev.modonomicon.data.MultiblockDataManager):
 * the loaded multiblock definitions by id, each kept as its JSON data. Nothing loads them into the
 * stand-in yet.
 */
package com.klikli_dev.modonomicon.data;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class MultiblockDataManager {

    private static final MultiblockDataManager INSTANCE = new MultiblockDataManager();

    private final Map<Identifier, JsonObject> multiblocks = new LinkedHashMap<>();

    public static MultiblockDataManager get() {
        return INSTANCE;
    }

    public @Nullable JsonObject getMultiblock(Identifier id) {
        return multiblocks.get(id);
    }
}
