// Stands in for an outlined string-join helper of a shrunk androidx.fragment build; the agencies
// build their error results with it.
package androidx.fragment.app;

public class l_2 {

    public static String a(String a, String b, String c, String d) {
        return a + b + c + d;
    }
}
