/*
 * Serves the node's public API by checking NetworkLogic.state on each state-dependent request and
 * choosing one of three paths. When the state is OK, it answers from the local AddressLogic,
 * BlockLogic and TransactionLogic. When it is Synchronising, the same-named ReserveAPI call
 * answers instead. When it is Error, the reply is status 13. Lookups check the length of a hash or
 * address before any store access, and a bad length or a miss returns status 1. Transactions are
 * created in two steps: a generate call that validates its own draft, then signAndSendTransaction,
 * which validates again before the transaction is saved and sent.
 */
package com.blockchain.util

import com.blockchain.chain.AddressLogic
import com.blockchain.chain.BlockLogic
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.SecureLogic
import com.blockchain.chain.StateType
import com.blockchain.chain.TransactionLogic
import com.blockchain.entity.Transaction
import com.blockchain.net.ReserveAPI
import com.blockchain.util.request.CreateTXSimpleRequest
import com.blockchain.util.request.NewAddressRequest
import com.blockchain.util.response.APIResponse
import com.blockchain.util.response.AddressResponse
import com.blockchain.util.response.BlockResponse
import com.blockchain.util.response.InfoResponse
import com.blockchain.util.response.ReferralResponse
import com.blockchain.util.response.TransactionResponse
import mu.KotlinLogging

/**
 * Singleton with no mutable state of its own, so every result depends only on NetworkLogic.state
 * and the logic objects it reads.
 */
object API {

    private val logger = KotlinLogging.logger {}

