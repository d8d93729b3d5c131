// Stands in for androidx.savedstate.SavedStateRegistryOwner: getLifecycle() gives its lifecycle.
package androidx.savedstate;

import androidx.lifecycle.Lifecycle;

public interface SavedStateRegistryOwner {
    Lifecycle getLifecycle();
}
