// Stands in for the shrunk billing library's client state listener: a gets the setup result.
package j0;

public interface c_2 {
    void a(e_2 billingResult);
}
