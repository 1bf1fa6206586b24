package de.seldania.cashcounter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
