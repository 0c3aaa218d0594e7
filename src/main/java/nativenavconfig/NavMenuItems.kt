/*
 * Static list of the native navigation menu's items.
 */
package nativenavconfig

import nativenavmodel.NavMenu.NavMenuItem

/** The items of the native navigation menu. */
object NavMenuItems {
    /**
     * The list order is the order in which NavMenuContent shows the rows.
     */
    val items: List<NavMenuItem> = listOf(
        NavMenuItem(key = "home", title = "Find jobs", route = ""),
        NavMenuItem(key = "myjobs", title = "My jobs", route = "myjobs"),
        NavMenuItem(key = "profile", title = "Profile", route = "profile"),
    )
}
