/*
 * Builds the node count, then on a new line the whole list's string form.
 */
package com.blockchain.chain

internal class VoteNodes(
    private val nodes: List<Any?>
): () -> String {

    override fun invoke() = "vote Nodes: ${nodes.size}${'\n'}$nodes"
}
