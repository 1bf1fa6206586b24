/*
 * Holds one denomination of a currency. A tap on its button adds its value, times sign and
 * multiplier, to a counter; a 25-cent coin adds 25, so a count of 125 shows as 1.25.
 */
package de.seldania.cashcounter.common.model;

/**
 * A coin or bill of a currency. The id names its button in the unit layout and its row in the
 * database; the value is in the currency's smallest subunit.
 */
public class Unit
{
    public enum UnitType
    { COIN, BILL }

    protected String id;
    protected int value;
    protected UnitType type;

    public Unit(String id, int value, UnitType type)
    {
        this.id = id;
        this.value = value;
        this.type = type;
    }

    public String getId()
    { return id; }

    public int getValue()
    { return value; }
}
