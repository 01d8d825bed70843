/*
 * Stand-in for Modonomicon's book loader (com.klikli_dev.modonomicon.data.BookDataManager), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.data;

public class BookDataManager {
}
