/*
 * Clip action holding a single old, new and extra value; ActionHistory casts them according to the
 * action's type.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

class PropertyAction(clip: EditBean? = null) : ClipAction(clip) {
    var oldValue: Any? = null
    var newValue: Any? = null
    var extraValue: Any? = null
}
