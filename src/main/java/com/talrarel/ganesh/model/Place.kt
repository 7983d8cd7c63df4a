/*
 * Wraps a single place name; its default value allows no-argument construction.
 */
package com.talrarel.ganesh.model

data class Place(val placeName: String = "")
