// Stands in for the shrunk billing library's billing result: a is the response code (0 ok,
// 3 billing unavailable).
package j0;

public class e_2 {
    public final int a;

    public e_2(int responseCode) {
        a = responseCode;
    }
}
