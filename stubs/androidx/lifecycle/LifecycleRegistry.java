// Stands in for androidx.lifecycle.LifecycleRegistry: mState its current state; addObserver
// keeps the observer.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends Lifecycle {
    public Lifecycle.State mState = Lifecycle.State.INITIALIZED;
    private final List<Object> observers = new ArrayList<>();

    @Override
    public void addObserver(Object observer) {
        // Only stores the observer; the library also brings it up to mState with events.
        observers.add(observer);
    }
}
