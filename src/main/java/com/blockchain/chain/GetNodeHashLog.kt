/*
 * Builds a get node message that carries the given hash string.
 */
package com.blockchain.chain

internal class GetNodeHashLog(private val hash: String) : () -> String {
    override fun invoke() = "get node - $hash"
}
