/*
 * Represents one chain block holding transaction and address strings, and gives it an identifier
 * and a signature. generateBlockHash must run before sign, because sign signs whatever hash
 * currently holds. prevBlock and nextBlock look neighbours up in BlockLogic by stored hash, and
 * fall back to scanning block numbers when that hash is missing. Both of them, and confirmations
 * and checkPrev, depend on BlockLogic's blockCount and lastBlockHash.
 */
package com.blockchain.entity

import com.blockchain.chain.BlockLogic
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.SecureLogic
import com.blockchain.util.Util

import java.text.DecimalFormat
import java.util.Date
import java.util.Objects

data class Block (val network:Network, var hash:String= "",val no:Int=-1,var prevBlock:String?=null,var nextBlock:String?=null,val time:Long=Date().time, var sign:String= "", var node:String= "",
            val transaction:MutableList<String> = mutableListOf<String>(), val address:MutableList<String> = mutableListOf<String>()) {

    /**
     * Returns the concatenated contents, not a digest; a null prevBlock is appended as the text
     * "null".
     */
    fun toHash():String{
        var msg = network.toString() + prevBlock
        msg += time
        address.forEach { adr ->  msg+= adr}
        transaction.forEach { tx -> msg+= tx}
        return msg
    }

    fun generateBlockHash():String{
        // network type, zero-padded block number, three-digit transaction count, hash of the block contents
        val df = DecimalFormat("0000000")
        // For example, TEST (type 1), block 42 with 5 transactions gives "1" + "0000042" + "005" +
        // the content hash.
        hash =  String.format("%s%s%03d%s", network.type,df.format(no),if (transaction.size>999)999 else transaction.size,Util.hash(toHash()))
        return hash
    }

    /**
     * Records the signing node's hash in node.
     */
    fun sign(){
        sign = SecureLogic.signThisNodePK(hash)
        node = NetworkLogic.thisNode.hash
    }

    /**
     * Counts the blocks above this one's number; for example, 10 blocks and no 7 gives 3.
     */
    fun confirmations() = BlockLogic.blockCount - no

    /**
     * Time, number and content are ignored, so blocks with equal hash, node, sign and prevBlock
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Block

        if (hash != other.hash) return false
        if (node != other.node) return false
        if (sign != other.sign) return false
        if (prevBlock != other.prevBlock) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(hash, node, sign, prevBlock)
    }

    /**
     * When the stored previous hash is not found, this scans downward from the number below this
     * block's own. It keeps the first block found and records its hash.
     */
    fun prevBlock():Block?{
        // Block number 0 has no predecessor.
        if (no==0) return null
        var block = BlockLogic.get(prevBlock)
        if (block==null){
            var i = this.no - 1
            while ((block==null) and (i>=0)) {
                block = BlockLogic.get(i--)
            }
            this.prevBlock = block?.hash
        }
        return block
    }

    fun nextBlock():Block?{
        // The current last block has no successor.
        if (hash == BlockLogic.lastBlockHash) return null

        var block = BlockLogic.get(nextBlock)
        if (block==null){
            var i = this.no + 1
            while ((block==null) and (i<=BlockLogic.blockCount)) {
                block = BlockLogic.get(i++)
            }
            if (block!=null) {
                this.nextBlock = block.hash
                // Persists the repaired link so later calls find it directly.
                BlockLogic.save(this)
            }
        }
        return block
    }

    /**
     * Returns true when the chain has fewer than 4 blocks; otherwise all 4 predecessors must be
     * reachable, each step able to rewrite prevBlock links.
     */
    fun checkPrev():Boolean{
        var b = prevBlock()
        var i = 4
        if (BlockLogic.blockCount-i<0) return true

        while (i>0) {
            if (b == null){
                return false
            }
            b = b.prevBlock()
            i--
        }
        return true
    }
}
