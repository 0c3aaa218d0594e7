package com.obmebex.android.jsmappservices.bridge

import kotlinx.serialization.Serializable

/** The page asks for the native search overlay ("showSearchOverlay"). */
@Serializable
class ShowSearchOverlayCommand(val data: ShowSearchOverlayData) : Command() {
    /**
     * Written out so data shows, which a plain class's toString leaves out.
     */
    override fun toString(): String = "ShowSearchOverlayCommand(data=$data)"
}
