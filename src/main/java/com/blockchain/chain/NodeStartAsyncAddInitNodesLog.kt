/*
 * Constant log message, with the same text as NodeStartAddInitNodesLog, returned on each invoke.
 */
package com.blockchain.chain

internal object NodeStartAsyncAddInitNodesLog : () -> String {
    override fun invoke(): String = "add init nodes"
}
