// Stand-in for the host program's shared JSON mapper: Jackson 3 with the Kotlin module.
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

object Json {
    /** Unknown properties are skipped, so getter-only values written out read back. */
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(kotlinModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()
}
