/*
 * Stand-in for Modonomicon's multiblock loader (com.klikli_dev.modonomicon.data.MultiblockDataManager), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.data;

public class MultiblockDataManager {
}
