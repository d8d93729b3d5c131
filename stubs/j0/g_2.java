// Stands in for the shrunk billing library's sku-details query params: a the sku type, b the skus.
package j0;

import java.util.List;

public class g_2 {
    public String a;
    public List<String> b;
}
