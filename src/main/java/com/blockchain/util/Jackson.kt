/*
 * Holds shared Jackson mappers. One mapper ignores unknown JSON properties and backs the
 * pretty-printing writer. The other keeps Jackson's default failure on unknown properties.
 */
package com.blockchain.util

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

object Jackson {
    val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    val kmapper: ObjectMapper = jacksonObjectMapper().registerKotlinModule()
    val writer: ObjectWriter = mapper.writerWithDefaultPrettyPrinter()
}
