package com.blockchain.chain

import com.blockchain.entity.Transaction
import kotlinx.coroutines.CoroutineScope

// Coroutine body launched by NetworkLogic.sendNewTXAsync
internal suspend fun CoroutineScope.sendNewTXAsync(tx: Transaction) {
    // Runs the send within the launched coroutine and adds nothing beyond the delegation.
    NetworkLogic.sendNewTX(tx)
}
