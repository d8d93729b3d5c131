/*
 * Shared instance needed to create the inner StringPair objects.
 */
package app.core;

public class Defaults {

    public final static Defaults DEFAULT = new Defaults();

    public class StringPair {
        public String first = "";
        public String second = "";
    }

}
