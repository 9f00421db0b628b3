package com.pribelio.function.effects

import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineEffect

/** The online sticker packs by key, for their flags (e.g. whether the pack's stickers move). */
object EffectRegistry {
    /**
     * Rebuilt from the catalogue on each read; a later item with a duplicate id replaces an
     * earlier one.
     */
    val effects: Map<String, OnlineEffect>
        get() = OnlineDataManager.getInstance().getEffects(OnlineDataManager.STICKER).associateBy { it.id }
}
