package holder

/** Holder of a screen's context objects; the bottom-navigation screen makes one and keeps nothing in it yet. */
class ContextHolder
