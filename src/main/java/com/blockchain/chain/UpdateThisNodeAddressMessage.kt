/*
 * Constant message that this node's own address is being updated.
 */
package com.blockchain.chain

internal object UpdateThisNodeAddressMessage: () -> String {

    override fun invoke() = "update this node address"
}
