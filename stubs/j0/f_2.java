// Stands in for the shrunk billing library's purchases-updated listener. The stand-in client
// never calls it: nothing is purchased here.
package j0;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    void e(e_2 billingResult, List<Purchase> purchases);
}
