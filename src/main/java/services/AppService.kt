package services

/** The app-wide service the bottom-navigation screen resolves through Koin. */
class AppService
