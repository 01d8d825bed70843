/*
 * Stand-in for Modonomicon's book error log (com.klikli_dev.modonomicon.book.error.BookErrorManager), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.book.error;

public class BookErrorManager {
}
