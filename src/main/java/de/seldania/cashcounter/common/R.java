package de.seldania.cashcounter.common;

public final class R
{
    public static final class string
    {
        public static final int counterTitle = 2131034112;
    }
}
