/*
 * Wraps one string so a ServerCallback can pass it to page JavaScript as a literal.
 */
package com.bravitor.common.jsbridge;

import org.json.JSONObject;

/**
 * A string value; marshalled as a quoted JavaScript string literal (null as null).
 */
public class MarshallableString implements Marshallable {

    private final String value;

    public MarshallableString(String value) {
        this.value = value;
    }

    @Override
    public String marshall() {
        if (value == null) {
            return "null";
        }
        // quote escapes quotes, backslashes and control characters, so the text He said "hi"
        // becomes "He said \"hi\"".
        return JSONObject.quote(value);
    }
}
