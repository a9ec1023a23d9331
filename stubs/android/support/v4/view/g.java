/*
 * Stand-in (stubs/): the support library's menu-item helpers under the shrunk name that the screen
 * uses. b starts and a stops an item's progress by expanding and collapsing its action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
