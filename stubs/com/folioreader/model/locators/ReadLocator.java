// A stand-in for FolioReader's ReadLocator (FolioReader-Android, which no registry serves), for this
// app's code to run here: a place in a book (its JSON form: bookId, href, created, locations.cfi).
package com.folioreader.model.locators;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadLocator {

    private final JSONObject json;

    private ReadLocator(JSONObject json) {
        this.json = json;
    }

    // Null when the text is missing or is not a JSON object.
    public static ReadLocator fromJson(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            return new ReadLocator(new JSONObject(jsonString));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getHref() {
        return json.optString("href");
    }
}
