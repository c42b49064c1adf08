/*
 * Builds a deleteNode message that carries the given hash string.
 */
package com.blockchain.chain

internal class DeleteNodeLog(private val hash: String) : () -> String {
    override fun invoke() = "deleteNode - $hash"
}
