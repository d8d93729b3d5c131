package app.suggestions;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import j.n0_2;

public class SuggestionFilter extends Filter {
    public SuggestionFilter.SuggestionOwner owner;

    public SuggestionFilter(SuggestionFilter.SuggestionOwner owner)
    {
        this.owner = owner;
    }

    /**
     * Runs on the Filter worker thread. It queries only while the view m and its window are both
     * visible. Otherwise, or when the query throws, the result is empty with count 0.
     */
    @Override
    public FilterResults performFiltering(CharSequence constraint)
    {
        // The owner must be an n0_2, and in publishResults also an a0.a_2; each cast throws
        // otherwise.
        n0_2 adapter = (n0_2) owner;
        String query = constraint == null ? "" : constraint.toString();
        Cursor cursor = null;
        if (adapter.m.getVisibility() == View.VISIBLE && adapter.m.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = adapter.g(adapter.n, query, 50);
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
     * Runs on the UI thread. Passes the cursor to b only when it is non-null and not the one
     * already held in d, so an unchanged result is not applied again.
     */
    @Override
    public void publishResults(CharSequence constraint, FilterResults results)
    {
        Cursor oldCursor = ((a0.a_2) owner).d;
        if (results.values != null && results.values != oldCursor) {
            ((n0_2)owner).b((Cursor)results.values);
        }
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((n0_2) owner).c((Cursor) resultValue);
    }

    public interface SuggestionOwner {

    }

}
