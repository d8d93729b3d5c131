/*
 * Wraps a SavedStateRegistry for one owner and moves its state in and out of a Bundle under one
 * fixed key. performRestore must come first, while the owner's lifecycle is still INITIALIZED, and
 * it attaches two lifecycle observers. performSave later builds the outgoing bundle from whatever
 * was restored plus the current output of every registered provider. Both methods read and write
 * the registry's fields directly, so the registry holds all the shared state.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.Map;

public final class SavedStateRegistryController {

    public final SavedStateRegistryOwner mOwner;

    public final SavedStateRegistry mRegistry;

    /**
     * The registry is created here, so it belongs to this controller alone; neither field changes
     * afterwards.
     */
    public SavedStateRegistryController(SavedStateRegistryOwner savedStateOwner) {
        this.mOwner = savedStateOwner;
        this.mRegistry = new SavedStateRegistry();
    }

    /**
     * Restores saved state. It must run while the owner's lifecycle is still INITIALIZED, and only
     * once per registry; otherwise it throws IllegalStateException.
     */
    public void performRestore(Bundle bundle) {
        Lifecycle lifecycle = this.mOwner.getLifecycle();
        // The cast requires the owner's lifecycle to be a LifecycleRegistry, since only its mState
        // field is read for the INITIALIZED check.
        if (((LifecycleRegistry) lifecycle).mState == Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(new Recreator(this.mOwner));
            SavedStateRegistry savedStateRegistry = this.mRegistry;
            if (!savedStateRegistry.mRestored) {
                // A null bundle leaves the registry's restored bundle unchanged.
                if (bundle != null) {
                    savedStateRegistry.mRestoredState = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
                }
                lifecycle.addObserver(new SavedStateRegistry$1(savedStateRegistry));
                // mRestored is set only after both observers are attached, so a second call fails
                // at the check above even though the lifecycle is still INITIALIZED.
                savedStateRegistry.mRestored = true;
                return;
            }
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    }

    /**
     * Starts from the restored bundle so that entries nobody re-registered survive, then each
     * registered provider overwrites its own key.
     */
    public void performSave(Bundle bundle) {
        SavedStateRegistry savedStateRegistry = this.mRegistry;
        Bundle components = new Bundle();
        if (savedStateRegistry.mRestoredState != null) {
            components.putAll(savedStateRegistry.mRestoredState);
        }

        // iteratorWithAdditions also visits providers added while the loop runs, so a provider
        // registered from inside another's saveState is still saved.
        SafeIterableMap.IteratorWithAdditions iterator = savedStateRegistry.mComponents.iteratorWithAdditions();
        while (iterator.hasNext()) {
            Map.Entry next = iterator.next();
            // A provider key equal to a restored key replaces the restored entry: restored {a, b}
            // with a provider for a gives a fresh a and the old b.
            components.putBundle((String) next.getKey(), ((SavedStateRegistry.SavedStateProvider) next.getValue()).saveState());
        }

        // Must match the key read in performRestore().
        bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }
}
