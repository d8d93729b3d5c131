// Stands in for the shrunk billing library's billing-flow params and their builder a_2 (a: old sku,
// b: old purchase token, c: replace mode, b(SkuDetails): the sku to buy, a(): build). The stand-in
// client launches no flow, so the params carry nothing.
package j0;

import com.android.billingclient.api.SkuDetails;

public class d_2 {

    public static class a_2 {
        public String a;
        public String b;
        public int c;

        public void b(SkuDetails skuDetails) {
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
