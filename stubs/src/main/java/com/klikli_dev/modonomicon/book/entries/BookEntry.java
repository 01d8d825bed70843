/*
 * Stand-in for Modonomicon's book entry (com.klikli_dev.modonomicon.book.entries.BookEntry), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.book.entries;

public class BookEntry {
}
