/*
 * Wraps a node list whose default comes from NetworkLogic.getNodeList(false, 10000), called again
 * for each instance built without an argument.
 */
package com.blockchain.entity

import com.blockchain.chain.NetworkLogic

data class SyncNodeList(val nodeList: MutableList<Node> = NetworkLogic.getNodeList(false, 10000)) {
    override fun toString(): String {
        return "SyncNodeList(nodeList=$nodeList)"
    }

    override fun hashCode(): Int = nodeList.hashCode()

    override fun equals(other: Any?) = when {
        this === other -> true
        // List equality compares elements in order, so the same nodes in a different order are
        // unequal.
        other is SyncNodeList -> this.nodeList == other.nodeList
        else -> false
    }
}
