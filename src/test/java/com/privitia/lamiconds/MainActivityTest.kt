/*
 * Runs the whole app under Robolectric against a local HTTP server to check the catalog, details,
 * slider, back navigation and download flow. The server answers only /mod.mcaddon with a fixed
 * byte pattern and counts every request, so tests can compare the saved file and check that a
 * download happened once. Tests open screens through startApp or openMod, point DownloadState at
 * the server with openModServing, and use waitUntil to drain the main looper while the download
 * runs on another thread. DownloadState outlives each test, so openModServing resets isDownloaded
 * first.
 */
package com.privitia.lamiconds

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privitia.lamiconds.model.DownloadInfo
import com.privitia.lamiconds.screen.DownloadState
import com.privitia.lamiconds.screen.details.SliderAdapter
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import mcpe.tnt.addons.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * 100,000 bytes cycling through byte values, more than one 8192-byte buffer, so a download
     * takes several reads and progress steps.
     */
    private val served = ByteArray(100_000) { it.toByte() }
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, read back through server.address.port; JUnit builds
     * a new instance, and so a new server, for each test, and stopServer stops it afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val found = exchange.requestURI.path == "/mod.mcaddon"
            // A length of -1 sends no body, so any other path gives an empty 404.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) served.size.toLong() else -1)
            if (found) exchange.responseBody.write(served)
            exchange.close()
        }
        start()
    }
    private lateinit var activity: MainActivity

    @After
    fun stopServer() = server.stop(0)

    private fun startApp() {
        // Picasso.get() takes its context from this provider, which Robolectric does not start on
        // its own, so it is set up before the activity loads pictures.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun openMod(position: Int) {
        startApp()
        shadowOf(activity.findViewById<ListView>(R.id.listViewMods)).performItemClick(position)
        // Waits until the navigation from the click has run and the details layout is showing.
        waitUntil { view<View?>(R.id.textViewDownload) != null }
    }

    private fun openModServing(path: String) {
        openMod(0)
        // Replaces the mod's link with one on the local server, keeping the file name mod.mcaddon.
        DownloadState.isDownloaded = false
        DownloadState.downloadInfo = DownloadInfo("http://127.0.0.1:${server.address.port}$path", "mod.mcaddon")
    }

    private fun navController() =
        (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    private fun <T : View?> view(id: Int): T = activity.findViewById<T>(id)

    /**
     * Polls up to 400 times, 50 ms apart (about 20 s), running pending main-thread tasks each time
     * so callbacks posted from the download thread are delivered; fails if the condition never
     * holds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    @Test
    fun catalogListsShippedModsAndTheSecondOpensItsDetails() {
        startApp()
        val list = view<ListView>(R.id.listViewMods)
        // Names must follow the order of the bundled mods.json.
        assertEquals(listOf("TNT Pack", "Nuke Addon"), (0 until list.count).map { list.getItemAtPosition(it) })

        openMod(1)
        assertEquals(R.id.detailsFragment, navController().currentDestination?.id)
        assertEquals("Nuke Addon", view<TextView>(R.id.textViewModNameBig).text.toString())
        assertEquals("Nuke Addon", view<TextView>(R.id.textViewModNameSmall).text.toString())
        assertEquals("nuke.mcaddon", DownloadState.downloadInfo?.fileName)
        val description = view<TextView>(R.id.textViewDescription).text.toString()
        assertTrue(description.contains("One very large explosion.") && description.contains("Use with care."))
        // U+FFFC, the object replacement character, must not appear, so no embedded object such as
        // an image is left in the text.
        assertFalse(description.contains('\uFFFC'))
    }

    @Test
    fun sliderHoldsTheLinksInOrderWithoutRepeatsAndWraps() {
        openMod(1)
        val slider = view<RecyclerView>(R.id.recyclerViewSlider)
        assertEquals(
            listOf("https://example.com/mods/nuke/1.png", "https://example.com/mods/nuke/2.png"),
            (slider.adapter as SliderAdapter).items
        )
        val shown = mutableListOf<Int>()
        // From page 0 with two pictures, previous wraps to 1, next goes to 0, and next again to 1.
        for (arrow in listOf(R.id.sliderPrevious, R.id.sliderNext, R.id.sliderNext)) {
            view<ImageView>(arrow).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            shown += (slider.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
        assertEquals(listOf(1, 0, 1), shown)
    }

    @Test
    fun backArrowReturnsToTheCatalogAndLeavingClearsTheDownload() {
        openMod(0)
        // Set by hand, without a real download, so the test can see that leaving the details
        // screen clears it.
        DownloadState.isDownloading = true
        view<ImageView>(R.id.imageViewArrowBack).performClick()
        waitUntil { navController().currentDestination?.id == R.id.catalogFragment }
        assertFalse(DownloadState.isDownloading)
    }

    @Test
    fun downloadWritesTheFileOnceAndShowsTheButtonAgain() {
        openModServing("/mod.mcaddon")
        val button = view<TextView>(R.id.textViewDownload)
        button.performClick()
        // The second click must not start another request; the count of 1 at the end checks it.
        button.performClick()
        assertEquals(View.VISIBLE, view<ProgressBar>(R.id.progressBarLoading).visibility)
        // The button shows again once the download ends, when progress should read 100.
        waitUntil { button.visibility == View.VISIBLE }
        assertTrue(DownloadState.isDownloaded)
        assertEquals(100, view<ProgressBar>(R.id.progressBarLoading).progress)
        assertTrue(served.contentEquals(File(DownloadState.downloadPath!!).readBytes()))
        assertEquals(1, requests.get())
    }

    @Test
    fun downloadErrorHidesTheBarAndShowsTheButton() {
        openModServing("/missing")
        view<TextView>(R.id.textViewDownload).performClick()
        // Waits for isDownloading to drop after the 404.
        waitUntil { !DownloadState.isDownloading }
        assertEquals(View.INVISIBLE, view<ProgressBar>(R.id.progressBarLoading).visibility)
        assertEquals(View.VISIBLE, view<TextView>(R.id.textViewDownload).visibility)
    }

    @Test
    fun shouldDownloadOnTheDetailsEntryStartsADownload() {
        openModServing("/mod.mcaddon")
        // Setting shouldDownload on the details back stack entry must start a download without a
        // click.
        navController().currentBackStackEntry!!.savedStateHandle["shouldDownload"] = true
        waitUntil { DownloadState.isDownloaded }
        assertTrue(served.contentEquals(File(DownloadState.downloadPath!!).readBytes()))
        // Recreating the activity must not download again; the sleep gives a second request time
        // to reach the server before the count is checked.
        activity.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        assertEquals(1, requests.get())
    }
}
