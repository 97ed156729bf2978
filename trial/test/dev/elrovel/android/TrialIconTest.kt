package dev.elrovel.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Draws the launcher icons and the wordmark to target/icon-*.png, to look at them. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrialIconTest {
    @Test
    fun drawIcons() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        mapOf(
            "launcher" to R.mipmap.ic_launcher, "round" to R.mipmap.ic_launcher_round,
            "fg" to R.mipmap.ic_launcher_foreground, "bg" to R.drawable.ic_launcher_background,
            "wordmark" to R.drawable.wordmark,
        ).forEach { (n, id) ->
            val d = ctx.getDrawable(id)!!
            val w = d.intrinsicWidth.coerceAtLeast(1); val h = d.intrinsicHeight.coerceAtLeast(1)
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            d.setBounds(0, 0, w, h); d.draw(Canvas(b))
            val f = File("target/icon-$n.png"); f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(f.length() > 0)
            println("$n: ${d.javaClass.simpleName} ${w}x$h")
        }
    }
}
