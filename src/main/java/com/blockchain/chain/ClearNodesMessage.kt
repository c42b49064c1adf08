/*
 * Supplies the constant log message about clearing the nodes.
 */
package com.blockchain.chain

internal class ClearNodesMessage : () -> String {
    override fun invoke() = "Clear nodes!"
}
