/*
 * Base for actions tied to a single clip, possibly null, fixed at construction.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

open class ClipAction(val clip: EditBean? = null) : Action()
