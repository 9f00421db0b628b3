/*
 * Declares one method that returns an Android View or throws AdViewException.
 */
package io.display.sdk.ads.video;

import android.view.View;

import io.display.sdk.exceptions.AdViewException;

public interface ViewProvider {

    View getView() throws AdViewException;
}
