// Stands in for an outlined StringBuilder helper of a shrunk android.support.v4.media build; the
// agencies pass its builder as the prefix to the error formatters.
package android.support.v4.media;

public class a_2 {

    public static StringBuilder a(String s) {
        return new StringBuilder(s);
    }
}
