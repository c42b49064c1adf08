/*
 * Wraps a node and yields a save-node log message from its string form on invoke.
 */
package com.blockchain.chain

import com.blockchain.entity.Node

internal class SaveNodeLog(
    private val node: Node
) : () -> String {
    override fun invoke(): String = "save node - $node"
}
