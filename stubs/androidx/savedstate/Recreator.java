// Stands in for androidx.savedstate.Recreator, the lifecycle observer savedstate.b_2 adds; here it
// observes nothing.
package androidx.savedstate;

public class Recreator {

    public Recreator(c_2 owner) {
    }
}
