/*
 * Constant log text announcing that initial nodes are added, built only when invoked.
 */
package com.blockchain.chain

internal object NodeStartAddInitNodesLog : () -> String {
    override fun invoke(): String = "add init nodes"
}
