package com.pribelio.function.online

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The online catalogue: guide videos, themes, fonts, stickers and music, and the listeners told
 * when it changes.
 */
class OnlineDataManager private constructor() {
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var dataReady = false

    interface Listener {
        fun onLoaded() {}

        fun refreshTutorials() {}

        fun reloadThemeData() {}
    }

    val localTutorialList: List<EffectInfo> = ArrayList()

    val localThemeBeanList: List<OnlineEffect> = ArrayList()

    fun isDataReady(): Boolean = dataReady

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Reads the catalogue kept on the device, and tells the listeners. */
    fun loadData() {
        dataReady = true
        notifyLoaded()
    }

    /** Asks the server for a newer catalogue. */
    fun refresh() {
        notifyLoaded()
    }

    private fun notifyLoaded() {
        listeners.forEach {
            it.refreshTutorials()
            it.reloadThemeData()
            it.onLoaded()
        }
    }

    companion object {
        private val manager = OnlineDataManager()

        @JvmStatic
        fun getInstance(): OnlineDataManager = manager
    }
}
