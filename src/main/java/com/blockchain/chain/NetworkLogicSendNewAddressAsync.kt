/*
 * Runs NetworkLogic.sendNewAddress on the given address inside a coroutine scope, passing it
 * through unchanged.
 */
package com.blockchain.chain

import com.blockchain.entity.Address
import kotlinx.coroutines.CoroutineScope

// Coroutine body launched by NetworkLogic.sendNewAddressAsync
internal suspend fun CoroutineScope.sendNewAddressAsync(address: Address) {
    NetworkLogic.sendNewAddress(address)
}
