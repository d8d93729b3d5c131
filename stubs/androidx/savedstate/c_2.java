// Stands in for the shrunk androidx.savedstate SavedStateRegistryOwner: a() gives its lifecycle.
package androidx.savedstate;

import androidx.lifecycle.d_2;

public interface c_2 {
    d_2 a();
}
