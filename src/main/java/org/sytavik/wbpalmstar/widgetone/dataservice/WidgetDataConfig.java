/*
 * Holds one widget's settings; the start screen replaces the static instance with the row loaded
 * from the database.
 */
package org.sytavik.wbpalmstar.widgetone.dataservice;

/** The loaded widget; the start sets it. */
public final class WidgetDataConfig {
    /**
     * Starts as an empty widget, so it is not null before the start screen loads one.
     */
    public static WidgetDataConfig widgetData = new WidgetDataConfig();

    public String m_appId;
    public int m_spaceStatus;
    public int m_widgetAdStatus;
    public String[] disablePlugins;
    public String[] disableRootWindows;
    public String[] disableSonWindows;
}
