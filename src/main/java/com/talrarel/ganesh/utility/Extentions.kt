/*
 * Extension helpers that load images through Picasso, switch view visibility, show toasts and run
 * circular reveal animations. Each function stands alone, and the two reveal functions both centre
 * on the view's measured midpoint.
 */
package com.talrarel.ganesh.utility

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.ImageView
import android.widget.Toast
import com.talrarel.ganesh.R
import com.talrarel.ganesh.transformers.CircleTransform
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Branches on the runtime type of link because Picasso has separate load overloads for Uri,
 * String, Int resource ids and File. Null, an empty String or any other type leaves the view
 * unchanged. Only the circular String case sets a grey placeholder.
 */
fun ImageView.loadImage(link: Any?, circle: Boolean = false) {
    if (link != null) {
        if (link is Uri) {
            if (!circle)
                Picasso.get().load(link).into(this)
            else Picasso.get().load(link).transform(CircleTransform()).into(this)
        } else if (link is String) {
            if (link.isNotEmpty())
                if (!circle)
                    Picasso.get().load(link).into(this)
                else Picasso.get().load(link).placeholder(R.color.grey).transform(CircleTransform()).into(this)
        } else if (link is Int) {
            if (!circle)
                Picasso.get().load(link).into(this)
            else Picasso.get().load(link).transform(CircleTransform()).into(this)
        } else if (link is File) {
            if (!circle)
                Picasso.get().load(link).into(this)
            else Picasso.get().load(link).transform(CircleTransform()).into(this)
        }

    }

}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun Context.toast(text: String, long: Boolean = false) {
    Toast.makeText(this, text, if (!long) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}

/**
 * Shrinks a circle from half the width to zero and hides the view only in onAnimationEnd, so it
 * stays visible while the animation runs; below Lollipop it hides at once.
 */
fun View.exitReveal() {
    val cx = measuredWidth / 2
    val cy = measuredHeight / 2
    val initialRadius = width / 2
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val anim = ViewAnimationUtils.createCircularReveal(this, cx, cy, initialRadius.toFloat(), 0f)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                this@exitReveal.visibility = View.INVISIBLE
            }
        })
        anim.start()
    } else visibility = View.INVISIBLE
}

fun View.enterReveal() {
    val cx = measuredWidth / 2
    val cy = measuredHeight / 2
    // Half the larger side, so a 300x500 view gives 250.
    val finalRadius = (Math.max(width, height) / 2)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val anim = ViewAnimationUtils.createCircularReveal(this, cx, cy, 0f, finalRadius.toFloat())
        // The view is set visible before start so the growing circle is drawn.
        visibility = View.VISIBLE
        anim.start()
    } else visibility = View.VISIBLE
}
