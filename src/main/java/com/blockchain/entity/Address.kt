/*
 * Holds an address string with its network, public key and optional block.
 */
package com.blockchain.entity

data class Address(val network: Network, val address: String, val publicKey: String, var block: String?=null)