    /**
     * Registers a new address only when both lengths match and the address is not yet stored, so a
     * duplicate request gets status 1 instead of overwriting the existing record.
     */
    fun newAddress(request: NewAddressRequest): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                // The length checks must be exact: an address one character shorter than
                // ADDRESS_HASH_LENGTH is rejected here and never reaches the lookup.
                if (request.address.length == AddressLogic.ADDRESS_HASH_LENGTH && request.publicKey.length == AddressLogic.PUBLIC_KEY_LENGTH) {
                    val address = AddressLogic.get(request.address)
                    if (address == null) {
                        APIResponse(AddressLogic.create(request))
                    } else
                        APIResponse(null, 1, "Address already exist")
                } else
                    APIResponse(null, 1, "Address not valid")
            }
            // While syncing, this node's data may be stale, so the whole request goes to
            // ReserveAPI and that reply is returned unchanged.
            StateType.Synchronising -> {
                ReserveAPI.newAddress(request)
            }
            StateType.Error -> {
                // Status 13 with this text is the shared Error-state reply for every
                // state-dependent method in this object.
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Combines the stored address record with the results of checkAddress and getReferralInfo into
     * one AddressResponse; moreInfo is passed through for AddressResponse to use.
     */
    fun getAddress(address: String, moreInfo: Boolean): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                if (address.length == AddressLogic.ADDRESS_HASH_LENGTH) {
                    val result = AddressLogic.get(address)
                    if (result != null) {
                        // Uses the address from the stored record rather than the caller's string
                        // for the follow-up queries.
                        val addressInfo = AddressLogic.checkAddress(result.address)
                        val referralInfo = AddressLogic.getReferralInfo(result.address)
                        APIResponse(AddressResponse(result, addressInfo, referralInfo, moreInfo))
                    } else
                        APIResponse(null, 1, "not found")
                } else
                    APIResponse(null, 1, "Address not valid")
            }
            StateType.Synchronising -> {
                ReserveAPI.getAddress(address, moreInfo)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * No state check here or in getMultiplierTable, so both tables are served even while syncing
     * or in the Error state, with status 0 given explicitly.
     */
    fun getEmissionTable(): APIResponse {
        return APIResponse(AddressLogic.getEmissionTable(), 0, "success")
    }

    fun getMultiplierTable(): APIResponse {
        return APIResponse(AddressLogic.getMultiplierTable(), 0, "success")
    }

    /**
     * Checks key ownership without sending a key: the caller signs AddressLogic.testStringForSign,
     * and the signature is verified against the public key stored for the address.
     */
    fun validateAddress(address: String, testSign: String): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                if (address.length == AddressLogic.ADDRESS_HASH_LENGTH) {
                    val adr = AddressLogic.get(address)
                    if (adr != null) {
                        // A known address with a wrong signature gets status 1 with its own
                        // description, so a caller can tell it apart from an unknown address.
                        if (SecureLogic.verifySign(AddressLogic.testStringForSign, testSign, adr.publicKey))
                            APIResponse(null, 0, "Private key is valid")
                        else
                            APIResponse(null, 1, "Private key not valid for exist publicKey")
                    } else
                        APIResponse(null, 1, "Address not found")
                } else
                    APIResponse(null, 1, "Address not valid")
            }
            StateType.Synchronising -> {
                ReserveAPI.validateAddress(address, testSign)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Finds a block by hash, wraps it in BlockResponse, and rejects any hash whose length differs
     * from BLOCK_HASH_LENGTH.
     */
    fun getBlock(hash: String): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                if (hash.length == BlockLogic.BLOCK_HASH_LENGTH) {
                    val result = BlockLogic.get(hash)

                    if (result != null)
                        APIResponse(BlockResponse(result))
                    else
                        APIResponse(null, 1, "not found")
                } else
                    APIResponse(null, 1, "hash not valid")
            }
            StateType.Synchronising -> {
                ReserveAPI.getBlock(hash)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Negative numbers are rejected before the lookup. A found block is returned as is, without
     * the BlockResponse wrapper that getBlock uses.
     */
    fun getBlockByNo(no: Int): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                if (no >= 0) {
                    val result = BlockLogic.get(no)
                    if (result != null)
                        APIResponse(result)
                    else
                        APIResponse(null, 1, "not found")
                } else
                    APIResponse(null, 1, "no not valid")
            }
            StateType.Synchronising -> {
                ReserveAPI.getBlockByNo(no)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * BlockLogic uses the string "NA" for "no hash known"; in that case the reply has status 2
     * with "NA" as its description instead of a payload.
     */
    fun getFirstBlock(): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                val result = BlockLogic.firstBlockHash
                if (result != "NA")
                    APIResponse(result)
                else
                    APIResponse(null, 2, result)
            }
            StateType.Synchronising -> {
                ReserveAPI.getFirstBlock()
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Follows the same "NA" rule as getFirstBlock, but for the most recent block hash.
     */
    fun getLastBlock(): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                val result = BlockLogic.lastBlockHash
                if (result != "NA")
                    APIResponse(result)
                else
                    APIResponse(null, 2, result)
            }
            StateType.Synchronising -> {
                ReserveAPI.getLastBlock()
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Returns the count as the payload with no extra checks.
     */
    fun getBlockCount(): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                APIResponse(BlockLogic.blockCount)
            }
            StateType.Synchronising -> {
                ReserveAPI.getBlockCount()
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Fetches a transaction after the same exact-length check used for block hashes, and wraps it
     * in TransactionResponse.
     */
    fun getTransaction(hash: String): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                if (hash.length == TransactionLogic.TX_HASH_LENGTH) {
                    val result = TransactionLogic.get(hash)
                    if (result != null)
                        APIResponse(TransactionResponse(result))
                    else
                        APIResponse(null, 1, "not found")
                } else
                    APIResponse(null, 1, "hash not valid")
            }
            StateType.Synchronising -> {
                ReserveAPI.getTransaction(hash)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Builds a transaction from the request's address and outputs and validates it right away, so
     * the caller gets the draft back together with any validation problem.
     */
    fun generateFSCTransaction(request: CreateTXSimpleRequest): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                val tx = TransactionLogic.generatePubTX(request.address, request.outputs)
                val validate = TransactionLogic.validateTransaction(tx)
                // A validation status of 11 is accepted just like a passing result. Any other
                // failure still returns the transaction, but with the validator's status and
                // description attached.
                if (validate.result || validate.status == 11)
                    APIResponse(tx)
                else
                    APIResponse(tx,
                                validate.status,
                                validate.description
                               )

            }
            StateType.Synchronising -> {
                ReserveAPI.generateFSCTransaction(request)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Same flow as generateFSCTransaction but built by generateRefTX, with the same rule that also
     * accepts status 11.
     */
    fun generateREFTransaction(request: CreateTXSimpleRequest): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                val tx = TransactionLogic.generateRefTX(request.address, request.outputs)
                val validate = TransactionLogic.validateTransaction(tx)
                if (validate.result || validate.status == 11)
                    APIResponse(tx)
                else
                    APIResponse(tx,
                                validate.status,
                                validate.description
                               )
            }
            StateType.Synchronising -> {
                ReserveAPI.generateREFTransaction(request)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Only a fully passing validation is accepted here; status 11, which the generate calls allow,
     * leads to the failure branch.
     */
    fun signAndSendTransaction(tx: Transaction): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                val validate = TransactionLogic.validateTransaction(tx)
                if (validate.result) {
                    // Save runs before send, so the transaction is already stored on this node
                    // when it goes out to the network.
                    TransactionLogic.save(tx)
                    TransactionLogic.send(tx)
                    // The message is built inside a lambda, so the JSON serialization runs only
                    // when info logging is enabled.
                    logger.info {
                        "new sign TX:\n${Jackson.writer.writeValueAsString(tx)}"
                    }
                    APIResponse(tx)
                } else {
                    // This log calls validateTransaction a second time to serialize its result
                    // rather than reusing validate.
                    logger.info {
                        "new TX not valid:\n${Jackson.writer.writeValueAsString(
                                TransactionLogic.validateTransaction(tx)
                                                                                 )}"
                    }
                    // A rejected transaction is returned to the caller with the validator's status
                    // and description, and it is neither saved nor sent.
                    APIResponse(tx,
                                validate.status,
                                validate.description
                               )
                }
            }
            StateType.Synchronising -> {
                ReserveAPI.signAndSendTransaction(tx)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Returns the transaction mem pool as the payload.
     */
    fun getTXMemPool(): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                APIResponse(TransactionLogic.memPool)
            }
            StateType.Synchronising -> {
                ReserveAPI.getTXMemPool()
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Returns the address mem pool as the payload.
     */
    fun getAddressMemPool(): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                APIResponse(AddressLogic.memPool)
            }
            StateType.Synchronising -> {
                ReserveAPI.getAddressMemPool()
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Takes a page of an address's transactions: checkAddress gathers the address data and
     * getTxList(offset, count) slices it. There is no length check on the address here, unlike
     * getAddress.
     */
    fun getTransactionList(address: String,
                           offset: Int,
                           count: Int
                          ): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                val addressInfo = AddressLogic.checkAddress(address)
                val list = addressInfo.getTxList(offset, count)
                // Each entry is built with the queried address, so TransactionResponse is given
                // that address along with the transaction.
                val result = list.map { TransactionResponse(it, address) }
                APIResponse(result)
            }
            StateType.Synchronising -> {
                ReserveAPI.getTransactionList(address, offset, count)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Builds one ReferralResponse per referral with its own balance, its first-level referral
     * count and balance, and a total. For example, an own balance of 5 with first-level balance 20
     * gives a total of 25.
     */
    fun getReferralList(address: String,
                        offset: Int,
                        count: Int
                       ): APIResponse {
        return when (NetworkLogic.state) {
            StateType.OK -> {
                val list = AddressLogic.getReferralList(address, offset, count)
                // mapTo collects into a mutable list so that the in-place sortBy below can run on
                // it.
                val result = list.mapTo(mutableListOf()) {
                    val addressInfo = AddressLogic.checkAddress(it.address)
                    val firstLevelBalance = AddressLogic.getReferralsBalanceFirstLevel(it.address)
                    ReferralResponse(
                            it.no,
                            it.address,
                            it.created,
                            addressInfo.balance,
                            AddressLogic.getReferralsCountFirstLevel(it.address),
                            firstLevelBalance,
                            firstLevelBalance + addressInfo.balance)
                }
                // Sorting happens after paging, so only the entries in the returned page are
                // ordered by no.
                result.sortBy { it.no }
                APIResponse(result)
            }
            StateType.Synchronising -> {
                ReserveAPI.getReferralList(address, offset, count)
            }
            StateType.Error -> {
                APIResponse(null, 13, "Node synchronized error")
            }
        }
    }

    /**
     * Replies regardless of node state; the content comes from InfoResponse's own constructor.
     */
    fun getInfo(): APIResponse {
        return APIResponse(InfoResponse())
    }

    /**
     * Thin delegations to NetworkLogic with no state check, so they run in every state.
     */
    fun checkNodeList() = NetworkLogic.checkNodeList()
    fun checkNodeListAsync() = NetworkLogic.checkNodeList()
    fun nodeStart() = NetworkLogic.nodeStart()
    fun sendSyncChain() = NetworkLogic.sendSyncChain()
    fun sendSyncChainAsync() = NetworkLogic.sendSyncChainAsync()
    fun sendSyncNodesAsync() = NetworkLogic.sendSyncNodesAsync()
    fun sendSyncNodes() = NetworkLogic.sendSyncNodes()
}
