// Stands in for the shrunk billing library's fixed results: l service disconnected (client not
// ready), k ok (subscriptions supported), h feature not supported.
package j0;

public class p_2 {
    public static final e_2 l = new e_2(-1);
    public static final e_2 k = new e_2(0);
    public static final e_2 h = new e_2(-2);
}
