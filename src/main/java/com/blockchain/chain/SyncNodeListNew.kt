/*
 * Builds a new-node message, with the node's string form inside literal braces.
 */
package com.blockchain.chain

import com.blockchain.entity.Node

internal class SyncNodeListNew(private val node: Node): () -> String {

    override fun invoke() = "new node - {$node}"
}
