package de.seldania.cashcounter.common.model;

import java.util.Collection;
import java.util.HashMap;

public abstract class AbstractCurrencyFactory
{
    protected HashMap<String, Currency> currenciesByCode;
    protected HashMap<Integer, Currency> currenciesByIndex;

    
    public AbstractCurrencyFactory()
    {
        currenciesByCode = new HashMap<String, Currency>();
        currenciesByIndex = new HashMap<Integer, Currency>();
        
        // createCurrencies() runs inside the base constructor, before any subclass field
        // initialisers. A later currency with the same code or index replaces the earlier one in
        // that map.
        for (Currency currency: createCurrencies())
        {
            currenciesByCode.put(currency.getCode(), currency);
            currenciesByIndex.put(currency.getIndex(), currency);
        }
    }
    
    /**
     * @return A collection of the currencies that this factory provides.
     */
    protected abstract Collection<Currency> createCurrencies();
    
    /**
     * @param code Code of the currency.
     * @return the currency for the given code.
     */
    public Currency getCurrency(String code)
    { 
        // Returns null for a code that no created currency has.
        return currenciesByCode.get(code); 
    }
    
    /**
     * @param index Index of the currency.
     * @return the currency for the given index.
     */
    public Currency getCurrency(int index)
    { 
        // Returns null for an index that no created currency has.
        return currenciesByIndex.get(index); 
    }
}
