/*
 * Builds the app's storage on a single AgencyDatabase. The constructor opens it at version 11,
 * makes sure the stock_amount and stock_agencies tables exist and writes every StockAgency into
 * stock_agencies. findAgency decrypts the stored password with desTransform, while daily amounts
 * are upserted per agency and date and summed per agency or per label for charts. Tables move as
 * CSV either through numbered files (exportTablesToDir, importFiles) or through three streams
 * chosen by table position (exportAllTables, importAllStreams), both in the table-name, header,
 * rows layout. Most methods swallow errors and report through empty results or summary strings.
 */
package stock.agency;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;


import statistics.StockStatistics;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.dorrotia.stockagent2.StockAgency;

/**
 * Repository object which handles all read/write operations to the internal databases and files.
 */
public class StockRepository {
    public final AgencyDatabase agencyDb;
    /**
     * The same IV is used for encryption and decryption, so changing it makes existing stored
     * passwords undecryptable; its length must match the DESede block size of eight bytes or
     * cipher init fails.
     */
    public static final byte[] cipherIv = new byte[]{1,2,3,5,7,0xb,0xd,0x11};

    public StockRepository(Context context) {
        // The version 11 given here must match the case handled in onUpgrade, and createSql
        // already contains global_id, so new installs need no upgrade.
        agencyDb = new AgencyDatabase(context, "StockerAgencyDB", 11
                , "Create Table agency(_id INTEGER PRIMARY KEY, classname TEXT,global_id INTEGER,user TEXT,pwd TEXT, state BOOLEAN );");
        // Create table for different stock amount in each agency
        agencyDb.execInTransaction(null, "Create Table if not exists stock_amount(_id INTEGER PRIMARY KEY, agency_id INTEGER, daily_amount FLOAT,agency_unit TEXT,daily_date TEXT);");
        // Create table that maps the global ids to the agency class names
        agencyDb.execInTransaction(null,"Create Table if not exists stock_agencies(global_id INTEGER PRIMARY KEY, classname TEXT);");
        // stock_agencies has global_id as its primary key, so replace overwrites the row for each
        // agency and repeated constructions never duplicate it.
        try{
            // Write agencies to database
            for (StockAgency agency : StockAgency.values()){
                ContentValues values = new ContentValues();
                values.put("classname",agency.packageSuffix);
                values.put("global_id",agency.agencyId);
                // Execute update ( insert or replace)
                SQLiteDatabase database = agencyDb.getWritableDatabase();
                database.replace("stock_agencies", null, values);
                database.close();
            }
        }
        catch (Exception e){
            // Ignore errors while registering the agencies
        }
    }

