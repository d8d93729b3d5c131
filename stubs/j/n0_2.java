// Stands in for the shrunk appcompat SuggestionsAdapter that SuggestionFilter serves: m the search
// view, n its searchable info, g the query, b the cursor swap, c a row's text.
package j;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.database.Cursor;
import android.view.View;

public class n0_2 extends a0.a_2 {
    public View m;
    public SearchableInfo n;

    // No suggestions provider exists here, so there is nothing to query.
    public Cursor g(SearchableInfo searchable, String query, int limit) {
        return null;
    }

    public void b(Cursor cursor) {
        d = cursor;
    }

    // The row's query column, or null when it has none.
    public CharSequence c(Cursor cursor) {
        int column = cursor == null ? -1 : cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        return column < 0 ? null : cursor.getString(column);
    }
}
