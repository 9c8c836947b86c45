package app.profile

/** Runtime failure carrying an error [code]. */
class ProfileException(
  val code: Int,
  override val message: String,
) : RuntimeException(message)
