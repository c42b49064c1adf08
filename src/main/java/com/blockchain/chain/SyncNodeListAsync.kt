/*
 * Suspending wrapper that passes a SyncNodeList straight to NetworkLogic.syncNodeList.
 */
package com.blockchain.chain

import com.blockchain.entity.SyncNodeList

internal suspend fun syncNodeListAsync(sync: SyncNodeList) {
    NetworkLogic.syncNodeList(sync)
}
