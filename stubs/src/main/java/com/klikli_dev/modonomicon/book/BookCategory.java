/*
 * Stand-in for Modonomicon's book category (com.klikli_dev.modonomicon.book.BookCategory): a
 * chapter of a book and its entries by id.
 */
package com.klikli_dev.modonomicon.book;

import com.klikli_dev.modonomicon.book.entries.BookEntry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class BookCategory {

    private final Map<Identifier, BookEntry> entries = new LinkedHashMap<>();

    public Map<Identifier, BookEntry> getEntries() {
        return entries;
    }
}
