package app.profile

/** A run could not be started; [code] is 404 for an unknown run and 409 for one still going. */
class RunException(
    val code: Int,
    override val message: String,
) : RuntimeException(message)
