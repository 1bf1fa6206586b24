/*
 * Collects the key strings under which settings are stored and read, so each key is spelled in one
 * place. A class that implements this interface can use the constants without qualifying them.
 */
package de.seldania.cashcounter.common.util;

public interface PreferenceConsts 
{
    public static final String PREF_BUTTON_STYLE = "button_style";
    public static final String PREF_SIGN = "sign";
    public static final String PREF_MULTIPLIER = "multiplier";
    public static final String PREF_CURRENCY_CODE = "currency_code";
    public static final String PREF_FACEBOOK_MESSAGE = "facebook_message";
    public static final String PREF_SHOW_CURRENCY_SYMBOL = "show_symbol";
    public static final String PREF_SHOW_NOTIFICATION_ON_MANUAL_ADJUSTMENT = "show_man_adj_notification";
    public static final String PREF_SHOW_NOTIFICATION_ON_RESET = "show_reset_notification";
    public static final String PREF_SHOW_TOAST_ON_COUNTING = "show_counting_toast";
}
