/*
 * Shows the details screen for the mod held in DownloadState: its name, picture, an HTML
 * description with img tags stripped, and a horizontal slider of the image links taken from that
 * same description. A download starts in one of two ways: a tap on the download text, or the
 * saved-state key "shouldDownload" of the current back stack entry turning true. Both ways mark
 * DownloadState busy, record the target path and hand the file to PRDownloader. While the busy
 * flag is set, a coroutine loops a fake progress sweep, real byte progress writes the same bar,
 * and on completion a second coroutine fills the bar before the download text returns.
 */
package com.privitia.lamiconds.screen.details

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privitia.lamiconds.model.ModInfo
import com.privitia.lamiconds.screen.DownloadState
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.squareup.picasso.Picasso
import java.io.File
import java.util.LinkedHashSet
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mcpe.tnt.addons.R

class DetailsFragment : Fragment() {

    /**
     * Parent of both animation coroutines, so cancelling it in onDestroy stops them; as a
     * SupervisorJob, one failing child does not cancel the other.
     */
    private val animationJob = SupervisorJob()

    // Загрузка

    private lateinit var progressBarLoading: ProgressBar

    /**
     * Set in onViewCreated; showLoadingBar and hideLoadingBar swap it with the progress bar, so
     * neither may run before the view is created.
     */
    private lateinit var textViewDownload: TextView

