/*
 * Open holder for a title and a subtitle, both empty by default.
 */
package com.pribelio.function

open class LabelPair {
    var title = ""
    var subtitle = ""
}
