// Stands in for an empty library interface (shrunk, renamed) that SubsPresenter implements; the
// billing stand-in takes it as the acknowledge listener.
package presenter;

public interface Presenter {
}
