/*
 * Runs the main screen in Robolectric with native graphics, prints each visible, non-blank text in
 * view-tree order and saves a PNG of the whole window. When the server system property is set, it
 * first drives the enroll screen. It fills in the server URL and token, clicks submit, and pumps
 * the main looper until the activity is finishing or an error text appears, which it then prints.
 * Enrollment runs before MainActivity is built, so the main screen is created after it.
 */
package dk.dravoto.deltasync

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the main screen under Robolectric, its visible texts printed and a
 * screenshot saved to target/main-screen.png. With -Dserver=URL -Dtoken=TOKEN (the server
 * stand-in's) it enrolls through the enroll screen first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    @Test fun start() {
        System.getProperty("server")?.let { server ->
            val enroll = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
            enroll.requireViewById<EditText>(R.id.serverUrlInput).setText(server)
            enroll.requireViewById<EditText>(R.id.tokenInput).setText(System.getProperty("token"))
            enroll.requireViewById<View>(R.id.enrollSubmitButton).performClick()
            val error = enroll.requireViewById<TextView>(R.id.enrollError)
            // Polls every 50 ms and idles the paused main looper each time, so that work posted by
            // the enroll request gets delivered. The loop has no time limit: it waits for as long
            // as the activity is neither finishing nor showing an error.
            while (!enroll.isFinishing && error.text.isEmpty()) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            if (error.text.isNotEmpty()) println(error.text)
        }
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Walks the tree depth first. A view that is not VISIBLE hides its whole subtree. Groups
        // recurse in child order, and only TextViews (which include EditText and Button) with
        // non-blank text contribute a line.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
        texts(root).forEach(::println)
        // The bitmap takes the decor view's laid-out size, which setup() produced. The PNG quality
        // argument of 100 is ignored because PNG is lossless. File.outputStream throws if the
        // target directory does not exist.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
