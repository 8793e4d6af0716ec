/*
 * Stores recent search queries for suggestions, under its authority, in query-only database mode.
 */
package com.daldalix.daldalix

import android.content.SearchRecentSuggestionsProvider

class MySuggestionProvider : SearchRecentSuggestionsProvider() {
    init {
        this.setupSuggestions(
            "com.daldalix.daldalix.MySuggestionProvider",
            SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
        )
    }
}