    /**
     * Copied from DownloadState.mod, which must be non-null when the view is created or the !!
     * throws.
     */
    private lateinit var mod: ModInfo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_details, container, false)
    }

    override fun onDestroy() {
        // Отменить все загрузки
        PRDownloader.cancelAll()
        // Clears the busy flag so a later screen can start a download, and so the loop in
        // startDownloadAnimation ends.
        DownloadState.isDownloading = false
        animationJob.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Получить информацию
        mod = DownloadState.mod!!

        progressBarLoading = view.findViewById(R.id.progressBarLoading)

        // Название

        val modNameBig = view.findViewById<TextView>(R.id.textViewModNameBig)
        modNameBig.text = mod.name
        val modNameSmall = view.findViewById<TextView>(R.id.textViewModNameSmall)
        modNameSmall.text = mod.name

        // Изображение мода
        val modPictureUrl = mod.pictureUrl
        // The picture is loaded only for a non-empty URL, and the placeholder shows only while
        // Picasso is loading it.
        if (!modPictureUrl.isNullOrEmpty()) {
            val imageViewModPicture = view.findViewById<ImageView>(R.id.imageViewModPicture)
            Picasso.get().load(modPictureUrl).placeholder(R.drawable.mod_picture_placeholder).into(imageViewModPicture)
        }

        // Описание мода
        val modDescription = mod.description
        // Matches a whole img tag, including an optional onload attribute, so images are removed
        // from the text and appear only in the slider below.
        val removeImagePattern = """<img(.+?)src="(.+?)"([^>]*?)(onload="(.+?)")?([^">]*?)>"""
        val patternRemoveImage = Pattern.compile(removeImagePattern)
        var html = modDescription
        val matcherRemoveImage: Matcher = patternRemoveImage.matcher(html)
        while (matcherRemoveImage.find()) {
            html = matcherRemoveImage.replaceAll("")
        }
        val description: Spanned
        // From API 24 the flags add a line break after lists, list items, paragraphs, headings,
        // divs and blockquotes in compact mode; older versions use the single-argument parse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            description = Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_COMPACT or
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING or
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
            )
        } else {
            description = Html.fromHtml(html)
        }
        val textViewDescription = view.findViewById<TextView>(R.id.textViewDescription)
        textViewDescription.text = description

        // Изображения слайдера
        val imageLinksHashSet = LinkedHashSet<String>()
        // Scans the original description, not the stripped html, for any src attribute in single
        // or double quotes; for src = 'a.png', group 1 is a.png. The LinkedHashSet drops repeated
        // links and keeps first-seen order.
        val pattern = Pattern.compile("""src\s*=\s*['"]([^'"]+)['"]""")
        val matcher = pattern.matcher(modDescription)
        while (matcher.find()) {
            // Ссылка — первая группа, между кавычками
            val imageLink = matcher.group(1)
            imageLinksHashSet.add(imageLink)
        }

        val recyclerViewSlider = view.findViewById<RecyclerView>(R.id.recyclerViewSlider)
        // The user cannot swipe this horizontal list, so the position changes only through
        // scrollToPosition in the two arrow handlers.
        recyclerViewSlider.layoutManager =
            object : LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false) {
                // Листание только кнопками слайдера
                override fun canScrollHorizontally(): Boolean = false
            }
        val sliderAdapter = SliderAdapter()
        sliderAdapter.items.addAll(imageLinksHashSet)
        recyclerViewSlider.adapter = sliderAdapter
        // Index shared by both arrow handlers; it starts at 0 to match the first scroll.
        var sliderPosition = 0
        recyclerViewSlider.scrollToPosition(0)
        val imageViewSliderNext = view.findViewById<ImageView>(R.id.sliderNext)
        imageViewSliderNext.setOnClickListener { _ ->
            if (sliderPosition == sliderAdapter.itemCount - 1) {
                sliderPosition = 0
            } else {
                sliderPosition = sliderPosition + 1
            }
            recyclerViewSlider.scrollToPosition(sliderPosition)
        }
        val imageViewSliderPrevious = view.findViewById<ImageView>(R.id.sliderPrevious)
        imageViewSliderPrevious.setOnClickListener { _ ->
            if (sliderPosition == 0) {
                sliderPosition = sliderAdapter.itemCount - 1
            } else {
                sliderPosition = sliderPosition - 1
            }
            recyclerViewSlider.scrollToPosition(sliderPosition)
        }

        // Назад
        val imageViewArrowBack = view.findViewById<ImageView>(R.id.imageViewArrowBack)
        imageViewArrowBack.setOnClickListener { _ ->
            findNavController().navigate(R.id.action_detailsFragment_to_catalogFragment)
        }

        // Скачать мод
        textViewDownload = view.findViewById(R.id.textViewDownload)
        textViewDownload.setOnClickListener { _ ->
            if (!DownloadState.isDownloading && DownloadState.downloadInfo != null) {
                // Подготовить информацию
                DownloadState.isDownloading = true
                val downloadInfo = DownloadState.downloadInfo!!
                val downloadUrl = downloadInfo.url
                // The path ends with a separator, so appending the file name gives the full path
                // stored in DownloadState.downloadPath; a null result from getExternalFilesDir
                // throws here.
                val downloadDirectory = "${requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path}${File.separator}"
                val downloadFileName = downloadInfo.fileName
                val downloadName = "$downloadDirectory${downloadFileName}"
                DownloadState.downloadPath = downloadName

                // Анимировать ожидание скачивания мода
                progressBarLoading.progress = 0
                showLoadingBar()
                // Only the tap path starts the looping fake progress; the observer path below
                // shows the bar without it.
                startDownloadAnimation()

                // Начать скачивание мода
                val directory = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path
                // The downloader saves the file as the file name in that directory, which is the
                // path built above, and progress is reported only while it runs.
                PRDownloader.download(downloadUrl, directory, downloadFileName)
                    .build()
                    .setOnStartOrResumeListener { }
                    .setOnPauseListener { }
                    .setOnProgressListener { progress ->
                        if (progress.totalBytes > 0) {
                            // Percent of bytes received, computed in Long before narrowing: 512 of
                            // 2048 bytes gives 25. The check skips a zero or unknown total, which
                            // avoids division by zero.
                            updateProgress((progress.currentBytes * 100 / progress.totalBytes).toInt())
                        }
                    }
                    .start(object : OnDownloadListener {
                        override fun onDownloadComplete() {
                            DownloadState.isDownloading = false
                            DownloadState.isDownloaded = true
                            // The busy flag is cleared first, which ends the looping animation;
                            // this call then fills the bar before the download text reappears.
                            finishDownloadAnimation()
                        }

                        override fun onError(error: Error?) {
                            DownloadState.isDownloading = false
                            // On error the bar is hidden at once and isDownloaded keeps its
                            // earlier value.
                            hideLoadingBar()
                        }
                    })
            }
        }

        // The entry is captured once, so the observer resets the same saved-state key that it
        // reads.
        val navBackStackEntry = findNavController().currentBackStackEntry
        // Same start sequence as the tap handler, but it runs when shouldDownload holds true, a
        // value another screen can set on this entry's savedStateHandle.
        val observer = Observer<Boolean> { shouldDownload ->
            if (shouldDownload && !DownloadState.isDownloading && DownloadState.downloadInfo != null) {
                // Подготовить информацию
                DownloadState.isDownloading = true
                val downloadInfo = DownloadState.downloadInfo!!
                val downloadUrl = downloadInfo.url
                val downloadDirectory = "${requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path}${File.separator}"
                val downloadFileName = downloadInfo.fileName
                val downloadName = "$downloadDirectory${downloadFileName}"
                DownloadState.downloadPath = downloadName

                // Показать индикатор загрузки
                progressBarLoading.progress = 0
                showLoadingBar()

                // Начать скачивание мода
                val directory = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path
                PRDownloader.download(downloadUrl, directory, downloadFileName)
                    .build()
                    .setOnStartOrResumeListener { }
                    .setOnPauseListener { }
                    .setOnProgressListener { progress ->
                        if (progress.totalBytes > 0) {
                            updateProgress((progress.currentBytes * 100 / progress.totalBytes).toInt())
                        }
                    }
                    .start(object : OnDownloadListener {
                        override fun onDownloadComplete() {
                            DownloadState.isDownloading = false
                            DownloadState.isDownloaded = true
                            // This path also ends in finishDownloadAnimation, which climbs from
                            // whatever real progress the bar has reached.
                            finishDownloadAnimation()
                        }

                        override fun onError(error: Error?) {
                            DownloadState.isDownloading = false
                            hideLoadingBar()
                        }
                    })
                // This clears the downloaded flag for the new download, and completion sets it
                // again. The request is cleared too, so a recreated view does not repeat it.
                DownloadState.isDownloaded = false
                navBackStackEntry?.savedStateHandle?.set("shouldDownload", false)
            }
        }
        // Observed with the view lifecycle, so observation stops when the view is destroyed;
        // LiveData delivers the current value on start, so a true value already stored starts a
        // download when the view appears.
        navBackStackEntry?.savedStateHandle?.getLiveData<Boolean>("shouldDownload")
            ?.observe(viewLifecycleOwner, observer)
    }

    /**
     * Swaps the text for the bar; INVISIBLE keeps the text's layout space, so the screen does not
     * shift.
     */
    fun showLoadingBar() {
        progressBarLoading.visibility = View.VISIBLE
        textViewDownload.visibility = View.INVISIBLE
    }

    private fun hideLoadingBar() {
        progressBarLoading.visibility = View.INVISIBLE
        textViewDownload.visibility = View.VISIBLE
    }

    /**
     * Real byte progress and both animations all write here, so the bar shows whichever value was
     * written last.
     */
    private fun updateProgress(progress: Int) {
        progressBarLoading.progress = progress
    }

    // Инструменты анимации

    private companion object {
        /**
         * Bounds for a random total sweep time in milliseconds and a random step count, drawn
         * again on each animation call.
         */
        val ANIMATION_DURATION_RANGE = 800L..6000L
        val ANIMATION_STEPS_RANGE = 20..50
    }

    private fun startDownloadAnimation() {
        val animationDuration = ANIMATION_DURATION_RANGE.random()
        val animationSteps = ANIMATION_STEPS_RANGE.random()
        // Example: 3000 ms over 30 steps gives a 100 ms delay and, by integer division, a step of
        // 3, so the bar goes 3, 6 … 99; the next value, 102, is at least 100 and resets to 0.
        val animationStepDelay = animationDuration / animationSteps
        val animationStepValue = 100 / animationSteps
        // Loops until DownloadState.isDownloading turns false or animationJob is cancelled; each
        // step reads the current progress, so real progress updates move the point it continues
        // from.
        CoroutineScope(Dispatchers.Main + animationJob).launch(Dispatchers.IO) {
            while (DownloadState.isDownloading) {
                delay(animationStepDelay)
                var value = progressBarLoading.progress + animationStepValue
                if (value >= 100) {
                    value = 0
                }
                withContext(Dispatchers.Main) {
                    updateProgress(value)
                }
            }
        }
    }

    private fun finishDownloadAnimation() {
        val animationDuration = ANIMATION_DURATION_RANGE.random()
        val animationSteps = ANIMATION_STEPS_RANGE.random()
        val animationStepDelay = animationDuration / animationSteps
        val animationStepValue = 100 / animationSteps
        CoroutineScope(Dispatchers.Main + animationJob).launch(Dispatchers.IO) {
            // Climbs from the current value until it reaches at least 100; with 20 steps the step
            // is 5, so starting from 40 it takes 12 steps.
            while (progressBarLoading.progress < 100) {
                delay(animationStepDelay)
                val value = progressBarLoading.progress + animationStepValue
                withContext(Dispatchers.Main) {
                    updateProgress(value)
                }
            }
            // The bar is hidden and the download text shown again only after the fill loop ends.
            withContext(Dispatchers.Main) {
                hideLoadingBar()
            }
        }
    }
}
