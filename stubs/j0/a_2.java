// Stands in for the shrunk billing library's acknowledge-purchase params: a holds the purchase token.
package j0;

public class a_2 {
    public String a;
}
