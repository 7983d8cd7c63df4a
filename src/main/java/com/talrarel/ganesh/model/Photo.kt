/*
 * Serializable photo record; uploadStatus defaults to 1 and its field is marked
 * Firestore-excluded.
 */
package com.talrarel.ganesh.model

import com.google.firebase.firestore.Exclude

import java.io.Serializable

data class Photo(var url: String = "", val userId: String = "", val name: String = "", @field:Exclude var uploadStatus: Int = 1) : Serializable
