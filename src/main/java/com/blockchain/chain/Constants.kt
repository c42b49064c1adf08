/*
 * Holds fixed startup data in one shared singleton: a read-only list of three Node entries and a
 * set of three 64-character hex strings. No values are computed here beyond one optional
 * system-property lookup. The set is the only part that can change after loading.
 */
package com.blockchain.chain

import com.blockchain.entity.Node

/**
 * Kotlin initializes this object on first access, so initNode.address is read only once, at that
 * point; setting the property afterwards leaves the three addresses unchanged.
 */
object Constants {
    /**
     * Fixed Node entries created when this object is first used; the list itself is read-only. The
     * JVM system property initNode.address, when given, replaces the address of all three.
     */
    val initNode = listOf(
        Node(
            "58dac2e7a16da18934cad2f301e01d04f7b913f3539737a6e32ed62237c65746",
            "MIGfMA0GCSbWJSq6GGCLLUTER1WUQHCHuRFSxLL3G2xHWUZunmSG8gDGuw9ewL1QlVFlaa0YnXwlaUxy50zJsVieLNNommW1O/kAls0npkdhoAQhxpD0ZBwb95GS0JpQ0qhS9aQjWUdfqLLnrchHkpPvRsHuqbOMCk6Se04nOhfVMoq9hZpeZP/iQnkeJt3vKqnhS2seFgdU/syMPBCPVYML",
            null,
            System.getProperty("initNode.address") ?: "203.0.113.1",
            44567,
            44557,
            false,
            10
        ),
        Node(
            "4d54e38d3a43aff0bf59aa755ce7432683a7b63aca1c07e8ec9ca285d1c3441b",
            "MIGfMA0GCSeDVKa4TNJAVEHKW2VSDPEWvVITjHSPeLVqHKzH4kamVPGXX7OuKORC/3rg52w+o8egKyIualYoZCp/dZTstGg8kNDwJZ0dmCyLU826EGspTNA1RsjqGkqpXgxShSQWLFMe7v+NswBAYZVOYdU36oUbH8F9ptq8J2gQeFZW+v+ViaxYiRQFehRwJm4T3P8vkjSpd59OQwZFBYTE",
            null,
            System.getProperty("initNode.address") ?: "203.0.113.2",
            44567,
            44557,
            false,
            10
        ),
        Node(
            "0383fcee69da402b1ccef15f2d455d761d7a4e179695030e4f0e985c2e8fcd3f",
            "MIGfMA0GCSoZREr6JWSOKLFIJ9OAPNMEeRSXoBNJByx97mXvmQPLYuww4TH/woGvznK8JUPLf4lbcQFSVOEZ6KTPNeCulE1zJ+bQPZKD5020nTP0BN0bQlR1tzYhqgAcpzsqyRX7ea4OwggsedJ2oSuCvHTefWnipZV367vqnEw5l3LLHa9H7fXWZtuO2WQxEKHz52CDFEMprdh0QRUMUJEV",
            null,
            System.getProperty("initNode.address") ?: "203.0.113.3",
            44567,
            44557,
            false,
            10
        )
    )

    /**
     * mutableSetOf gives an insertion-ordered LinkedHashSet shared by the whole process. Additions
     * or removals by any caller are seen everywhere, duplicate adds are ignored, and the set has
     * no built-in synchronization.
     */
    val ASS = mutableSetOf(
        "1c92bc3edc2a98035033d67500088d2b82b71dd144c3d91da57bd4c5b5c5b689",
        "01e7675644de4a4e447bf46252634636fd9cc6127b44f74db697c39a80b77853",
        "3cbe4e8a5a2f5f45b9317ee27c186e697d0330c2f8345a3fcc90355b43c76243"
    )
}
