/*
 * Stores counters in a SQLite database with two tables. One table has a row per counter, holding
 * the currency code, title, amounts and last-count time as text plus an active flag; the other has
 * a row per counter and unit with that unit's count. open must run before any other method,
 * because it creates the helper and obtains the writable database that every query uses; close
 * releases it. Counters are rebuilt through the currency factory, which maps the stored code back
 * to a Currency, and their unit tallies are filled from the second table.
 */
package de.seldania.cashcounter.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.seldania.cashcounter.common.model.AbstractCurrencyFactory;
import de.seldania.cashcounter.common.model.Counter;
import de.seldania.cashcounter.common.model.Currency;

import java.util.Date;
import java.util.Map;

public class DatabaseHelper
{
    private static final String TABLE_COUNTER = "counter";
    /**
     * Column names are public so that code reading the cursor from fetchAllCounters can use them.
     */
    public static final String COLUMN_COUNTER_ID = "_id";
    public static final String COLUMN_CURRENCY_CODE = "currency_code";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_INITIAL_AMOUNT = "initial_amount";
    public static final String COLUMN_LAST_COUNT = "last_count";
    public static final String COLUMN_ACTIVE = "active";
    
    private static final String TABLE_UNIT_COUNTS = "unit_counts";
    public static final String COLUMN_UNIT_ID = "unit_id";
    public static final String COLUMN_COUNT = "count";

    private static class OpenHelper
    extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "cash_counter_db";
        /**
         * Raising this number makes onUpgrade run on existing databases, which erases every stored
         * counter.
         */
        private static final int DATABASE_VERSION = 10;
        
        OpenHelper(Context context) 
        { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // Amounts and last_count are text columns: they are written with Long.toString and
            // parsed back with Long.parseLong, keeping the full long range, and last_count holds
            // epoch milliseconds.
            db.execSQL("create table " + TABLE_COUNTER + " (" +
                       COLUMN_COUNTER_ID + " integer primary key autoincrement, " +  
                       COLUMN_CURRENCY_CODE + " text, " +
                       COLUMN_TITLE + " text, " +
                       COLUMN_AMOUNT + " text, " +
                       COLUMN_INITIAL_AMOUNT + " text, " + 
                       COLUMN_LAST_COUNT + " text, " + 
                       COLUMN_ACTIVE + " integer" + ");");
            
            // The composite key allows one count per unit per counter, and SQLite applies the
            // cascade only when foreign key enforcement is on for the connection.
            db.execSQL("create table " + TABLE_UNIT_COUNTS + " (" + 
                       COLUMN_COUNTER_ID + " inetger, " + 
                       COLUMN_UNIT_ID + " text, " + 
                       COLUMN_COUNT + " integer, " + 
                       "primary key (" + COLUMN_COUNTER_ID + ", " + COLUMN_UNIT_ID + "), " +
                       "foreign key (" + COLUMN_COUNTER_ID + ") " +
                       "references " + TABLE_COUNTER + "(" + COLUMN_COUNTER_ID + ") on delete cascade" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w("DatabaseHelper", 
                  "Upgrading database from version " + oldVersion + " to version" +
                  newVersion + ", which will destroy all old data.");
            
            // Both tables are dropped and recreated, so no data survives a version change.
            db.execSQL("drop table if exists " + TABLE_COUNTER + ";");
            db.execSQL("drop table if exists " + TABLE_UNIT_COUNTS + ";");
            onCreate(db);
        }
    }
    
    private Context context;
    private SQLiteDatabase database;
    private OpenHelper openHelper;
    private AbstractCurrencyFactory currencyFactory;
    
    public DatabaseHelper(Context context, AbstractCurrencyFactory currencyFactory)
    { 
        this.context = context; 
        this.currencyFactory = currencyFactory;
    }
    
    public void open() throws SQLException
    {
        openHelper = new OpenHelper(context);
        database = openHelper.getWritableDatabase();
    }
    
    /**
     * Throws NullPointerException if open was never called, because openHelper is only set there.
     */
    public void close() 
    { openHelper.close(); }
    
    public long createCounter(Counter counter)
    {
        // The counter's own id is not written, so the autoincrement key assigns one; the counter
        // is stored as active, and its id field is not updated with the returned row id, which is
        // -1 if the insert fails.
        long result = database.insert(TABLE_COUNTER, null, createContentValues(counter, true));
        for (Map.Entry<String, Counter.CountWrapper> e: counter.getUnitCounts().entrySet())
        { database.insert(TABLE_UNIT_COUNTS, null, createContentValues(result, e.getKey(), e.getValue().getCount())); }
        return result;
    }
    
