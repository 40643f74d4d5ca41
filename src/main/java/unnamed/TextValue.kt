/*
 * Wraps a string so that toString returns the bare text instead of the data-class form
 * TextValue(value=...).
 */
package unnamed

public data class TextValue(val value: String) {
    override fun toString(): String = value
}
