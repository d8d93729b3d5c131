// Stands in for the shrunk billing library's sku-details response listener.
package j0;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface h_2 {
    void a(e_2 billingResult, List<SkuDetails> skuDetailsList);
}
