package com.talrarel.ganesh.transformers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the centre square of the bitmap to a circle.
 */
class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(output).apply {
            // Shifts the source so its centre square lands on the output.
            translate(-(source.width - size) / 2f, -(source.height - size) / 2f)
            drawCircle(source.width / 2f, source.height / 2f, size / 2f, paint)
        }
        source.recycle()
        return output
    }

    override fun key() = "circle"
}
