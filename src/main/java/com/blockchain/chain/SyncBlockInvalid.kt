/*
 * Builds, on invoke, a failure message with the block hash and the ValidateResult's string form as
 * the reason.
 */
package com.blockchain.chain

import com.blockchain.entity.Block

internal class SyncBlockInvalid(
    private val block: Block,
    private val valid: ValidateResult
): () -> String {

    override fun invoke() = "sync block ${block.hash} failed - block not valid!\nreason: $valid"
}
