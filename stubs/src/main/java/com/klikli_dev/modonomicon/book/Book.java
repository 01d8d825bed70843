/*
 * Stand-in for Modonomicon's book (com.klikli_dev.modonomicon.book.Book): a book's categories
 * (chapters) by id, in book order.
 */
package com.klikli_dev.modonomicon.book;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Book {

    private final Map<Identifier, BookCategory> categories = new LinkedHashMap<>();

    public Map<Identifier, BookCategory> getCategories() {
        return categories;
    }
}
