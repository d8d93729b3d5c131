// Stands in for androidx.savedstate.Recreator, the lifecycle observer that
// SavedStateRegistryController adds; here it observes nothing.
package androidx.savedstate;

public class Recreator {

    public Recreator(SavedStateRegistryOwner owner) {
    }
}
