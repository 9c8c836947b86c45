package app.profile

import java.nio.file.Path
import kotlin.comparisons.compareValues
import kotlin.io.path.name

/** Orders paths by their file name. */
internal class PathNameComparator : Comparator<Path> {
  /**
   * Compares only file names, case-sensitively, so `B.data` sorts before `a.data`.
   */
  override fun compare(left: Path, right: Path): Int = compareValues(left.name, right.name)
}
