package de.zenmevia.trafficmonitor1und1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
