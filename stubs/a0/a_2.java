// Stands in for the shrunk androidx CursorAdapter: d is the cursor it currently holds.
package a0;

import android.database.Cursor;

public class a_2 {
    public Cursor d;
}
