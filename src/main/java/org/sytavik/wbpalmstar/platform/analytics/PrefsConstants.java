/*
 * Name of the shared preferences file for the analytics code.
 */
package org.sytavik.wbpalmstar.platform.analytics;

public final class PrefsConstants {
    public static final String PREFS_NAME = "analyticsPrefs";
}
