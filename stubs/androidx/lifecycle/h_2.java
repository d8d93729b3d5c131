// Stands in for the shrunk androidx.lifecycle LifecycleRegistry: b its current state; a(observer)
// keeps the observer.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class h_2 extends d_2 {
    public d_2.b_2 b = d_2.b_2.INITIALIZED;
    private final List<Object> observers = new ArrayList<>();

    @Override
    public void a(Object observer) {
        observers.add(observer);
    }
}
