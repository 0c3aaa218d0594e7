package nativenavmodel

/** The native navigation menu: its items, each a page of the site ([route], relative to the mobile home page). */
data class NavMenu(val items: List<NavMenuItem>) {
    /**
     * The type allows a null route, but NavMenuItems always sets one.
     */
    data class NavMenuItem(val key: String, val title: String, val route: String?)
}
