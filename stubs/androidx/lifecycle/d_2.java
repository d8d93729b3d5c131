// Stands in for the shrunk androidx.lifecycle Lifecycle: a(observer) adds an observer; b_2 its
// states (only INITIALIZED is used).
package androidx.lifecycle;

public abstract class d_2 {

    public abstract void a(Object observer);

    public enum b_2 {
        INITIALIZED
    }
}
