package app.profile

import java.nio.file.Path
import java.util.Comparator
import kotlin.io.path.name

/** Compares [Path]s by file name. */
internal val PathNameComparator =
    Comparator<Path> { a, b ->
        compareValues(
            a.name,
            b.name,
        )
    }
