/*
 * Wraps LevelDB reads, writes and deletes, with String keys and JSON strings encoded as UTF-8
 * bytes. Callers pass the DB handle on each call, and every iterator is closed through use. Prefix
 * lookup relies on LevelDB keeping keys sorted.
 */
package com.blockchain.db

import mu.KLogger
import mu.KotlinLogging
import org.iq80.leveldb.DB

object DBjava {
    private val logger: KLogger = KotlinLogging.logger {}

    fun saveEntity(db: DB, key: String, json: String) {
        // put replaces any value already stored under the key; the trace line is written only
        // after the put returns.
        db.put(key.toByteArray(), json.toByteArray())
        logger.trace { "save to $db key=$key\n$json" }
    }

    fun getEntity(db: DB, key: String): String? {
        // A missing key gives null from get, so the result is null rather than an empty string.
        val json = db.get(key.toByteArray())?.toString(Charsets.UTF_8)
        logger.trace { "get from $db key=$key\n$json" }
        return json
    }

    fun getAllEntities(db: DB): MutableList<String> {
        val result = mutableListOf<String>()

        // Values come back in key order, starting from the smallest key.
        db.iterator().use {
            it.seekToFirst()
            while (it.hasNext()) {
                result.add(it.next().value.toString(Charsets.UTF_8))
            }
            logger.trace { "get all from $db" }
        }
        return result
    }

    fun getEntityBySliceKey(db: DB, key: String): MutableList<String> {
        val json = mutableListOf<String>()
        db.iterator().use {
            // seek places the iterator at the first key equal to or greater than the prefix. An
            // empty prefix matches every key, so that case returns all values.
            it.seek(key.toByteArray())
            // keys are sorted, so the matching entries end at the first key without the prefix
            var find = true
            while (it.hasNext() && find) {
                val nextKey = it.peekNext().key.toString(Charsets.UTF_8)
                if(nextKey.startsWith(key))
                    json.add(it.peekNext().value.toString(Charsets.UTF_8))
                else
                    find = false
                it.next()
            }
        }
        logger.trace { "get from $db key=$key\n$json" }
        return json
    }

    fun deleteEntity(db: DB, key: String) {
        db.delete(key.toByteArray())
        logger.trace { "delete from $db key=$key" }
    }

    fun deleteEntityList(db: DB, keyList: MutableList<String>) {
        keyList.forEach {
            // Keys are deleted one at a time, not as a batch, so an exception partway leaves the
            // earlier keys already gone.
            db.delete(it.toByteArray())
        }
        logger.trace { "delete from $db keys=$keyList" }
    }

    fun clearDB(db: DB) {
        db.iterator().use {
            // peekNext reads the key before next() moves past it, and every key reached is
            // deleted.
            while (it.hasNext()) {
                val nextKey = it.peekNext().key
                db.delete(nextKey)
                it.next()
            }
        }
        logger.trace { "clearDB $db" }
    }
}
