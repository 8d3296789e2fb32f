// Stand-in for Brigadier's StringReader: reads a command line word by word.
package com.mojang.brigadier;

public class StringReader {
    private final String text;
    private int cursor;

    public StringReader(String text) {
        this.text = text;
    }

    public boolean canRead() { return cursor < text.length(); }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && text.charAt(cursor) != ' ') cursor++;
        return text.substring(start, cursor);
    }

    public String peekWord() {
        int end = text.indexOf(' ', cursor);
        return text.substring(cursor, end < 0 ? text.length() : end);
    }

    public String getRemaining() {
        String rest = text.substring(cursor);
        // Also moves the cursor to the end; Brigadier's getRemaining leaves the cursor in place.
        cursor = text.length();
        return rest;
    }

    public void skipSpace() {
        if (canRead() && text.charAt(cursor) == ' ') cursor++;
    }
}
