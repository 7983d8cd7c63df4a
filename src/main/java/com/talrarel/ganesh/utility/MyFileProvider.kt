/*
 * Empty subclass that inherits all of its behaviour from the support-library FileProvider.
 */
package com.talrarel.ganesh.utility

import android.support.v4.content.FileProvider

class MyFileProvider : FileProvider() {

}
