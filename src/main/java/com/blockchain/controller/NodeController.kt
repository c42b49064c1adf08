/*
 * Takes the raw string body POSTed to /node, hands it to NetworkAPI.processing and returns that
 * string result verbatim, logging both at debug level. It does no parsing itself.
 */
package com.blockchain.controller

import com.blockchain.chain.NetworkAPI
import mu.KotlinLogging
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/node")
class NodeController {
    private val logger = KotlinLogging.logger {}

    @PostMapping
    fun processing(@RequestBody request: String): String {
        val result = NetworkAPI.processing(request)
        logger.debug { "processing:\nrequest:\n$request\nresponse:\n$result" }
        return result
    }
}
