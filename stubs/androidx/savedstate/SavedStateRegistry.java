// Stands in for androidx.savedstate.SavedStateRegistry: mComponents the registered providers,
// mRestoredState the restored bundle, mRestored whether it was restored; SavedStateProvider a
// provider of one entry's bundle.
package androidx.savedstate;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;

public class SavedStateRegistry {
    /**
     * Always stays empty: nothing here registers a provider, unlike registerSavedStateProvider in
     * the library.
     */
    public final SafeIterableMap mComponents = new SafeIterableMap();
    public Bundle mRestoredState;
    public boolean mRestored;

    public interface SavedStateProvider {
        Bundle saveState();
    }
}
