/*
 * Extends Currency with two fields: the product id that CurrencyFactory.setCurrencyOwned matches
 * against, and an owned flag that starts false. The setter is package-private, so only code in
 * this package, such as the factory, can unlock a currency.
 */
package de.seldania.cashcounter.model;

import de.seldania.cashcounter.common.model.Currency;
import de.seldania.cashcounter.common.model.Unit;

public class PurchasableCurrency extends Currency {

    /**
     * owned flag
     */
    private boolean owned = false;
    private String productId;


    public PurchasableCurrency(int currencyId, String currencyCode, String productId, int nameRes, String symbol, Currency.SymbolAlignment symbolAlignment, int scale, int unitLayoutId, int flagRes, String numberFormatPattern, Unit[] units) {
        super(currencyId, currencyCode, nameRes, symbol, symbolAlignment, scale, unitLayoutId, flagRes, numberFormatPattern, units);
        this.productId = productId;
    }

    public boolean isOwned() {
        return owned;
    }

    void setOwned(boolean owned) {
        this.owned = owned;
    }

    public String getProductId() {
        return productId;
    }
}
