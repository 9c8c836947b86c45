package app.profile

/** Short texts for failures shown to the user. */
object Throwables {
    /** The failure's class and message, e.g. "IOException: No such file". */
    fun describe(e: Throwable): String = listOfNotNull(e::class.simpleName, e.message).joinToString(": ")
}
