/*
 * Wraps one SQLite database in small helpers that open a connection, run a statement or query, and
 * turn errors into -1, null or an empty result instead of throwing. The insert and update helpers
 * open and close their own writable connection unless the caller passes one in, while the query
 * helpers hand back cursors that the caller reads and closes. CSV export writes a table-name line,
 * a column-header line and then the rows; CSV import reads the same layout, empties the named
 * table before its first data row and reinserts the rows one by one. After an import, or on
 * upgrade to version 11, syncGlobalIds fills agency.global_id from the StockAgency enum by
 * matching classname.
 */
package stock.agency;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrotia.stockagent2.StockAgency;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * This subclass of {@link SQLiteOpenHelper} helps to manage the agencies
 * and their login data.
 */
public class AgencyDatabase extends SQLiteOpenHelper {
    /**
     * SQL that onCreate runs only when the database file has no schema yet; because onCreate
     * swallows errors, a bad statement leaves the database without that table.
     */
    public final String createSql;


    /**
     * The null factory selects the default cursor; version is compared with the stored schema
     * version to decide whether onUpgrade runs.
     */
    public AgencyDatabase(Context context, String name, int version, String createSql) {
        super(context, name, null /* factory */, version);
        this.createSql = createSql;
    }

    /**
     * Inserts a row into a table. If successful, the row ID
     * of that newly inserted row is returned or -1 if there was an error.
     */
    public long insertRow(String tablename, ContentValues values) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            // insert itself also returns -1 on a failed row, so callers cannot tell an open
            // failure from a constraint failure.
            long id = database.insert(tablename, null /* nullColumnHack */, values);
            database.close();
            return id;
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Executes the query statement and returns a cursor object (getReadableDatabase() is already called)
     */
    public Cursor queryRaw(String query) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor c = null;
        try {
            // On any exception c stays null, so callers get null rather than an error and must
            // handle that case.
            database.beginTransaction();
            c = database.rawQuery(query, null);
            database.setTransactionSuccessful();
        }
        catch (Exception e) {
            // Ignore any errors and return null
        }
        finally {
            database.endTransaction();
        }
        return c;
    }

    /**
     * Executes the sql statement with begin + commit inside the database
     */
    public void execInTransaction(SQLiteDatabase database, String sql) {
        // A connection passed in, as onUpgrade does, is used and left open because it belongs to
        // the caller; with null, a writable connection is opened here and closed afterwards.
        if (database != null) {
            try {
                database.beginTransaction();
                // Errors are swallowed so that a failing statement does not stop the caller's next
                // statement; the transaction simply ends without being marked successful and is
                // rolled back.
                database.execSQL(sql);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // Ignore any errors
            } finally {
                database.endTransaction();
            }
        } else {
            database = getWritableDatabase();
            try {
                database.beginTransaction();
                database.execSQL(sql);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // Ignore any errors
            } finally {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Exports the whole table to an OutputStream
     *
     * @return a summary with the number of exported entries
     */
    public String exportTable(String tablename, OutputStream outputStream, boolean skipDisabled) {
        String result;
        SQLiteDatabase db = getReadableDatabase();
        int skipped = 0;
        try {
            // The first line holds only the table name and the second the column names, the layout
            // importCsv and countCsvRows expect to skip or read.
            CSVWriter writer = new CSVWriter(new OutputStreamWriter(outputStream));
            Cursor cursor = db.rawQuery("SELECT * FROM " + tablename, null);
            writer.writeNext(new String[]{tablename});
            writer.writeNext(cursor.getColumnNames());
            int cols = cursor.getColumnCount();
            // One array is reused for every row; this is fine because writeNext writes it out
            // before the next row overwrites it.
            String row[] = new String[cols];
            int lines = 0;
            while (cursor.moveToNext()) {
                for (int i = 0; i < cols; i++) {
                    row[i] = cursor.getString(i);
                }
                // Skip rows whose third column is "0"
                if (skipDisabled&&("0".equals(row[2]))) {
                    skipped++;
                    continue;
                }
                writer.writeNext(row);
                lines++;
            }
            // Closing the CSVWriter also closes the wrapped writer and the caller's stream, so the
            // stream cannot be reused after this call.
            writer.close();
            cursor.close();
            if (skipDisabled) {
                result = "" + " (" + lines + " entries / empty: " + skipped + ")";
            } else {
                result = "" + " (" + lines + " entries)";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = ": " + e.getMessage();
        }
        return result;
    }

    /**
     * Returns every table name, including android_metadata, which callers skip themselves;
     * exportAllTables relies on the order of this list to pick a stream for each table.
     */
    public ArrayList<String> listTableNames() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> tables = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                tables.add(c.getString( c.getColumnIndex("name")));
                c.moveToNext();
            }
        }
        return tables;
    }

    /**
     * Executes a query and returns a Cursor to access the result, or null if nothing was found.
     */
    public Cursor findRows(String tablename, String where_statement) {
        // where_statement is appended verbatim after "where", so callers must build and quote it
        // themselves; a returned cursor already sits on its first row, so callers read columns
        // without moving it.
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor found = database.rawQuery("SELECT * FROM " + tablename + " where " + where_statement, null);
            if (found.moveToFirst()) {
                return found;
            }
            else if (found.getCount() != 0) {
                // A non-empty result that could not be positioned is still returned
                cursor = found;
            }
        } catch (Exception e) {
            // Errors are treated as if nothing was found
        }
        return cursor;
    }

    /**
     * Updates rows within a database table.
     * @return number of affected rows or -1 on error.
     */
    public int updateRows(SQLiteDatabase db,
            String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Follows the same ownership rule as execInTransaction: a passed db stays open, while null
        // opens a writable connection and closes it after the update.
        int rows = -1;
        try {

            if(db == null) {
                db = getWritableDatabase();
                rows = db.update(table, values, whereClause, whereArgs);
                db.close();
            } else {
                rows = db.update(table, values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            // Ignore any errors and return -1
        }
        return rows;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Only createSql runs here; the stock_amount and stock_agencies tables are created by
            // the StockRepository constructor instead.
            db.execSQL(createSql);
        } catch(Exception e){
            // Ignore any errors
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch uses only newVersion, so every older version takes the same path; a target of
        // 10 changes nothing, and any other unknown target throws and aborts opening the database.
        switch (newVersion) {
            case 11: {
                // Add global id of the agencies
                execInTransaction(db, "ALTER TABLE agency RENAME TO tmp_agency;");
                execInTransaction(db, "Create Table agency (_id INTEGER PRIMARY KEY, classname TEXT,global_id INTEGER,user TEXT,pwd TEXT, state BOOLEAN );");
                // _id and global_id are not copied, so rows get fresh ids and global_id stays
                // empty until the next line fills it.
                execInTransaction(db, "INSERT INTO agency(classname,user,pwd,state) SELECT classname, user,pwd,state FROM tmp_agency;");
                execInTransaction(db, "DROP TABLE tmp_agency;");
                // The upgrade connection is passed on so that syncGlobalIds works inside it and
                // does not open a second one.
                syncGlobalIds(db);
                break;
            } case 10: {
                break;
            } default: {
                throw new IllegalStateException("onUpgrade() with unknown newVersion"+newVersion);
            }
        }
    }

    public String importCsv(InputStream inputStream, ProgressDialog progressDialog) {
        String tag,name="";
        boolean agencyEntriesAdded=false;
        SQLiteDatabase db=getWritableDatabase();
        // lines starts at 2 to count the table-name and header lines, so it reaches 3 exactly on
        // the first data row.
        Integer count,lines=2;
        try {
            CSVReader reader = new CSVReader(new InputStreamReader(inputStream), ',', '"', '\0');
            String[] tablenames = reader.readNext();
            String[] cols = reader.readNext();
            count=0;
            while (true) {
                String[] line = reader.readNext();
                if (line==null){
                    break;
                }
                lines++;
                // If lines==3 then delete existing entries
                if (lines==3) {
                    db = getWritableDatabase();
                    db.delete(tablenames[0], "1", null);
                    db.close();
                }

                ContentValues values = new ContentValues();
                for (int i = 0; i < cols.length; i++) {
                    // The flag becomes true for any data row of any table with at least one
                    // column, so syncGlobalIds runs after almost every non-empty import.
                    agencyEntriesAdded=true;
                    // Tables with seven columns are imported without the columns at index 2 and 5
                    if (cols.length==7&&(i==5||i==2))continue;
                    values.put(cols[i], line[i]);
                }
                // Now add this entry to the database; a row that fails is not counted
                if (insertRow(tablenames[0], values) == -1) continue;
                count++;
                // The dialog is advanced by 10 on every tenth inserted row, so 25 inserted rows
                // add 20 to the progress.
                if (count%10 ==0){
                    progressDialog.incrementProgressBy(10);
                }
            }
            reader.close();
            // name starts empty, so a successful import returns text such as " (25 entries)".
            name = name+" (" + count.toString()+" entries)";
            if(agencyEntriesAdded){
                syncGlobalIds(null);
            }
        } catch (IOException e) {
            tag = " ";
            e.printStackTrace();
            name = name+tag + e.getMessage();
        }
        return name;
    }

    public int countCsvRows(InputStream inputStream) {
        int count = 0;
        try {
            // Reads with the same separator and quote settings as importCsv, so both agree on how
            // many data rows a stream has.
            CSVReader reader = new CSVReader(new InputStreamReader(inputStream), ',', '"', '\0');
            // Skip the table name and the column header
            reader.readNext();
            // Skips the same two header lines, so the count equals the number of data rows
            // importCsv will try to insert.
            reader.readNext();
            while (true) {
                String[] line = reader.readNext();
                if (line==null){
                    break;
                }
                count++;
            }
            reader.close();
        } catch (IOException e) {
            // On an IOException the rows counted so far are still returned.
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Synchronises classname with global id
     * @param db database to use, or null to open a writable one
     */
    public final void syncGlobalIds(SQLiteDatabase db) {
        try {
            // After this line db is only null if getWritableDatabase itself returned null, which
            // is the only case where the readable fallback on the next line applies.
            if (db == null) {
                db = getWritableDatabase();
            }
            Cursor cursor = (db == null ? getReadableDatabase() : db).query("agency", null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int colidx = cursor.getColumnIndex("classname");
                    do {
                        String classname = cursor.getString(colidx);
                        Integer global_id = 0;
                        for (StockAgency agency : StockAgency.values()) {
                            // A classname with no matching packageSuffix keeps global_id 0.
                            if (agency.packageSuffix.equals(classname)) {
                                global_id = agency.agencyId;
                                break;
                            }
                        }
                        ContentValues values = new ContentValues();
                        values.put("global_id", global_id);
                        String where = "classname=?";
                        // Binding classname as an argument lets names that contain quotes match
                        // without escaping; every row with that classname gets the same id.
                        String[] whereArgs = {classname};
                        // The call returns number of rows affected or -1 if error occurs.
                        updateRows(db, "agency", values, where, whereArgs);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            // This might happen if there is no such table
        }
    }

}
