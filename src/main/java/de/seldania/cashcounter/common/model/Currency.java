/*
 * Describes one currency: its lookup index and code, resource ids for its name, unit layout and
 * flag, a symbol with its placement, and the units that can be counted. Amounts arrive as long
 * values in the smallest fraction. format scales them down by 10^fractionDigits and renders them
 * with a DecimalFormat pattern, and both symbol-aware variants build on that result.
 */
package de.seldania.cashcounter.common.model;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

public class Currency 
{ 
    public enum SymbolAlignment
    { NONE, LEFT, RIGHT }
    
    protected int index;
    protected String code;
    protected int nameId;
    protected String symbol;
    protected int fractionDigits;
    protected SymbolAlignment symbolAlignment;
    protected int unitLayoutId;
    protected int flagId;
    protected DecimalFormat format;
    private ArrayList<Unit> units;
    
    public Currency(int index, String code, int nameId, String symbol, 
                    SymbolAlignment symbolAlignment, int fractionDigits, 
                    int unitLayoutId, int flagId, String format, Unit[] units)
    {
        this.index = index;
        this.code = code;
        this.nameId = nameId;
        this.symbol = symbol;
        this.symbolAlignment = symbolAlignment;
        this.fractionDigits = fractionDigits;
        this.unitLayoutId = unitLayoutId;
        this.flagId = flagId;
        this.format = new DecimalFormat(format);
        // The array's units are copied into a list, but getUnits returns this list itself, so
        // callers can modify it.
        this.units = new ArrayList<Unit>(units.length);
        for (Unit unit: units)
        { this.units.add(unit); }
    }
    /**
     * @return the index
     */
    public int getIndex()
    { return index; }

    public String getSymbol()
    { return symbol; }
    
    public String getCode()
    { return code; }
    
    public int getNameId()
    { return nameId; }
    
    public int getFractionDigits()
    { return fractionDigits; }
    
    public SymbolAlignment getSymbolAlignment()
    { return symbolAlignment; }

    public int getUnitLayoutId()
    { return unitLayoutId; }

    public int getFlagId()
    { return flagId; }
    
    public Collection<Unit> getUnits()
    { return units; }
    
    /**
     * A linear scan that returns null when no unit id matches.
     */
    public Unit getUnit(String id)
    {
        for (Unit unit: units)
        { if (unit.getId().equals(id)) { return unit; } }
        return null;
    }
    
    public String format(long value)
    { 
        // For example, fractionDigits 2 and value 12345 give factor 100.0 and formatValue 123.45;
        // the pattern then decides how that value is shown.
        double factor = StrictMath.pow(10, fractionDigits);
        double formatValue = value / factor;
        
        return format.format(formatValue); 
    }
    
    public String formatWithSymbol(long value)
    {
        String result = format(value);
        
        // With NONE, the number is returned without a symbol.
        if (symbolAlignment == SymbolAlignment.LEFT)
        { result = symbol + result; }
        else if (symbolAlignment == SymbolAlignment.RIGHT)
        { result = result + symbol; }
        return result;
    }
    
    public String format(Context ctx, long value)
    {
        String result = format(value);
        
        // Unlike formatWithSymbol, every alignment other than LEFT appends the symbol, and the
        // localized currency name follows after a space.
        if (symbolAlignment == SymbolAlignment.LEFT)
        { result = symbol + result; }
        else
        { result = result + symbol; }
        return result + " " + ctx.getResources().getString(nameId);
    }
}
