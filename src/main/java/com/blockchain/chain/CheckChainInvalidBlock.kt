/*
 * Builds a message with the invalid block's hash, then the whole validation result on the next
 * line, when invoked.
 */
package com.blockchain.chain

import com.blockchain.entity.Block
import kotlin.jvm.internal.Ref

internal class CheckChainInvalidBlock(private val block: Ref.ObjectRef<Block>, private val valid: ValidateResult) :
    () -> String {
    override fun invoke() = "checkChain: not valid block - ${block.element?.hash} reason:\n$valid"
}
