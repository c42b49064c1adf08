/*
 * Builds a sync message that names the hash of a new transaction.
 */
package com.blockchain.chain

import com.blockchain.entity.Transaction

internal class SyncBlockNewTx(private val tx: Transaction): ()-> String {

    override fun invoke() = "sync block: new TX ${tx.hash}"
}
