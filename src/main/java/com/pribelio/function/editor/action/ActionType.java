/*
 * Enumerates kinds of editor actions, grouped into model edits on clips, text styling changes, and
 * theme settings such as background and duration.
 */
package com.pribelio.function.editor.action;

public enum ActionType {
    TYPE_UNKNOWN,
    // model
    TYPE_ADD,
    TYPE_REMOVE,
    TYPE_MOVE,
    TYPE_ROTATE,
    TYPE_TRIM,
    TYPE_SWAP,
    TYPE_REPLACE,
    TYPE_VOLUME_CHANGE,
    // TEXT
    TYPE_FORMAT,
    TYPE_FONT_CHANGE,
    TYPE_COLOR,  // FONT COLOR
    TYPE_OPACITY,
    TYPE_TEXT_INPUT,
    TYPE_TEXT_ALIGN,
    TYPE_TEXT_BACKGROUND,
    // THEME
    TYPE_LAYOUT_BACKGROUND,
    TYPE_DURATION,
    TYPE_THEME
}
