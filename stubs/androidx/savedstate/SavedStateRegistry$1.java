// Stands in for androidx.savedstate.SavedStateRegistry$1, the registry's lifecycle observer that
// savedstate.b_2 adds; here it observes nothing.
package androidx.savedstate;

public class SavedStateRegistry$1 {

    public SavedStateRegistry$1(a_2 registry) {
    }
}
