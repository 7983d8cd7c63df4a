/*
 * Signs the user in anonymously with Firebase Auth and then opens HomeScreen. onCreate skips the
 * form when a session already exists; otherwise the button runs signIn, which swaps the button for
 * a spinner, saves the uid in AppPrefs and passes the user to addContributor. addContributor
 * writes users/{uid} only when no such document exists, and each of its outcomes ends in openHome.
 */
package com.talrarel.ganesh

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.talrarel.ganesh.model.Contributor
import com.talrarel.ganesh.preferences.AppPrefs
import com.talrarel.ganesh.utility.gone
import com.talrarel.ganesh.utility.toast
import com.talrarel.ganesh.utility.visible
import kotlinx.android.synthetic.main.activity_log_in.*

class LogIn : AppCompatActivity() {

    private lateinit var fAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before the currentUser check and before any tap can reach signIn.
        fAuth = FirebaseAuth.getInstance()
        // A user who is still signed in goes straight to the home screen.
        if (fAuth.currentUser != null) {
            openHome()
            return
        }
        setContentView(R.layout.activity_log_in)
        login.setOnClickListener { signIn() }
    }

    private fun signIn() {
        // Hiding the button keeps a second tap from starting another sign-in while this one runs.
        login.gone()
        progress.visible()
        fAuth.signInAnonymously().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val user = task.result.user
                AppPrefs(this).userId = user.uid
                addContributor(user)
            } else {
                toast("Sign in failed, please try again")
                progress.gone()
                login.visible()
            }
        }
    }

    /**
     * AddLocationFragment only updates users/{uid}, so the document is made here, once, with no
     * places added.
     */
    private fun addContributor(user: FirebaseUser) {
        val reference = FirebaseFirestore.getInstance().collection("users").document(user.uid)
        reference.get().addOnCompleteListener {
            // toObject gives null for a missing document, so a returning user's placesAdded count
            // is never overwritten. A failed read skips the write and still opens home.
            if (it.isSuccessful && it.result.toObject(Contributor::class.java) == null) {
                reference.set(Contributor(user.displayName ?: "", user.photoUrl?.toString() ?: "", 0))
                        .addOnCompleteListener { openHome() }
            } else openHome()
        }
    }

    private fun openHome() {
        startActivity(Intent(this, HomeScreen::class.java))
        finish()
    }
}
