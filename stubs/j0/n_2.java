// Stands in for the shrunk billing library's acknowledge timeout callback, given to
// BillingClientImpl.i. The stand-in client never runs it.
package j0;

import presenter.Presenter;

public class n_2 implements Runnable {

    public n_2(Presenter listener) {
    }

    @Override
    public void run() {
    }
}
