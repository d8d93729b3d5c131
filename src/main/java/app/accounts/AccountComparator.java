/*
 * Orders accounts so that inactive ones come before active ones. Active accounts sort by name,
 * inactive ones by sortIndex and then by name, and a null on either side compares as equal. The
 * adapter passed to the constructor is not kept.
 */
package app.accounts;

import java.util.Comparator;

public class AccountComparator implements Comparator {

    public AccountComparator(AccountListAdapter adapter) {
    }

    @Override public int compare(Object o1, Object o2) {
        int result = 0;

        Account a = (Account)o1;
        Account b = (Account)o2;

        if (a == null || b == null) {
            result = 0;
        }
        else if (a.inactive && !b.inactive) {
            result = -1;
        }
        else if (!a.inactive && b.inactive) {
            result = 1;
        }
        else if (!a.inactive && !b.inactive) {
            result = a.getName().compareTo(b.getName());
        }
        else {
            if (a.sortIndex < b.sortIndex) {
                result = -1;
            }
            else if (a.sortIndex > b.sortIndex) {
                result = 1;
            }
            else {
                result = a.getName().compareTo(b.getName());
            }
        }

        return result;
    }
}
