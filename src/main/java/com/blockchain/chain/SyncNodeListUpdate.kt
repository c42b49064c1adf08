/*
 * Builds an update message that shows the old and the new node, each inside literal braces.
 */
package com.blockchain.chain

import com.blockchain.entity.Node

internal class SyncNodeListUpdate(
    private val old: Node,
    private val node: Node
): () -> String {

    override fun invoke() = "update node {$old} to {$node}"
}
