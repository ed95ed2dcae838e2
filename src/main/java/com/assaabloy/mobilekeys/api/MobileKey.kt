package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.domain.Oid

/** A key in the secure element: the ADF that holds it, and what the card lists of it. */
class MobileKey(oid: Oid, val metadata: Metadata) {
    /** Names the key by its ADF's OID. */
    class Identifier(private val oid: Oid) {
        fun oid(): Oid = oid

        override fun toString(): String = oid.toString()
    }

    val identifier = Identifier(oid)

    override fun toString(): String = identifier.toString()
}
