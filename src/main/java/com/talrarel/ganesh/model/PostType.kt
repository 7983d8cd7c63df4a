/*
 * Serializable pairing of a dbKey with a title; both are required because neither has a default.
 */
package com.talrarel.ganesh.model

import java.io.Serializable

data class PostType(
        val dbKey: String,
        val title: String
) : Serializable
