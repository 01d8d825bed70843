/*
 * Stand-in for Modonomicon's book entry (com.klikli_dev.modonomicon.book.entries.BookEntry): one
 * entry of a book category.
 */
package com.klikli_dev.modonomicon.book.entries;

public class BookEntry {
}
