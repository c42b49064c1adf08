/*
 * Pairs an address with a public key, both kept as plain strings.
 */
package com.blockchain.util.request

data class NewAddressRequest(
    val address: String,
    val publicKey: String
)
