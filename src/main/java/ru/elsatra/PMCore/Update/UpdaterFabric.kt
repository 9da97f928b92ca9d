package ru.elsatra.PMCore.Update

class UpdaterFabric {
    /**
     * Always builds a WelberaUpdater via WelberaCreator, whatever reader is connected.
     */
    fun getUpdaterForReader(): WelberaUpdater {
        val creator = WelberaCreator()
        return creator.factoryMethod()
    }
}
