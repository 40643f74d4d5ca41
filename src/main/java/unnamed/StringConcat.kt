package unnamed

/** Joins its parts into one string; StringFormatter is its other name. */
object StringConcat {
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")
}

typealias StringFormatter = StringConcat

object StringExtensions {
    @JvmStatic
    fun startsWith(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)
}
