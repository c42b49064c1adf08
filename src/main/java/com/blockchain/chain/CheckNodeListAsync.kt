/*
 * Pings the nodes from NetworkLogic.getNodeList, each in its own async coroutine in the given
 * scope, and counts the pings that succeed. It then logs the number of listed nodes and the
 * current ping count.
 */
package com.blockchain.chain

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class CheckNodeListAsync : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NetworkLogic.logger.debug { "checkNodeListAsync start" }
        // Atomic because the async blocks can increment it from several threads at once.
        val pings = AtomicInteger(0)
        val nodeList = NetworkLogic.getNodeList(false, 10000)
        nodeList.forEach {
            scope.async {
                // Only nodes whose hash has exactly NODE_HASH_LENGTH characters are pinged.
                if (it.hash.length == NetworkLogic.NODE_HASH_LENGTH) {
                    if (NetworkLogic.ping(it)) pings.incrementAndGet()
                }
            }
        }
        logger.debug { "checkNodeList, nodes - ${nodeList.size}, pings - ${pings.get()}" }
    }

    /**
     * Reads NetworkLogic.logger again on each access.
     */
    private val logger get() = NetworkLogic.logger
}
