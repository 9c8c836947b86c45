package app.profile

/**
 * One frame in a profile's call tree. Children are keyed by `(name, file, line)` for merging.
 */
class ProfileNode(
  val name: String,
  val file: String,
  val line: Int,
  var total: Double = 0.0,
  var self: Double = 0.0,
  var calls: Long = 0,
  val depth: Int = 0,
) {
  val children: MutableList<ProfileNode> = ArrayList()
  /**
   * Mirrors children for lookup by key. Nodes added straight to children are not indexed.
   */
  private val childIndex: MutableMap<Triple<String, String, Int>, ProfileNode> = HashMap()

  fun getOrAddChild(name: String, file: String, line: Int): ProfileNode {
    val key = Triple(name, file, line)
    childIndex[key]?.let { return it }
    // New children keep the default depth 0 and zero counts.
    val node = ProfileNode(name, file, line)
    children.add(node)
    childIndex[key] = node
    return node
  }
}
