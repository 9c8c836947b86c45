/*
 * Holds one JsonMapper with the Kotlin module, used by main and ProfiledProcess.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The shared JSON mapper. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule()).build()
}