    /**
     * Doubles single quotes so that the value can be placed inside a quoted SQL literal.
     */
    private static String escapeQuotes(String value) {
        // String.valueOf turns null into the text null; for example the input O'Neil becomes
        // O''Neil, which stays one literal inside single quotes.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Exports each database table except 'android_metadata' to its own file,
     * numbered with the suffixes .0, .1, ...
     * @return summary line for each exported table
     */
    public String exportTablesToDir(String exportDir) {
        StringBuilder result= new StringBuilder();
        ArrayList<String> tablenames = agencyDb.listTableNames();
        // index counts only exported tables, so skipping android_metadata does not leave a gap in
        // the suffixes.
        Integer index=0;
        for (int i=0;i < tablenames.size();i++){
            String tablename = tablenames.get(i);
            // SKIP PRIVATE TABLE CALLED 'android_metadata'
            if(tablename.contentEquals("android_metadata"))
                continue;
            String endSuffix = "."+index.toString();
            index++;
            SQLiteDatabase database = agencyDb.getReadableDatabase();
            // exportDir is used as a file-name prefix, not a folder: the first table goes to
            // exportDir + ".0".
            File exportFile = new File(exportDir + endSuffix) ;
            String name = exportFile.getName();
            try {
                // A creation failure is noted in the summary, but writing is still attempted
                // because FileWriter creates or truncates the file itself.
                exportFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                name += ": " + e.getMessage();
            }
            int lines = 0;

            try {
                CSVWriter writer = new CSVWriter(new FileWriter(exportFile));
                Cursor cursor = database.rawQuery("SELECT * FROM " + tablename, null);
                writer.writeNext(new String[]{tablename});
                writer.writeNext(cursor.getColumnNames());
                int cols = cursor.getColumnCount();
                String row[] = new String[cols];
                int skipped=0;
                while (cursor.moveToNext()) {
                    for (int c = 0; c < cols; c++) {
                        row[c] = cursor.getString(c);
                    }
                    // In the second table skip rows whose third column is "0"
                    if((endSuffix.equals(".1"))&&(row[2].equals("0"))) {
                        skipped++;
                        continue;
                    }
                    writer.writeNext(row);
                    lines++;
                }
                writer.close();
                cursor.close();
                if(endSuffix.equals(".1")) {
                    name = name + " (" + lines + " entries / empty: " + skipped + ")";
                } else{
                    name = name + " (" + lines + " entries)";
                }

            } catch (IOException e) {
                e.printStackTrace();
                name += ": " + e.getMessage();
            }

            // The summary gets one line per exported table, such as the file name followed by "
            // (12 entries)".
            result.append(name).append("\n");

        }
        return result.toString();
    }

    /**
     * Finds an agency record in the database. Automatically decrypts the sensible data before it is returned.
     */
    public AgencyRecord findAgency(String className) {
        try {
            // The class name is escaped and quoted into the SQL literal; findRows returns a cursor
            // already on its first match, so its columns are read directly.
            Cursor c = agencyDb.findRows("agency", " classname= '" + escapeQuotes(className) + "'");
            if (c == null)
                return null;
            AgencyRecord result = new AgencyRecord();
            try {
                // Id
                result.rowId = Long.parseLong(c.getString(0));
                // Classname
                result.classname = c.getString(1);
                // User
                result.user = c.getString(3);
                // Password
                result.pwd = desTransform(c.getString(4), "YOUR_PASSWORD_KEY", true);
                // Enabled
                try {
                    // Only a state stored as 1 counts as enabled; a value such as true fails to
                    // parse and yields false.
                    result.enabled = Integer.parseInt(c.getString(5)) == 1;
                } catch (NumberFormatException e) {
                    // Ignore if state can not be parsed as number
                    result.enabled = false;
                }
            } catch (Exception e) {
                // Ignore field decoding errors
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Imports the existing files filename.0 to filename.9, each into the table named in its first line.
     * @param filename base name of the files without suffix
     * @return string containing the results of the import operations
     */
    public String importFiles(String filename, ProgressDialog progressDialog) {
        StringBuilder result = new StringBuilder();
        String tag,name;
        // Only suffixes .0 to .9 are tried, and missing files are skipped, so gaps are allowed and
        // an eleventh file is never read.
        for (Integer index =0;index<10;index++) {
            final String importFilename = filename + "." + index.toString();
            if (!(new File(importFilename).exists())) {
                continue;
            }
            name = new File(importFilename).getName();
            Integer count=0;
            // As in importCsv, lines starts at 2 for the two header lines and reaches 3 on the
            // first data row, which triggers emptying the named table.
            Integer lines = 2;
            boolean agencyEntriesAdded=false;
            SQLiteDatabase db=agencyDb.getWritableDatabase();
            try {
                CSVReader reader = new CSVReader(new FileReader(importFilename), ',', '"', '\0');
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
                        db = agencyDb.getWritableDatabase();
                        db.delete(tablenames[0], "1", null);
                        db.close();
                    }

                    ContentValues values = new ContentValues();
                    for (int i = 0; i < cols.length; i++) {
                        agencyEntriesAdded=true;
                        // Tables with seven columns are imported without the columns at index 2 and 5
                        if (cols.length==7&&(i==5||i==2))continue;
                        values.put(cols[i], line[i]);
                    }
                    // Now add this entry to the database; a row that fails is not counted
                    if (agencyDb.insertRow(tablenames[0], values) == -1) continue;
                    count++;
                    if (count%10 ==0){
                        progressDialog.incrementProgressBy(10);
                    }
                }
                reader.close();
                name = name+" (" + count.toString()+" entries)";
                // syncGlobalIds(null) opens its own connection and fills global_id from the enum
                // after the file is loaded.
                if(agencyEntriesAdded)
                    agencyDb.syncGlobalIds(null);
            } catch (IOException e) {
                tag = " ";
                e.printStackTrace();
                name += tag + e.getMessage();
            }
            // Every existing file adds one line, either its name with the entry count or its name
            // with the error message.
            result.append(name).append("\n");
        }
        return result.toString();
    }

    /**
     * Encrypts/decrypts a string using 3DES algorithm
     * @param plainMessage text to encrypt, or Base64 text to decrypt
     * @param key key string; the first byte of its MD5 digest builds the cipher key
     * @param decrypt decides if the plainMessage is en- or decrypted
     */
    public final String desTransform(String plainMessage, String key, Boolean decrypt) {
        String result = "";
        byte keyBytes[] = new byte[24]; // 24 bytes as required by DESede

        try {
            // These UTF-8 bytes are used only for encryption; decryption replaces them with the
            // Base64-decoded bytes.
            byte txtBuffer[] = plainMessage.getBytes("UTF-8");

            // Only the first byte of the key string's MD5 digest is used: it fills bytes 16 to 23,
            // and bytes 0 to 15 stay zero. The stored passwords are encrypted with this key.
            byte digestBytes[] = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            if (digestBytes.length < 24) {
                for (int i = digestBytes.length; i < 24; i++) {
                    keyBytes[i] = digestBytes[0];
                }
            }
            // With CBC and PKCS5 padding the ciphertext length is rounded up to the next multiple
            // of eight, so a 5-byte text becomes 8 bytes and then 12 Base64 characters.
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            if (decrypt) {
                SecretKey secretKey = new SecretKeySpec(keyBytes, "DESede");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(cipherIv));
                // Base64.DEFAULT tolerates the line break that encodeToString appends, so stored
                // values decode as written.
                txtBuffer = Base64.decode(plainMessage, Base64.DEFAULT);
                txtBuffer = cipher.doFinal(txtBuffer);
                // Return decrypted result
                return new String(txtBuffer, "UTF-8");
            } else {
                SecretKey secretKey = new SecretKeySpec(keyBytes, "DESede");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(cipherIv));
                // Encrypt
                txtBuffer = cipher.doFinal(txtBuffer);
                // Base64.DEFAULT wraps long output and ends it with a newline, so the stored text
                // carries a trailing line break.
                return Base64.encodeToString(txtBuffer, Base64.DEFAULT);
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException |
                UnsupportedEncodingException | BadPaddingException | NoSuchPaddingException |
                InvalidAlgorithmParameterException e) {
            // The listed exceptions print a stack trace and any other one, such as a null message,
            // is silent; both fall through to the empty result.
            e.printStackTrace();
        } catch (Exception e) {
            // Ignore any other errors
        }
        // Return an empty string on any error
        return result;
    }

    public String exportAllTables(OutputStream agencyWriter, String agencyHeader,
                                OutputStream imageWriter, String imageHeader,
                                OutputStream stockWriter, String stockHeader) {
        // Writes all database tables to a stream
        StringBuilder result = new StringBuilder();
        ArrayList<String> tablenames = agencyDb.listTableNames();
        Integer index=0;
        // Tables are routed by position after skipping android_metadata: the first goes to
        // agencyWriter, the second to imageWriter with skipDisabled set, the third to stockWriter,
        // and any further tables are ignored.
        for (int i=0;i < tablenames.size();i++){
            String tablename = tablenames.get(i);
            // SKIP PRIVATE TABLE CALLED 'android_metadata'
            if(tablename.contentEquals("android_metadata"))
                continue;
            if(index==0) {
                // exportTable closes the stream it writes to, so each stream receives exactly one
                // table.
                String ret = agencyDb.exportTable(tablename, agencyWriter, false);
                result.append(agencyHeader + " " + ret);
                result.append("\n");
            }
            if(1==index) {
                String ret = agencyDb.exportTable(tablename, imageWriter, true);
                result.append(imageHeader + " " + ret);
                result.append("\n");
            }
            if(2==index) {
                String ret = agencyDb.exportTable(tablename, stockWriter, false);
                result.append(stockHeader + " " + ret);
                result.append("\n");
            }
            index++;
        }
        return result.toString();
    }



    /**
     * @param totals returned totals will be saved in this collection
     * @param totalsScope one of the following values: [Daily=1,Monthly=2,Yearly=3,All=0]
     * @param timeMonth the month of the totals
     * @param timeYear the year of the totals
     */
    public void loadDailyTotals(StockStatistics.AgencyValueMap totals, int totalsScope, String timeMonth, String timeYear) {
        try {
            // Dates are matched as text with LIKE, so stored daily_date values must use the
            // yyyy-MM-dd form that case 1 builds.
            String sqlTotals = null;
            // Create sql key-value query that returns a daily total for each agency id
            Date currentTime = new Date();
            switch ( totalsScope ) {
                case 0:
                    // All values
                    sqlTotals = "SELECT agency_id,SUM(daily_amount) as daily_amount from stock_amount group by agency_id";
                    break;
                case 1:
                    // Only show total values for current day
                    sqlTotals = "SELECT agency_id,SUM(daily_amount) as daily_amount from stock_amount" +
                            " where daily_date like '" + new SimpleDateFormat("yyyy-MM-dd").format(currentTime) + "' group by agency_id";
                    break;
                case 2:
                    // Only show total values for specified time
                    sqlTotals = "SELECT agency_id,SUM(daily_amount) as daily_amount from stock_amount" +
                            " where daily_date like '"+escapeQuotes(timeYear)+"-"+escapeQuotes(timeMonth)+"-%'" +
                            "  group by agency_id";
                    break;
                case 3:
                    // Show total values for specified year
                    sqlTotals = "SELECT agency_id,SUM(daily_amount) as daily_amount from stock_amount" +
                            " where daily_date like '"+escapeQuotes(timeYear)+"-%-%'" +
                            "  group by agency_id";
                    break;
            }
            // An unknown scope leaves sqlTotals null, and totals is left unchanged.
            if(sqlTotals!=null) {
                // If queryRaw returns null, getCount throws and the outer catch leaves totals
                // unchanged.
                Cursor cursor = agencyDb.queryRaw(sqlTotals);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int agency_id_Idx = cursor.getColumnIndex("agency_id");
                        int daily_total_Idx = cursor.getColumnIndex("daily_amount");
                        do {
                            int agency_id = cursor.getInt(agency_id_Idx);
                            double daily_amount = cursor.getDouble(daily_total_Idx);
                            // Each result row is one agency id with the sum of its daily_amount
                            // within the chosen period.
                            totals.put(agency_id, daily_amount);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Ignore any errors
        }
    }

    /**
     * @param totals returned totals will be saved in this collection
     * @param chartType 4=daily totals of a month, 5=monthly totals of a year
     * @param agencyId the agencyId of the totals
     * @param timeMonth the month of the totals
     * @param timeYear the year of the totals
     */
    public void loadMonthlyTotals(StockStatistics.LabelTotalMap totals, int chartType, int agencyId, String timeMonth, String timeYear) {
        try {
            String sqlTotals = null;
            // Create sql key-value query that returns a total for each label
            switch ( chartType ) {
                case 4:
                    // Daily totals of the given month
                    sqlTotals = "SELECT strftime('%d-%m-%Y',`daily_date`) AS `Monat`," +
                            "SUM(daily_amount) as daily_amount from stock_amount" +
                            " where daily_date like '%-"+escapeQuotes(timeMonth)+"-%' and agency_id='"+agencyId+"'" +
                            " group by Monat";
                    break;
                case 5:
                    // Monthly totals of the given year
                    sqlTotals = "SELECT strftime('%m',`daily_date`) AS `Monat`, " +
                            "SUM(`daily_amount`) as daily_amount FROM stock_amount" +
                            " where daily_date like '"+escapeQuotes(timeYear)+"-%-%' and agency_id='"+agencyId+"'" +
                            " GROUP BY Monat";
                    break;
            }
            if(sqlTotals!=null) {
                Cursor cursor = agencyDb.queryRaw(sqlTotals);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int title_idx = cursor.getColumnIndex("Monat");
                        int value_idx = cursor.getColumnIndex("daily_amount");
                        do {
                            String label = cursor.getString(title_idx);
                            double value = cursor.getDouble(value_idx);
                            // A daily_date that strftime cannot parse yields a null label, and its
                            // sum is stored under that null key.
                            totals.put(label, value);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Ignore any errors
        }
    }

    public String importAllStreams(InputStream agencyReader, String agencyHeader,
                                InputStream imageReader, String imageHeader,
                                InputStream stockReader, String stockHeader, ProgressDialog progressDialog) {
        // Reads the three tables from their streams
        StringBuilder result = new StringBuilder();

        // The streams are imported in this order, and each one empties and refills only the table
        // named in its own first line.
        String ret = agencyDb.importCsv(agencyReader,progressDialog);
        result.append(agencyHeader + " " + ret);
        result.append("\n");
        // The same progress dialog keeps growing across all three imports, so its maximum should
        // cover the rows of every stream.
        ret = agencyDb.importCsv(imageReader, progressDialog);
        result.append(imageHeader + " " + ret);
        result.append("\n");
        ret = agencyDb.importCsv(stockReader,progressDialog);
        result.append(stockHeader + " " + ret);
        result.append("\n");
        return result.toString();
    }

    /**
     * Saves the daily stock amount to the table or updates the daily amount if an entry already exists
     */
    public void saveDailyAmount(int agencyId, double dailyAmount, String date) {
        try {
            // Looks for a row with this agency and the exact date text, so the date format must be
            // the same as the one used when saving earlier.
            Cursor c = agencyDb.findRows("stock_amount", " agency_id= '" + agencyId + "' and daily_date='"+escapeQuotes(date)+"'");
            // If entry does exist then call update of the database if it doesn't then insert a new row into db
            if (c != null) {
                ContentValues values = new ContentValues();
                values.put("daily_amount",dailyAmount);
                // Which row to update, based on the ID
                String selection = "_id=?";
                // Column 0 is _id; the matched row's daily_amount is replaced, not added to.
                String[] selectionArgs = { String.valueOf(Integer.parseInt(c.getString(0))) };
                // The call returns number of rows affected or -1 if error occurs.
                agencyDb.updateRows(null, "stock_amount", values, selection, selectionArgs);
            } else {
                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("agency_id", agencyId);
                values.put("daily_amount", dailyAmount);
                values.put("daily_date", date);
                // A failed insert returns -1, which is ignored, so nothing signals that the amount
                // was not saved.
                agencyDb.insertRow("stock_amount", values);
            }
        } catch (Exception e) {
            // Ignore any sql errors
        }
    }
}
