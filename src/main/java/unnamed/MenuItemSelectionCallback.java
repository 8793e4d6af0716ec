/*
 * A single-method callback given a MenuItemImpl that returns a boolean result.
 */
package unnamed;

import androidx.appcompat.view.menu.MenuItemImpl;

public interface MenuItemSelectionCallback {

    boolean onMenuItemSelected(MenuItemImpl menuItemImpl);
}
