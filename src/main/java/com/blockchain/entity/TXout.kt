/*
 * Describes one transaction output: receiving address and amount, plus an index hidden from the
 * API docs.
 */
package com.blockchain.entity

import io.swagger.annotations.ApiParam
import java.math.BigDecimal

data class TXout(
  @ApiParam(hidden = true) val no: Short?,
  val address: String,
  val value: BigDecimal
)
