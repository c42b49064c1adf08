/*
 * Builds a log message naming a checked block's hash and its validation result, reading the block
 * reference only when invoked.
 */
package com.blockchain.chain

import com.blockchain.entity.Block
import kotlin.jvm.internal.Ref

internal class CheckChainBlockValid(
    private val block: Ref.ObjectRef<Block>,
    private val valid: ValidateResult
) : () -> String {
    /**
     * The safe call prints null as the hash if the reference's element is null.
     */
    override fun invoke() = "Check chain - check block ${block.element?.hash} - valid = ${valid.result}"
}
