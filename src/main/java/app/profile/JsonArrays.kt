package app.profile

import tools.jackson.databind.JsonNode

/** Maps the elements of a JSON array. */
object JsonArrays {
    fun <T> mapElements(array: JsonNode, transform: (JsonNode) -> T): List<T> =
        buildList { array.forEach { add(transform(it)) } }
}
