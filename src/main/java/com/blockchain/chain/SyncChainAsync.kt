package com.blockchain.chain

import com.blockchain.entity.SyncChain

/**
 * Runs one chain sync; exceptions still propagate to the caller.
 */
internal suspend fun syncChainAsync(sync: SyncChain) {
    try {
        NetworkLogic.syncChain(sync)
    } finally {
        // always clear the progress flag, even if syncing failed
        NetworkLogic.syncProgress = false
    }
}
