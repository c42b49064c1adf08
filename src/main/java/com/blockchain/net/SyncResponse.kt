/*
 * Holds a sync chain with a mutable weight; equality and hashing use only the chain.
 */
package com.blockchain.net

import com.blockchain.entity.SyncChain

import java.util.Objects

data class SyncResponse(

    val data: SyncChain,
    var weight: Int = 1

) {

    /**
     * A Kotlin call with only a chain resolves here, and Java callers can also pass just the
     * chain, getting weight 1.
     */
    constructor(sync: SyncChain) : this(sync, 1)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SyncResponse

        return data == other.data
    }

    override fun hashCode(): Int {
        return Objects.hash(data)
    }
}
