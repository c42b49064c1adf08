/*
 * Builds a new-address error message with the exception, then the whole address on the next line.
 */
package com.blockchain.chain

import com.blockchain.entity.Address

internal class NewAddressErrorLog(private val e: Exception, private val address: Address): () -> String {
    override fun invoke() = "new address from net error - $e\n$address"
}
