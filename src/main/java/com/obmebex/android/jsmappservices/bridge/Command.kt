package com.obmebex.android.jsmappservices.bridge

/** A command the page sends to the app over the bridge; each kind is a @Serializable subclass. */
abstract class Command
