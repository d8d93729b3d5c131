// Stands in for androidx.lifecycle.Lifecycle: addObserver adds an observer; State its states
// (only INITIALIZED is used).
package androidx.lifecycle;

public abstract class Lifecycle {

    public abstract void addObserver(Object observer);

    public enum State {
        /**
         * Only INITIALIZED; the library also has DESTROYED, CREATED, STARTED and RESUMED.
         */
        INITIALIZED
    }
}
