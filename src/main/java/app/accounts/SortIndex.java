package app.accounts;

public class SortIndex {

    /**
     * Maps 1 to 0 and 3 to 2; negative values also shift down.
     */
    public static int toZeroBased(int oneBasedIndex) {
        if (oneBasedIndex == 0) {
            // zero is not a valid value and fails with a NullPointerException
            throw null;
        }

        return oneBasedIndex - 1;
    }

}
