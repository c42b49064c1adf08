/*
 * Builds a getForSure TX message that carries the given hash.
 */
package com.blockchain.chain

internal class GetForSureTxLog(private val hash: String) : () -> String {
    override fun invoke() = "getForSure TX - $hash"
}
