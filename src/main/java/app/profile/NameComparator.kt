package app.profile

import java.nio.file.Path
import kotlin.io.path.name

/** Orders recording paths by file name. */
internal class NameComparator : Comparator<Path> {
    /**
     * Compares names as plain strings, so "jvm-10.jfr" sorts before "jvm-9.jfr".
     */
    override fun compare(a: Path, b: Path) = a.name.compareTo(b.name)
}
