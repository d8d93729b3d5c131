// Stands in for androidx.cursoradapter.widget.CursorAdapter: mCursor is the cursor it currently
// holds.
package androidx.cursoradapter.widget;

import android.database.Cursor;

public class CursorAdapter {
    public Cursor mCursor;
}
