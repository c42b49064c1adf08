/*
 * Builds a success message for a saved address that shows only its address field.
 */
package com.blockchain.chain

import com.blockchain.entity.Address

internal class NewAddressSavedLog(private val address: Address): () -> String {
    override fun invoke() = "new address from net successfully save - ${address.address}"
}
