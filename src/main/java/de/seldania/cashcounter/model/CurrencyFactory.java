/*
 * Builds the fixed set of eight PurchasableCurrency objects, with ids 0 to 7, and supplies them to
 * the base factory through the createCurrencies hook. Each currency carries its code, product id,
 * display resources, number format and its coin and bill units. getInstance hands out one shared
 * factory. setCurrencyOwned sets the owned flag of the currency whose product id matches. The
 * getCurrency overrides return the stored objects cast to the subclass, so callers can read that
 * flag.
 */
package de.seldania.cashcounter.model;

import de.seldania.cashcounter.R;
import de.seldania.cashcounter.common.model.AbstractCurrencyFactory;
import de.seldania.cashcounter.common.model.Currency;
import de.seldania.cashcounter.common.model.Unit;

import java.util.ArrayList;
import java.util.Collection;

public class CurrencyFactory extends AbstractCurrencyFactory {
    /**
     * Created lazily by getInstance and then shared by every caller, including the static field in
     * CurrencyListPreference, so owned flags set on it stay visible for the life of the process.
     */
    private static CurrencyFactory instance;

    /**
     * Private, so getInstance is the only way to reach a factory; that keeps a single set of
     * currency objects and owned flags.
     */
    private CurrencyFactory() {
    }

    public static CurrencyFactory getInstance() {
        // Created on the first call rather than at class load; every later call returns the same
        // object.
        if(instance == null) instance = new CurrencyFactory();
        return instance;
    }

