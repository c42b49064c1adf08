/*
 * Builds the candidate count, then on a new line the list's string form.
 */
package com.blockchain.chain

internal class VoteCandidates(
    private val nodes: List<Any?>
): () -> String {

    override fun invoke() = "vote candidates: ${nodes.size}${'\n'}$nodes"
}
