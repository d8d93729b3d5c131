// Stands in for androidx.appcompat.widget.SuggestionsAdapter, which SuggestionFilter serves:
// mSearchView the search view, mSearchable its searchable info, getSearchManagerSuggestions the
// query, changeCursor the cursor swap, convertToString a row's text.
package androidx.appcompat.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Holds only the public fields a caller sets; changeCursor just stores the cursor, without closing
 * the previous one as CursorAdapter.changeCursor does.
 */
public class SuggestionsAdapter extends CursorAdapter {
    public View mSearchView;
    public SearchableInfo mSearchable;

    // No suggestions provider exists here, so there is nothing to query.
    public Cursor getSearchManagerSuggestions(SearchableInfo searchable, String query, int limit) {
        return null;
    }

    public void changeCursor(Cursor cursor) {
        mCursor = cursor;
    }

    // The row's query column, or null when it has none.
    public CharSequence convertToString(Cursor cursor) {
        int column = cursor == null ? -1 : cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        return column < 0 ? null : cursor.getString(column);
    }
}
