package services

import tare.TareLauncher

/** App-wide services the screens reach without injection. */
object ServiceLocator {
    /**
     * Created on first use and shared from then on. The default lazy is synchronized, so
     * concurrent first calls create one launcher.
     */
    val tareLauncher: TareLauncher by lazy { TareLauncher() }
}
