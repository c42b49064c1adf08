/*
 * Builds a vote message with only the first node, so it needs a non-empty list.
 */
package com.blockchain.chain

import com.blockchain.entity.Node

internal class VoteForNode(
    private val nodes: List<Node?>
): () -> String {

    override fun invoke() = "vote for node\n${nodes[0]}"
}
