package com.blockchain.chain

import com.blockchain.entity.Block
import kotlinx.coroutines.CoroutineScope

// Coroutine body launched by NetworkLogic.sendNewBlockAsync
internal suspend fun CoroutineScope.sendNewBlockAsync(block: Block) {
    // Runs the send within the launched coroutine and adds nothing beyond the delegation.
    NetworkLogic.sendNewBlock(block)
}
