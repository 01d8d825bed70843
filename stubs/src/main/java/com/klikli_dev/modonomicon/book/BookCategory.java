/*
 * Stand-in for Modonomicon's book category (com.klikli_dev.modonomicon.book.BookCategory), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.book;

public class BookCategory {
}
