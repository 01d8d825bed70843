/*
 * Stand-in for Modonomicon's book store (com.klikli_dev.modonomicon.data.BookDataManager): the
 * loaded books by id. Nothing loads book data into the
 * stand-in yet.
 */
package com.klikli_dev.modonomicon.data;

import com.klikli_dev.modonomicon.book.Book;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class BookDataManager {

    private static final BookDataManager INSTANCE = new BookDataManager();

    private final Map<Identifier, Book> books = new LinkedHashMap<>();

    public static BookDataManager get() {
        return INSTANCE;
    }

    public @Nullable Book getBook(Identifier id) {
        return books.get(id);
    }
}
