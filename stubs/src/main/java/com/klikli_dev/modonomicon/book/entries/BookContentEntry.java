/*
 * Stand-in for Modonomicon's content entry (com.klikli_dev.modonomicon.book.entries.BookContentEntry):
 * an entry made of pages, each kept as its JSON data.
 */
package com.klikli_dev.modonomicon.book.entries;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BookContentEntry extends BookEntry {

    private final List<JsonObject> pages = new ArrayList<>();

    public List<JsonObject> getPages() {
        return pages;
    }
}
