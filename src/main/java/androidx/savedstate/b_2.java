package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.d_2;
import androidx.lifecycle.h_2;

import java.util.Map;

public final class b_2 {

    public final c_2 a;

    public final a_2 b;

    public b_2(c_2 savedStateOwner) {
        this.a = savedStateOwner;
        this.b = new a_2();
    }

    /**
     * Restores saved state. It must run while the owner's lifecycle is still INITIALIZED, and only
     * once per registry; otherwise it throws IllegalStateException.
     */
    public void a(Bundle bundle) {
        d_2 lifecycle = this.a.a();
        if (((h_2) lifecycle).b == d_2.b_2.INITIALIZED) {
            lifecycle.a(new Recreator(this.a));
            a_2 savedStateRegistry = this.b;
            if (!savedStateRegistry.c) {
                // A null bundle leaves the registry's restored bundle unchanged.
                if (bundle != null) {
                    savedStateRegistry.b = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
                }
                lifecycle.a(new SavedStateRegistry$1(savedStateRegistry));
                savedStateRegistry.c = true;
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
    public void b(Bundle bundle) {
        a_2 savedStateRegistry = this.b;
        Bundle bundle2 = new Bundle();
        Bundle bundle3 = savedStateRegistry.b;
        if (bundle3 != null) {
            bundle2.putAll(bundle3);
        }

        l.b_2.d_2 iterator = savedStateRegistry.a.b();
        while (iterator.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            bundle2.putBundle((String) next.getKey(), ((a_2.b_2) next.getValue()).a());
        }

        // Must match the key read in a().
        bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle2);
    }
}
