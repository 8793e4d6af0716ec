/*
 * A callback pair taking a MenuBuilder: one change notification and one item-selection call that
 * returns a boolean.
 */
package unnamed;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuActionCallback {

    void onMenuChanged(MenuBuilder menuBuilder);

    boolean onItemSelected(MenuBuilder menuBuilder, MenuItem menuItem);
}
