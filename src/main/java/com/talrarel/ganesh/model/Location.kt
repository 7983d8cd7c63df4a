package com.talrarel.ganesh.model

import com.google.firebase.firestore.Exclude

import java.io.Serializable

/**
 * Every parameter has a default so Firestore can create instances without arguments. Serializable
 * lets instances be passed whole between components. isVisible is a plain field, so Firestore
 * writes and reads it under that one name (its getter would be named "visible").
 */
data class Location(val userId: String = "",
                    val addedBy: String = "",
                    val thumbUrl: String = "",
                    val numDays: String = "",
                    val images: ArrayList<String> = ArrayList(),
                    val locName: String = "",
                    val locDesc: String = "",
                    val locAddress: String = "",
                    val locLat: Double = 0.0,
                    val locLong: Double = 0.0,
                    val locLikes: Int = 0,
                    @JvmField val isVisible: Boolean = false,
                    val addedAt: Long = 0) : Serializable {
    /**
     * Excluded from Firestore mapping, so it stays empty after deserialization until assigned
     * separately.
     */
    @Exclude
    var locId: String = ""
}