    @Override
    protected Collection<Currency> createCurrencies() {
        // Insertion order follows ids 0 to 7. CurrencyListPreference looks currencies up by list
        // position, so a new currency needs the next id and a matching position in the preference
        // entries.
        ArrayList<Currency> currencies = new ArrayList<Currency>(3);
        // Arguments in order are id, code, product id (matched by setCurrencyOwned), name string,
        // symbol and its alignment, scale (digits after the decimal point), unit layout, flag
        // drawable, format pattern and units. Unit values are whole multiples of the smallest
        // step, so at scale 2 the usd_5dollar value 500 reads as 5.00 under ###,##0.00.
        currencies.add(new PurchasableCurrency(0, "USD",
                "de.seldania.currency.usd",
                R.string.usd,
                "$",
                Currency.SymbolAlignment.LEFT, 2,
                R.layout.usd, R.drawable.usd,
                "###,##0.00",
                new Unit[]{
                        new Unit("usd_1cent", 1, Unit.UnitType.COIN),
                        new Unit("usd_5cent", 5, Unit.UnitType.COIN),
                        new Unit("usd_10cent", 10, Unit.UnitType.COIN),
                        new Unit("usd_25cent", 25, Unit.UnitType.COIN),
                        new Unit("usd_50cent", 50, Unit.UnitType.COIN),
                        new Unit("usd_100cent", 100, Unit.UnitType.COIN),
                        new Unit("usd_1dollar", 100, Unit.UnitType.BILL),
                        new Unit("usd_2dollar", 200, Unit.UnitType.BILL),
                        new Unit("usd_5dollar", 500, Unit.UnitType.BILL),
                        new Unit("usd_10dollar", 1000, Unit.UnitType.BILL),
                        new Unit("usd_20dollar", 2000, Unit.UnitType.BILL),
                        new Unit("usd_50dollar", 5000, Unit.UnitType.BILL),
                        new Unit("usd_100dollar", 10000, Unit.UnitType.BILL)
                }));
        // Unlike USD, the symbol sits RIGHT, and the 100 and 200 values are typed COIN rather than
        // BILL; UnitType is set per unit, not derived from the value.
        currencies.add(new PurchasableCurrency(1, "EUR",
                "de.seldania.currency.eur",
                R.string.eur,
                "€",
                Currency.SymbolAlignment.RIGHT, 2,
                R.layout.eur, R.drawable.eur,
                "###,##0.00",
                new Unit[]{
                        new Unit("eur_1cent", 1, Unit.UnitType.COIN),
                        new Unit("eur_2cent", 2, Unit.UnitType.COIN),
                        new Unit("eur_5cent", 5, Unit.UnitType.COIN),
                        new Unit("eur_10cent", 10, Unit.UnitType.COIN),
                        new Unit("eur_20cent", 20, Unit.UnitType.COIN),
                        new Unit("eur_50cent", 50, Unit.UnitType.COIN),
                        new Unit("eur_1euro", 100, Unit.UnitType.COIN),
                        new Unit("eur_2euro", 200, Unit.UnitType.COIN),
                        new Unit("eur_5euro", 500, Unit.UnitType.BILL),
                        new Unit("eur_10euro", 1000, Unit.UnitType.BILL),
                        new Unit("eur_20euro", 2000, Unit.UnitType.BILL),
                        new Unit("eur_50euro", 5000, Unit.UnitType.BILL),
                        new Unit("eur_100euro", 10000, Unit.UnitType.BILL),
                        new Unit("eur_200euro", 20000, Unit.UnitType.BILL),
                        new Unit("eur_500euro", 50000, Unit.UnitType.BILL)
                }));
        // Scale 0 and pattern ###,##0 keep KRW in whole units, so the top value 50000 means 50000
        // and not 500.00.
        currencies.add(new PurchasableCurrency(2, "KRW",
                "de.seldania.currency.krw",
                R.string.krw,
                "",
                Currency.SymbolAlignment.NONE, 0,
                R.layout.krw, R.drawable.krw,
                "###,##0",
                new Unit[]{
                        new Unit("krw_1won", 1, Unit.UnitType.COIN),
                        new Unit("krw_5won", 5, Unit.UnitType.COIN),
                        new Unit("krw_10won", 10, Unit.UnitType.COIN),
                        new Unit("krw_50won", 50, Unit.UnitType.COIN),
                        new Unit("krw_100won", 100, Unit.UnitType.COIN),
                        new Unit("krw_500won", 500, Unit.UnitType.COIN),
                        new Unit("krw_1000won", 1000, Unit.UnitType.BILL),
                        new Unit("krw_5000won", 5000, Unit.UnitType.BILL),
                        new Unit("krw_10000won", 10000, Unit.UnitType.BILL),
                        new Unit("krw_50000won", 50000, Unit.UnitType.BILL)
                }));
        currencies.add(new PurchasableCurrency(3, "JPY",
                "de.seldania.currency.jpy",
                R.string.jpy,
                "¥",
                Currency.SymbolAlignment.LEFT, 0,
                R.layout.jpy, R.drawable.jpy,
                "###,##0",
                new Unit[]{
                        new Unit("jpy_1yen", 1, Unit.UnitType.COIN),
                        new Unit("jpy_5yen", 5, Unit.UnitType.COIN),
                        new Unit("jpy_10yen", 10, Unit.UnitType.COIN),
                        new Unit("jpy_50yen", 50, Unit.UnitType.COIN),
                        new Unit("jpy_100yen", 100, Unit.UnitType.COIN),
                        new Unit("jpy_500yen", 500, Unit.UnitType.COIN),
                        new Unit("jpy_1000yen", 1000, Unit.UnitType.BILL),
                        new Unit("jpy_2000yen", 2000, Unit.UnitType.BILL),
                        new Unit("jpy_5000yen", 5000, Unit.UnitType.BILL),
                        new Unit("jpy_10000yen", 10000, Unit.UnitType.BILL)
                }));
        currencies.add(new PurchasableCurrency(4, "GBP",
                "de.seldania.currency.gbp",
                R.string.gbp,
                "£",
                Currency.SymbolAlignment.LEFT, 2,
                R.layout.gbp, R.drawable.gbp,
                "###,##0.00",
                new Unit[]{
                        new Unit("gbp_1penny", 1, Unit.UnitType.COIN),
                        new Unit("gbp_2penny", 2, Unit.UnitType.COIN),
                        new Unit("gbp_5penny", 5, Unit.UnitType.COIN),
                        new Unit("gbp_10penny", 10, Unit.UnitType.COIN),
                        new Unit("gbp_20penny", 20, Unit.UnitType.COIN),
                        new Unit("gbp_50penny", 50, Unit.UnitType.COIN),
                        new Unit("gbp_1pound", 100, Unit.UnitType.COIN),
                        new Unit("gbp_2pound", 200, Unit.UnitType.COIN),
                        new Unit("gbp_5pound", 500, Unit.UnitType.COIN),
                        new Unit("gbp_10pound", 1000, Unit.UnitType.BILL),
                        new Unit("gbp_20pound", 2000, Unit.UnitType.BILL),
                        new Unit("gbp_50pound", 5000, Unit.UnitType.BILL)
                }));
        // The smallest CHF step is 5, so any total built from these units is a multiple of 5; for
        // example 3 of chf_5rappen plus 1 of chf_1franc give 115, which is 1.15 at scale 2.
        currencies.add(new PurchasableCurrency(5, "CHF",
                "de.seldania.currency.chf",
                R.string.chf,
                "",
                Currency.SymbolAlignment.NONE, 2,
                R.layout.chf, R.drawable.chf,
                "###,##0.00",
                new Unit[]{
                        new Unit("chf_5rappen", 5, Unit.UnitType.COIN),
                        new Unit("chf_10rappen", 10, Unit.UnitType.COIN),
                        new Unit("chf_20rappen", 20, Unit.UnitType.COIN),
                        new Unit("chf_50rappen", 50, Unit.UnitType.COIN),
                        new Unit("chf_1franc", 100, Unit.UnitType.COIN),
                        new Unit("chf_2franc", 200, Unit.UnitType.COIN),
                        new Unit("chf_5franc", 500, Unit.UnitType.COIN),
                        new Unit("chf_10franc", 1000, Unit.UnitType.BILL),
                        new Unit("chf_20franc", 2000, Unit.UnitType.BILL),
                        new Unit("chf_50franc", 5000, Unit.UnitType.BILL),
                        new Unit("chf_100franc", 10000, Unit.UnitType.BILL),
                        new Unit("chf_200franc", 20000, Unit.UnitType.BILL),
                        new Unit("chf_1000franc", 100000, Unit.UnitType.BILL),
                }));
        // Values here are not unique: 500 and 1000 each appear once as COIN and once as BILL. A
        // unit is therefore told apart by its name and type, not by its value, as also happens
        // with the USD 100 entries.
        currencies.add(new PurchasableCurrency(6, "RUB",
                "de.seldania.currency.rub",
                R.string.rub,
                "",
                Currency.SymbolAlignment.NONE, 2,
                R.layout.rub, R.drawable.rub, "###,##0.00",
                new Unit[]{
                        new Unit("rub_1kopek", 1, Unit.UnitType.COIN),
                        new Unit("rub_5kopek", 5, Unit.UnitType.COIN),
                        new Unit("rub_10kopek", 10, Unit.UnitType.COIN),
                        new Unit("rub_50kopek", 50, Unit.UnitType.COIN),
                        new Unit("rub_1rubel", 100, Unit.UnitType.COIN),
                        new Unit("rub_2rubel", 200, Unit.UnitType.COIN),
                        new Unit("rub_500kopek", 500, Unit.UnitType.COIN),
                        new Unit("rub_1000kopek", 1000, Unit.UnitType.COIN),
                        new Unit("rub_5rubel", 500, Unit.UnitType.BILL),
                        new Unit("rub_10rubel", 1000, Unit.UnitType.BILL),
                        new Unit("rub_50rubel", 5000, Unit.UnitType.BILL),
                        new Unit("rub_100rubel", 10000, Unit.UnitType.BILL),
                        new Unit("rub_500rubel", 50000, Unit.UnitType.BILL),
                        new Unit("rub_1000rubel", 100000, Unit.UnitType.BILL),
                        new Unit("rub_5000rubel", 500000, Unit.UnitType.BILL),
                }));
        // Chips use the same COIN and BILL split as the money currencies, but with scale 0, so
        // each value is a whole chip count up to 500000.
        currencies.add(new PurchasableCurrency(7, "CHIPS",
                "de.seldania.currency.chips",
                R.string.chips,
                "",
                Currency.SymbolAlignment.NONE, 0,
                R.layout.chips, R.drawable.chips, "###,##0",
                new Unit[]{
                        new Unit("chips_1", 1, Unit.UnitType.COIN),
                        new Unit("chips_2", 2, Unit.UnitType.COIN),
                        new Unit("chips_5", 5, Unit.UnitType.COIN),
                        new Unit("chips_10", 10, Unit.UnitType.COIN),
                        new Unit("chips_20", 20, Unit.UnitType.COIN),
                        new Unit("chips_50", 50, Unit.UnitType.COIN),
                        new Unit("chips_100", 100, Unit.UnitType.COIN),
                        new Unit("chips_200", 200, Unit.UnitType.COIN),
                        new Unit("chips_500", 500, Unit.UnitType.COIN),
                        new Unit("chips_1000", 1000, Unit.UnitType.BILL),
                        new Unit("chips_2000", 2000, Unit.UnitType.BILL),
                        new Unit("chips_5000", 5000, Unit.UnitType.BILL),
                        new Unit("chips_10000", 10000, Unit.UnitType.BILL),
                        new Unit("chips_20000", 20000, Unit.UnitType.BILL),
                        new Unit("chips_50000", 50000, Unit.UnitType.BILL),
                        new Unit("chips_100000", 100000, Unit.UnitType.BILL),
                        new Unit("chips_200000", 200000, Unit.UnitType.BILL),
                        new Unit("chips_500000", 500000, Unit.UnitType.BILL),
                }));
        return currencies;
    }

    /**
     * used to unlock a given product
     *
     * @param productId product id
     */
    public void setCurrencyOwned(String productId) {
        // Scans every stored currency. A product id with no match leaves all flags unchanged, and
        // a null id matches nothing because equals(null) is false.
        for (Currency currency : currenciesByCode.values()) {
            // The cast relies on every map value being a PurchasableCurrency, the only kind
            // createCurrencies builds.
            PurchasableCurrency purchasableCurrency = (PurchasableCurrency) currency;
            if (purchasableCurrency.getProductId().equals(productId)) {
                purchasableCurrency.setOwned(true);
                // Stops at the first match. The flag is only set to true here, so a currency that
                // has been unlocked stays owned until the process ends.
                break;
            }
        }
    }

    /**
     * Narrows the return type so callers such as CurrencyListPreference can call isOwned without
     * casting.
     */
    @Override
    public PurchasableCurrency getCurrency(int currencyId) {
        return (PurchasableCurrency) super.getCurrency(currencyId);
    }

    /**
     * Also casts, but keeps the declared type Currency, so callers that need isOwned must cast the
     * result themselves.
     */
    @Override
    public Currency getCurrency(String isoCode) {
        return (PurchasableCurrency) super.getCurrency(isoCode);
    }
}
