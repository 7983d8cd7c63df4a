/*
 * Holds an optional local File with a thumbnail flag; uploadStatus defaults to -1.
 */
package com.talrarel.ganesh.model

import java.io.File

data class Picture(var isThumb: Boolean = false, var uploadStatus: Int = -1, var file: File? = null)