    public Counter retrieveActiveCounter()
    {
        Counter result = null;
        
        // Takes the first row with active = 1; without an ORDER BY, the row chosen when several
        // are active is not fixed. Returns null when none is active.
        Cursor cursor = database.query(TABLE_COUNTER, null, COLUMN_ACTIVE + "=" + 1, null, null, null, null);
        if ((cursor != null) && cursor.moveToFirst())
        {
            // An unknown code gives a null currency, and the Counter constructor then throws when
            // it reads the currency's units.
            Currency currency = currencyFactory.getCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY_CODE)));
            long id = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTER_ID));
            String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            long amount = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_AMOUNT)));
            long initialAmount = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_INITIAL_AMOUNT)));
            Date lastCount = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_COUNT))));
            
            result = new Counter(id, currency, title, amount, initialAmount, lastCount);
            cursor.close();
            
            // A unit row whose id is not a unit of the currency makes setUnitCount throw
            // NullPointerException.
            cursor = database.query(TABLE_UNIT_COUNTS, null, COLUMN_COUNTER_ID + "=" + id, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst())
            {
                do
                {
                    int count = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT));
                    String unitId = cursor.getString(cursor.getColumnIndex(COLUMN_UNIT_ID));
                    result.setUnitCount(unitId, count);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        else if (cursor != null)
        { cursor.close(); }
        
        return result;
    }
    
    /**
     * Same rebuild as retrieveActiveCounter, but selected by the given id, which is also used for
     * the counter; returns null when no row matches.
     */
    public Counter retrieveCounter(long id)
    {
        Counter result = null;
        
        Cursor cursor = database.query(TABLE_COUNTER, null, COLUMN_COUNTER_ID + "=" + id, null, null, null, null);
        if ((cursor != null) && cursor.moveToFirst())
        {
            Currency currency = currencyFactory.getCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY_CODE)));
            String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            long amount = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_AMOUNT)));
            long initialAmount = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_INITIAL_AMOUNT)));
            Date lastCount = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_COUNT))));
            
            result = new Counter(id, currency, title, amount, initialAmount, lastCount);
            cursor.close();
            
            cursor = database.query(TABLE_UNIT_COUNTS, null, COLUMN_COUNTER_ID + "=" + id, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst())
            {
                do
                {
                    int count = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT));
                    String unitId = cursor.getString(cursor.getColumnIndex(COLUMN_UNIT_ID));
                    result.setUnitCount(unitId, count);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        else if (cursor != null)
        { cursor.close(); }

        return result;
    }
    
    public long updateCounter(Counter counter, boolean active)
    {
        // Only existing unit rows are updated; a unit without a row gets none here. Unit ids go
        // through ? placeholders, while numeric ids are concatenated into the selection.
        for (Map.Entry<String, Counter.CountWrapper> e: counter.getUnitCounts().entrySet())
        { database.update(TABLE_UNIT_COUNTS, createContentValues(counter.getId(), e.getKey(), e.getValue().getCount()), 
                                             COLUMN_COUNTER_ID + "= ? AND " + COLUMN_UNIT_ID + "= ?", 
                                             new String[]{ Long.toString(counter.getId()), e.getKey() }); }
        
        // Returns the number of counter rows changed, 0 if the id is not stored. The unit rows
        // above are written first, and nothing ties the two steps into one transaction.
        return database.update(TABLE_COUNTER, createContentValues(counter, active), COLUMN_COUNTER_ID + "=" + counter.getId(), null);
    }
    
    public boolean updateTitle(long id, String title)
    { 
        ContentValues values = new ContentValues();
        
        values.put(COLUMN_TITLE, title);

        // True only when a row with that id existed.
        return database.update(TABLE_COUNTER, values, COLUMN_COUNTER_ID + "=" + id, null) > 0;
    }
    
    public void deleteAllCounters() 
    { database.delete(TABLE_COUNTER, null, null); }
    
    public boolean deleteCounter(long id) 
    { return database.delete(TABLE_COUNTER, COLUMN_COUNTER_ID + "=" + id, null) > 0; }

    public Cursor fetchAllCounters() 
    { return database.query(TABLE_COUNTER, null, null, null, null, null, null); }
    
    private static ContentValues createContentValues(long id, String unitId, int count)
    {
        ContentValues result = new ContentValues();
        
        result.put(COLUMN_COUNTER_ID, id);
        result.put(COLUMN_UNIT_ID, unitId);
        result.put(COLUMN_COUNT, count);
        
        return result;
    }

    private static ContentValues createContentValues(Counter counter, boolean active)
    {
        ContentValues result = new ContentValues();
        
        result.put(COLUMN_CURRENCY_CODE, counter.getCurrency().getCode());
        result.put(COLUMN_TITLE, counter.getTitle());
        result.put(COLUMN_AMOUNT, Long.toString(counter.getAmount()));
        result.put(COLUMN_INITIAL_AMOUNT, Long.toString(counter.getInitialAmount()));
        // Stored as epoch milliseconds, matching the parse in both retrieve methods.
        result.put(COLUMN_LAST_COUNT, Long.toString(counter.getLastCount().getTime()));
        result.put(COLUMN_ACTIVE, active ? 1 : 0);
        
        return result;
    }
}
