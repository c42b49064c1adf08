/*
 * Holds a value that applies from one bound up to another, which may be null.
 */
package com.blockchain.entity

import java.math.BigDecimal

data class Level (var from:Long, var to:Long?, var value:BigDecimal)
