// Stands in for the shrunk androidx.savedstate SavedStateRegistry: a the registered providers,
// b the restored bundle, c whether it was restored; b_2 a provider of one entry's bundle.
package androidx.savedstate;

import android.os.Bundle;

public class a_2 {
    public final l.b_2 a = new l.b_2();
    public Bundle b;
    public boolean c;

    public interface b_2 {
        Bundle a();
    }
}
