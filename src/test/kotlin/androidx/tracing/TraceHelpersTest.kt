/*
 * Checks under Robolectric that each static helper of `Trace$$ExternalSyntheticApiModelOutline0`
 * builds or fills the framework object its name gives, passing its arguments through unchanged.
 */
package androidx.tracing

import android.graphics.Region
import android.media.MediaMuxer
import android.view.View
import android.view.inputmethod.EditorInfo
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TraceHelpersTest {
    @Test
    fun eachHelperCreatesOrSetsWhatItNames() {
        // The muxer needs a real writable file descriptor, so a temp file opened read-write
        // supplies one; releasing it at once shows that creation worked.
        val file = File.createTempFile("muxer", ".mp4")
        RandomAccessFile(file, "rw").use {
            `Trace$$ExternalSyntheticApiModelOutline0`.createMediaMuxer(it.fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).release()
        }

        val user = `Trace$$ExternalSyntheticApiModelOutline0`.createRemoteUserInfo("com.example", 12, 34)
        // Package, pid and uid must come back as passed.
        assertEquals(listOf("com.example", 12, 34), listOf(user.packageName, user.pid, user.uid))

        val view = View(RuntimeEnvironment.getApplication())
        // One region mapped to one view gives a region count of 1.
        val info = `Trace$$ExternalSyntheticApiModelOutline0`.createTouchDelegateInfo(mapOf(Region(0, 0, 10, 10) to view))
        assertEquals(1, info.regionCount)

        assertNotNull(`Trace$$ExternalSyntheticApiModelOutline0`.createTracingConfigBuilder().build())

        val editorInfo = EditorInfo()
        val types = arrayOf("image/png")
        `Trace$$ExternalSyntheticApiModelOutline0`.setContentMimeTypes(editorInfo, types)
        // assertSame requires the very array that was passed, not a copy.
        assertSame(types, editorInfo.contentMimeTypes)
    }
}
