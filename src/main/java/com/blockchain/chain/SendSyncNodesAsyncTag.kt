/*
 * Supplier whose invoke returns the constant tag string sendSyncNodesAsync.
 */
package com.blockchain.chain

internal object SendSyncNodesAsyncTag : () -> String {

    override fun invoke() = "sendSyncNodesAsync"
}
