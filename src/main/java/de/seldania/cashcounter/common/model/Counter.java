/*
 * Holds the running state of one cash count: a currency, a title, current and initial amounts as
 * long values, the time of the last count, and a tally per unit keyed by unit id. At construction
 * and on reset, the tally map gets one zeroed CountWrapper for every unit of the currency, so unit
 * lookups succeed only for ids of that currency. Constructors that take a Context chain down to
 * the full constructor with id -1, zero amounts and the current time. DatabaseHelper calls the
 * full constructor directly to rebuild stored counters.
 */
package de.seldania.cashcounter.common.model;

import android.content.Context;

import de.seldania.cashcounter.common.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Counter 
{    
    protected long id;
    protected Currency currency;
    protected String title;
    protected long amount;
    protected long initialAmount;
    /**
     * Values are mutable wrappers, so a count changes in place without putting the entry into the
     * map again.
     */
    protected HashMap<String, CountWrapper> unitCounts; 
    protected Date lastCount;
    
    public Counter(Context ctx, Currency currency, String title)
    {
        // The id stays -1 until setId assigns one.
        this(ctx, -1, currency, title);
    }
    
    public Counter(Context ctx, Currency currency)
    {
        this(ctx, -1, currency, ctx.getResources().getString(R.string.counterTitle));
    }
    
    public Counter(Context ctx, long id, Currency currency, String title)
    {
        this(id, currency, title, 0, 0, new Date());
    }
    
    public Counter(long id, Currency currency, String title, long amount, long initialAmount, Date lastCount)
    {
        this.id = id;
        this.currency = currency;
        this.amount = amount;
        this.initialAmount = initialAmount;
        this.title = title;
        this.lastCount = lastCount;
        // 18 is only the initial capacity; the map grows if the currency has more units.
        unitCounts = new HashMap<String, Counter.CountWrapper>(18);
        for (Unit unit: currency.getUnits())
        { unitCounts.put(unit.getId(), new CountWrapper()); }
    }
    
    public long getId()
    { return id; }

    public void setId(long id)
    { this.id = id; }

    public String getTitle()
    { return title; }

    public void setTitle(String description)
    { title = description; }
    
    public Currency getCurrency()
    { return currency; }

    public long getAmount()
    { return amount; }

    public void setAmount(long amount)
    { this.amount = amount; }

    public long getInitialAmount()
    { return initialAmount; }

    public void setInitialAmount(long initialAmount)
    { this.initialAmount = initialAmount; }

    public Date getLastCount()
    { return lastCount; }
    
    public void updateLastCount()
    { lastCount = new Date(); }

    public Map<String, CountWrapper> getUnitCounts()
    { return unitCounts; }
    
    /**
     * An id with no entry makes get return null, so this call and the setters and adders below
     * throw NullPointerException for units outside the currency.
     */
    public int getUnitCount(Unit unit)
    { return unitCounts.get(unit.getId()).getCount(); }
    
    public void setUnitCount(String unitId, int count)
    { unitCounts.get(unitId).setCount(count); }

    public void setUnitCount(Unit unit, int count)
    { unitCounts.get(unit.getId()).setCount(count); }

    public void addUnitCount(Unit unit, int count)
    { unitCounts.get(unit.getId()).addCount(count); }
    
    public int getTotalUnitCount()
    { 
        int result = 0;
        for (CountWrapper wrapper: unitCounts.values())
        { result += wrapper.getCount(); }
        return result; 
    }
    
    /**
     * The difference since the last reset, for example amount 1500 and initialAmount 500 give
     * 1000.
     */
    public long getCountedAmount()
    { return amount - initialAmount; }

    public void reset(long initialAmount)
    {
        amount = initialAmount;
        this.initialAmount = initialAmount;
        this.lastCount = new Date();
        // A new map replaces the old one instead of zeroing it, so a map obtained earlier from
        // getUnitCounts keeps the old counts.
        unitCounts = new HashMap<String, Counter.CountWrapper>(18);
        for (Unit unit: currency.getUnits())
        { unitCounts.put(unit.getId(), new CountWrapper()); }
    }

    /**
     * An inner class, so each wrapper holds a reference to its enclosing Counter.
     */
    public class CountWrapper
    {
        private int count;
        
        public CountWrapper()
        { count = 0; }
        
        public int getCount()
        { return count; }

        public void setCount(int count)
        { this.count = count; }

        public void addCount(int count)
        { this.count += count; }
    }
}
