/*
 * Stand-in for Modonomicon's book (com.klikli_dev.modonomicon.book.Book), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.book;

public class Book {
}
