/*
 * Builds a message with the getBlock prefix; a null argument prints as null.
 */
package com.blockchain.chain

internal class GetBlockByNoLog(private val hash: Any?) : () -> String {
    override fun invoke() = "getBlock - $hash"
}
