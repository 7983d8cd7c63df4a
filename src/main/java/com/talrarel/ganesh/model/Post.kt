/*
 * Serializable value for one post; because every field has a default, Kotlin also generates a
 * no-argument constructor.
 */
package com.talrarel.ganesh.model

import java.io.Serializable

data class Post(
        val id: String = "",
        val image: String = "a",
        val title: String = "",
        val postBy: String ="",
        val addedAt: Long = 0L
) : Serializable
