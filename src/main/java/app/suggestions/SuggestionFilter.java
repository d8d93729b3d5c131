package app.suggestions;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;
import androidx.cursoradapter.widget.CursorAdapter;

public class SuggestionFilter extends Filter {
    public SuggestionFilter.SuggestionOwner owner;

    public SuggestionFilter(SuggestionFilter.SuggestionOwner owner)
    {
        this.owner = owner;
    }

    /**
     * Runs on the Filter worker thread. It queries only while the search view and its window are both
     * visible. Otherwise, or when the query throws, the result is empty with count 0.
     */
    @Override
    public FilterResults performFiltering(CharSequence constraint)
    {
        // The owner must be a SuggestionsAdapter, and in publishResults also a CursorAdapter; each
        // cast throws otherwise.
        SuggestionsAdapter adapter = (SuggestionsAdapter) owner;
        String query = constraint == null ? "" : constraint.toString();
        Cursor cursor = null;
        if (adapter.mSearchView.getVisibility() == View.VISIBLE && adapter.mSearchView.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = adapter.getSearchManagerSuggestions(adapter.mSearchable, query, 50);
                if (cursor != null) {
                    // Forces the query to run on this worker thread
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }

        FilterResults filterResults = new FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        }
        else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    /**
     * Runs on the UI thread. Passes the cursor to changeCursor only when it is non-null and not the
     * one already held in mCursor, so an unchanged result is not applied again.
     */
    @Override
    public void publishResults(CharSequence constraint, FilterResults results)
    {
        Cursor oldCursor = ((CursorAdapter) owner).mCursor;
        if (results.values != null && results.values != oldCursor) {
            ((SuggestionsAdapter)owner).changeCursor((Cursor)results.values);
        }
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((SuggestionsAdapter) owner).convertToString((Cursor) resultValue);
    }

    public interface SuggestionOwner {

    }

}
