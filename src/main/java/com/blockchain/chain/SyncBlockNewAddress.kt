/*
 * Builds a sync message that names the address field of the new address.
 */
package com.blockchain.chain

import com.blockchain.entity.Address

internal class SyncBlockNewAddress(private val address: Address) : () -> String {

    override fun invoke() = "sync block: new address ${address.address}"
}
