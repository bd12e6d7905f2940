/*
 * Lets the MAM screens take down the progress shield when they finish.
 */
package org.sytavik.wbpalmstar.platform.mam;

public interface ShieldCallback {

    void dismissProgress();
}
