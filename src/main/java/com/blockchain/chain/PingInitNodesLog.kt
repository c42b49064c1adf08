/*
 * Constant log message announcing a ping of the initial nodes, built on invoke.
 */
package com.blockchain.chain

internal object PingInitNodesLog : () -> String {
    override fun invoke(): String = "Ping init nodes"
}
