/*
 * Keeps one shared StockRepository: initDatabase creates it once from a Context, and getDatabase
 * throws AssertionError until that has succeeded.
 */
package app.core;

import android.content.Context;

import stock.agency.StockRepository;

public class DatabaseHolder {

    public static StockRepository database = null;

    public static StockRepository getDatabase() {
        if (database == null)
            throw new AssertionError("stock_DBFactory cannot be null 0");
        return database;
    }

    public static void initDatabase(Context context) {
        try {
            if (database == null) {
                database = new StockRepository(context);
            }
        } catch (Exception e) {
            // A failed construction is only printed, leaving database null.
            e.printStackTrace();
        }
    }
}
