/*
 * Builds the launch intent from system properties, then starts and shows the activity under
 * Robolectric with native graphics. It runs the main looper's pending work and renders the decor
 * view into a PNG, so the screen can be inspected by eye.
 */
package cn.seldenix.open.count

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper

import cn.seldenix.open.count.activity.SeldeNixCoverPaintActivity

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the cover-paint screen under Robolectric as SeldeNixMainBodyActivity does, with the photo
 * and its main body from -Dphoto=FILE -DmainBody=left,top,right,bottom, and draws the window into
 * target/cover-paint.png. Run it alone with -Dtest=CoverPaintStart; it is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverPaintStart {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SeldeNixCoverPaintActivity::class.java)
                .putExtra("filePath", System.getProperty("photo"))
        System.getProperty("mainBody")?.let {
            // mainBody needs at least four comma-separated numbers: fewer make the destructuring
            // throw, and a non-number makes toFloat throw. Without it the screen opens with no
            // crop.
            val (left, top, right, bottom) = it.split(",").map(String::toFloat)
            intent.putExtra("mainBody", RectF(left, top, right, bottom))
        }
        val activity = Robolectric.buildActivity(SeldeNixCoverPaintActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        // Relative to the working directory; the target folder must already exist, or the stream
        // cannot open.
        val file = File("target/cover-paint.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The cover-paint screen is drawn into " + file.absolutePath)
    }
}
