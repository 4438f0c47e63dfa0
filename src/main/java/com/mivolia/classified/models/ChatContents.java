/*
 * Minimal chat content holder carrying only an id string, empty by default.
 */
package com.mivolia.classified.models;

public class ChatContents {
    public String id = "";

    public ChatContents() {

    }
}
