package com.dalvatra.lib.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class TextUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for a JSON object or array that starts at the text's first character.
     */
    public static boolean isJson(String text) {
        // The prefix check skips the parse for plain text. Leading whitespace counts as not JSON.
        if (isEmpty(text) || !(text.startsWith("{") || text.startsWith("["))) {
            return false;
        }
        try {
            // Malformed text throws inside the parser and is caught below as false.
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() || element.isJsonArray();
        } catch (Exception e) {
            return false;
        }
    }
}
