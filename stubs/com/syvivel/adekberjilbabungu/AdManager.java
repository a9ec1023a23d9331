/*
 * Stand-in (stubs/) for the ad service: it shows no ad, and the ad slot stays hidden.
 */
package com.syvivel.adekberjilbabungu;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
