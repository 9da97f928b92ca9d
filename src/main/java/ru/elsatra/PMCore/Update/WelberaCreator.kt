package ru.elsatra.PMCore.Update

/**
 * Makes the updater of the Welbera readers.
 */
class WelberaCreator {
    fun factoryMethod(): WelberaUpdater = WelberaUpdater()
}
