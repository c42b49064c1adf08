/*
 * Holds paging parameters: a start offset and a count.
 */
package com.blockchain.entity

data class ListReq (val offset:Int, var count:Int)
