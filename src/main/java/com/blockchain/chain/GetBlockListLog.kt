/*
 * Builds a getBlockList message from the request's string form.
 */
package com.blockchain.chain

import com.blockchain.entity.ListReq

internal class GetBlockListLog(private val req: ListReq) : () -> String {
    override fun invoke() = "getBlockList - $req"
}
