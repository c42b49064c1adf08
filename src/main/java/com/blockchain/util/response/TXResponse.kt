package com.blockchain.util.response

import com.blockchain.chain.ValidateResult
import com.blockchain.entity.Transaction

/**
 *  Create Transaction Response data class contains - Transaction & Validate
 */
data class TXResponse(val tx: Transaction, val validate: ValidateResult)
