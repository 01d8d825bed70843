/*
 * Stand-in for Modonomicon's entry with pages (com.klikli_dev.modonomicon.book.entries.BookContentEntry), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.book.entries;

public class BookContentEntry extends BookEntry {
}
