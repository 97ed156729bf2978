/*
 * Renders an activity's first screen to a PNG under Robolectric. The activity is launched and the
 * main looper runs for a second. The decor view is then drawn into a bitmap of its own size and
 * written out, and the test fails only when the file ends up empty.
 */
package dev.elrovel.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start command, host part: `mvn -B test -Dtest=StartScreenshot` launches the activity under
 * Robolectric and writes the screen to target/start.png. Not matched by surefire's default
 * includes, so a plain `mvn test` skips it. -Dstart.activity=<class> picks another activity.
 * (`onRoot().captureToImage()` times out under Robolectric; drawing the decor view works.)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreenshot {
    @Test
    fun start() {
        val name = System.getProperty("start.activity", "dev.elrovel.android.MainActivity")
        val out = File(System.getProperty("start.png", "target/start.png"))
        ActivityScenario.launch(Class.forName(name).asSubclass(Activity::class.java)).use { scenario ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // createBitmap throws on a zero width or height, which is what a view that was
                // never laid out would report.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // absoluteFile gives a bare name such as start.png a parent directory to create.
                out.absoluteFile.parentFile.mkdirs()
                // PNG is lossless, so the quality argument 100 has no effect.
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        assertTrue("no screenshot at $out", out.length() > 0)
        println("start screenshot: ${out.absolutePath}")
    }
}
