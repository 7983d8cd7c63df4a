/*
 * Contributor record whose defaults permit no-argument creation; userId is marked
 * Firestore-excluded.
 */
package com.talrarel.ganesh.model

import com.google.firebase.firestore.Exclude

class Contributor(val name: String = "", val dp: String = "", val placesAdded: Int = 0) {
    @Exclude
    var userId: String = ""
}
