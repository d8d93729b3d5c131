// Stands in for the shrunk billing library's acknowledge-purchase call, run by BillingClientImpl.i.
// No billing service exists here, so it does nothing.
package j0;

import com.android.billingclient.api.BillingClientImpl;

import java.util.concurrent.Callable;

import presenter.Presenter;

public class i_2 implements Callable<Object> {

    public i_2(BillingClientImpl client, a_2 params, Presenter listener) {
    }

    @Override
    public Object call() {
        return null;
    }
}
