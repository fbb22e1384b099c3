package com.melrevel;

import android.content.SearchRecentSuggestionsProvider;

/** The recent friend searches, offered as suggestions in the search box. */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.melrevel.MySuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
