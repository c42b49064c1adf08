/*
 * Models a transaction on a network: the inputs it spends and the outputs it creates. The sender
 * is the first input's address, and sums, pending amounts and per-address totals are computed on
 * demand from the two lists. generateTransactionHash stores its result in hash, so it should run
 * once inputs and outputs are final. Confirmation state comes from BlockLogic's block count.
 */
package com.blockchain.entity

import com.blockchain.chain.BlockLogic
import com.blockchain.util.Util
import com.fasterxml.jackson.annotation.JsonIgnore
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Date

data class Transaction(
  val network: Network,
  val type: TXType = TXType.FSC,
  var node: String? = null,
  var hash: String = "",
  var sign: String = "",
  var block: String? = null,

  val time: Long = Date().time,
  var inputs: MutableList<TXin> = mutableListOf(),
  val outputs: MutableList<TXout> = mutableListOf(),
  var balance: String? = null
) {

  @get:JsonIgnore
  val inAddress: String? get() = if (inputs.isNotEmpty()) inputs.first().address else null

  @get:JsonIgnore
  val outAddress: List<String> get() = outputs.map { it.address }

  @JsonIgnore
  fun getOutSum(address: String): BigDecimal = if (address == inAddress) BigDecimal.ZERO else outputs.filter { it.address == address }.sumOf { it.value }

  @get:JsonIgnore
  val inTxs: List<String> get() = inputs.map { it.txid }

  fun sumIn(): BigDecimal = inputs.fold(BigDecimal.ZERO) { acc, it -> acc + it.value }

  fun sumOut(): BigDecimal = outputs.fold(BigDecimal.ZERO) { acc, it -> acc + it.value }

  fun pendingSum(): BigDecimal =
    if (type in listOf(TXType.REF, TXType.FSC))
      /**
       * For REF and FSC, only outputs to addresses other than the sender are counted. With no
       * inputs the sum is zero.
       */
      outputs.fold(BigDecimal.ZERO) { acc, it -> if (inAddress != null && it.address != inAddress) acc + it.value else acc + BigDecimal.ZERO }
    else sumOut()

  fun toHash(): String {
    var result = "$network$type$time"
    for (vin in inputs) {
      result += vin.txid + vin.out + vin.value
    }
    for (vout in outputs) {
      result += vout.address + vout.value
    }
    return result
  }

  fun generateTransactionHash(): String {
    val df = DecimalFormat("00")
    // For example, 2 inputs summing 1234 and 1 output of 7 give the network and TX type codes,
    // then 02, 34, 01 and 07, then the hash of toHash().
    hash = String.format(
      "%s%s%02d%s%02d%s%s",
      network.type,
      type.type,
      inputs.size,
      df.format(sumIn().remainder(BigDecimal.valueOf(100))),
      outputs.size,
      df.format(sumOut().remainder(BigDecimal.valueOf(100))),
      Util.hash(toHash())
    )
    return hash
  }

  /**
   * Counts blocks from this transaction's block up to the current block count. Returns 0 while
   * block is null.
   */
  fun confirmations() = block?.let { BlockLogic.blockCount - BlockLogic.getBlockNoByHash(it) } ?: 0

  @JsonIgnore
  fun isOut(address: String = ""): Boolean? {
    return when {
      // Null means no direction: a REF_TRANS transaction or no address given.
      type == TXType.REF_TRANS -> null
      address.isEmpty() -> null
      else -> inAddress == address
    }
  }

  @JsonIgnore
  fun coinType() = when (type) {
    TXType.REF_INIT, TXType.REF -> "REF"
    TXType.EMISSION, TXType.FSC_INIT, TXType.FSC, TXType.REF_TRANS -> "FSC"
  }

  @JsonIgnore
  fun isEmissionTX() = when (type) {
    TXType.REF, TXType.FSC, TXType.REF_TRANS -> false
    TXType.EMISSION, TXType.FSC_INIT, TXType.REF_INIT -> true
  }

  @JsonIgnore
  fun isConfirmed(): Boolean = confirmations() >= BlockLogic.CONFIRMATIONS
}
