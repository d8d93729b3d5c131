// Stands in for androidx.savedstate.SavedStateRegistry$1, the registry's lifecycle observer that
// SavedStateRegistryController adds; here it observes nothing.
package androidx.savedstate;

public class SavedStateRegistry$1 {

    public SavedStateRegistry$1(SavedStateRegistry registry) {
    }
}
