package com.pribelio.function.online

/**
 * An item of the online catalogue (a theme, font, song or sticker pack).
 */
class OnlineEffect {
    var id: String = ""
    var title: String? = null
    var iconUrl: String? = null
}
