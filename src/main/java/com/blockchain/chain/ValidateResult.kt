/*
 * Holds a validation outcome: a pass flag, a description and a numeric status.
 */
package com.blockchain.chain

data class ValidateResult(val result: Boolean, val description: String, val status: Int)
