/*
 * Draws a sound-meter overlay over a camera preview: current, average, minimum and maximum dB,
 * recording duration, date and time, location and a scrolling amplitude graph, which can be
 * captured into a bitmap. inflateLayout must run first, because it binds every view field.
 * configure then sets which parts show. resume starts a 200 ms refresh loop that reads
 * RecorderService's shared state; pause, stop and release end it. updateOrientation turns the
 * corner groups and the graph using translations and pivots from layoutViewForRotation, and
 * callers often defer it to a pre-draw listener so that measured sizes are available.
 */
package cn.fenvaro.tools.soundmeter.camera.view

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService
import cn.fenvaro.tools.soundmeter.views.CameraVolumeSpectrumView
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import app.storage.DeviceUtils
import app.storage.FormatHelper

/**
 * Holds no views until inflateLayout runs; every lateinit view field is bound there, so calling
 * configure, resume or any update method before it throws UninitializedPropertyAccessException.
 */
class WaterMarkView @JvmOverloads constructor(
    private val context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Layout variant chosen in inflateLayout, where 2, 3 and 4 pick their own layouts and any
     * other value picks layout one; updateOrientation anchors the graph at a bottom corner for 1
     * and 2 and at a top corner otherwise.
     */
    private var layoutType = 1
    /**
     * Inset passed to layoutViewForRotation for the corner groups; the graph is laid out with a
     * margin of 0 instead.
     */
    private var contentMargin =
        context.resources.getDimension(R.dimen.watermark_margin)
    /**
     * Last value passed to setLocation; updateLocationIcon tests it for emptiness to choose
     * between showing the location button and the location text.
     */
    private var location: String? = ""
    private var showCurrentDb = true
    private var showAvgMinMax = true
    private var showDuration = true
    private var showDate = true
    /**
     * Selects the date layout in formatDate: 0 puts the year first, 1 the month first, and any
     * other value the day first.
     */
    private var dateFormatStyle = 0
    private var showTime = true
    /**
     * Selects the clock in formatTime: 0 gives 24-hour time, any other value 12-hour time.
     */
    private var timeFormatStyle = 0
    private var showLocation = true
    private var showGraph = true
    /**
     * Last angle accepted by updateOrientation. It starts at 0, so the first call with a different
     * angle always relayouts, and resetValues and updateValues re-apply it only when it is
     * non-zero.
     */
    private var currentOrientation = 0
    /**
     * Called directly by the click handlers set in inflateLayout, so it must be set through
     * setWaterMarkViewClickListener before either location view is tapped.
     */
    private lateinit var waterMarkViewClickListener: WaterMarkViewClickListener
    /**
     * Holds the latest capture; captureBitmap overwrites it after each step of drawing, rotating
     * and flipping.
     */
    private var lastBitmap: Bitmap? = null
    /**
     * Inflated layout root; updateOrientation looks up the corner groups in it by id on each call.
     */
    private lateinit var mRootView: View
    private lateinit var tvCurrentDb: TextView
    private lateinit var tvDb: TextView
    private lateinit var tvDuration: TextView
    private lateinit var llWarning: LinearLayout
    private lateinit var tvAvgDb: TextView
    private lateinit var tvAvgDbDes: TextView
    private lateinit var tvMinDb: TextView
    private lateinit var tvMinDbDes: TextView
    private lateinit var tvMaxDb: TextView
    private lateinit var tvMaxDbDes: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvSoundMeter: TextView
    private lateinit var tvLocation: TextView
    private lateinit var ivLocation: ImageView
    private lateinit var ivLocationShow: ImageView
    private lateinit var mCameraVolumeSpectrumView: CameraVolumeSpectrumView
    /**
     * Set by pause and cleared by resume; while it is true, refreshRunnable skips refreshDisplay
     * and therefore does not repost itself.
     */
    private var paused = false
    /**
     * Bound to the main looper because refreshDisplay touches views; pause clears every pending
     * message on it.
     */
    private val handler = Handler(context.mainLooper)
    /**
     * One tick of the refresh loop. refreshDisplay posts this same runnable again, so the loop
     * keeps going until the paused flag is set or the pending post is removed.
     */
    private val refreshRunnable = Runnable {
        if (!paused) {
            refreshDisplay()
        }
    }

    /**
     * Reads the readings from RecorderService's shared state instead of taking arguments, writes
     * only to fields that are visible, and then schedules itself again.
     */
    private fun refreshDisplay() {
        // Date and time are taken from the wall clock on every tick. configure makes tvTime
        // INVISIBLE when neither date nor time is wanted, and then this block is skipped.
        if (tvTime.visibility == VISIBLE) {
            if (showDate) {
                tvTime.text = if (showTime) {
                    formatDate(dateFormatStyle) + "  " + formatTime(timeFormatStyle)
                } else {
                    formatDate(dateFormatStyle)
                }
            } else if (showTime) {
                tvTime.text = formatTime(timeFormatStyle)
            }
        }
        // Any non-zero RecorderService state shows live numbers; state 0 falls through to the
        // placeholder branch.
        if (RecorderService.state != 0) {
            if (tvDuration.visibility == VISIBLE) {
                // Duration is divided by 1000 before formatting, which truncates it to whole
                // seconds, e.g. 65400 becomes 65.
                tvDuration.text = FormatHelper.formatTime((RecorderService.duration / 1000).toInt())
            }
            if (tvCurrentDb.visibility == VISIBLE) {
                // toInt truncates toward zero, so a reading of 72.9 dB shows as 72.
                tvCurrentDb.text = String.format("%d", RecorderService.currentDb.toInt())
            }

            if (tvAvgDb.visibility == VISIBLE) {
                tvAvgDb.text = String.format("%d", RecorderService.avgValue.toInt())
            }

            if (tvMinDb.visibility == VISIBLE) {
                tvMinDb.text = String.format("%d", RecorderService.minValue.toInt())
            }

            if (tvMaxDb.visibility == VISIBLE) {
                tvMaxDb.text = String.format("%d", RecorderService.maxValue.toInt())
            }
            try {
                // The graph advances only when the state is exactly 1; other non-zero states still
                // update the numbers but leave the graph unchanged. The amplitude is dB divided by
                // 120, so 60 dB pushes 0.5.
                if (mCameraVolumeSpectrumView.visibility == VISIBLE && RecorderService.state == 1) {
                    mCameraVolumeSpectrumView.pushAmplitude(RecorderService.currentDb / 120)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        } else {
            if (tvCurrentDb.visibility == VISIBLE) {
                tvCurrentDb.text = "--"
            }
            if (tvAvgDb.visibility == VISIBLE) {
                tvAvgDb.text = "--"
            }
            if (tvMinDb.visibility == VISIBLE) {
                tvMinDb.text = "--"
            }
            if (tvMaxDb.visibility == VISIBLE) {
                tvMaxDb.text = "--"
            }
            if (tvDuration.visibility == VISIBLE) {
                tvDuration.text = FormatHelper.formatTime(0)
            }
            // Reset on every tick while the state is 0, which keeps the graph empty between
            // recordings.
            mCameraVolumeSpectrumView.resetSpectrum()
        }
        // Preferences are read on every 200 ms tick, so a change to the warning switch or the
        // threshold shows within one tick.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val isEnableWarning = sharedPreferences.getBoolean("isEnableWarning", true)
        if (isEnableWarning) {
            // The warning shows only when the reading is strictly above the threshold, which
            // defaults to 90; a reading of exactly 90 keeps it hidden.
            val threshold = sharedPreferences.getFloat("vibrate", 90f)
            if (RecorderService.currentDb > threshold) {
                if (llWarning.visibility == View.GONE) {
                    llWarning.visibility = View.VISIBLE
                }
            } else {
                if (llWarning.visibility == View.VISIBLE) {
                    llWarning.visibility = View.GONE
                }
            }
        } else {
            if (llWarning.visibility == View.VISIBLE) {
                llWarning.visibility = View.GONE
            }
        }
        // The post is made after all updates, so the period between ticks is 200 ms plus the time
        // this method takes.
        handler.postDelayed(refreshRunnable, 200)
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the default locale and time zone; format 0
     * gives a 24-hour form such as 14:05:09.
     */
    private fun formatTime(format: Int): String {
        val sdf: SimpleDateFormat = when (format) {
            0 -> {
                SimpleDateFormat("HH:mm:ss")
            }
            else -> {
                // A 12-hour clock with the AM/PM marker of the default locale appended.
                SimpleDateFormat("hh:mm:ss a")
            }
        }
        return sdf.format(Date(System.currentTimeMillis()))
    }

    /**
     * Builds a new formatter on each call; all three patterns use two-digit fields separated by
     * slashes and differ only in field order.
     */
    private fun formatDate(format: Int): String {
        val sdf: SimpleDateFormat = when (format) {
            0 -> {
                SimpleDateFormat("yy/MM/dd")
            }
            1 -> {
                SimpleDateFormat("MM/dd/yy")
            }
            else -> {
                SimpleDateFormat("dd/MM/yy")
            }
        }
        return sdf.format(Date(System.currentTimeMillis()))
    }

    /**
     * Tight pixel height of the glyphs drawn with tvLocation's paint, used in setLocation as the
     * side of the square location marker.
     */
    private fun measureHeight(str: String): Float {
        val textBounds = Rect()
        tvLocation.paint.getTextBounds(str, 0, str.length, textBounds)
        return textBounds.height().toFloat()
    }

    /**
     * Advance width of the string in tvLocation's paint, used in setLocation as the marker's end
     * margin.
     */
    private fun measureWidth(str: String): Float {
        val textBounds = Rect()
        tvLocation.paint.getTextBounds(str, 0, str.length, textBounds)
        return tvLocation.paint.measureText(str)
    }

    /**
     * Returns a new, filtered bitmap rotated about the origin; createBitmap fits the result to the
     * rotated bounds, so 90 or 270 swaps width and height.
     */
    private fun rotateBitmap(origin: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        return Bitmap.createBitmap(origin, 0, 0, origin.width, origin.height, matrix, true)
    }

    // Anchor codes: 321 top-left, 322 top-right, 323 bottom-left, 324 bottom-right, 325 bottom-center.
    private fun layoutViewForRotation(
        v: View, vWidth: Int, vHeight: Int,
        anchor: Int, orientation: Int,
        viewOrientation: Int, contentMargin: Float
    ) {
        // Moves the view only by translation, pivot and rotation, leaving its layout box alone.
        // Each offset is therefore measured from where the layout placed the view, while width and
        // height here are the whole overlay's.
        when (orientation) {
            // Upright: offsets are cleared. The pivot keeps whatever an earlier angle set, which
            // has no effect because the rotation applied below is 0.
            0 -> {
                v.translationX = 0f
                v.translationY = 0f
            }
            // Turning by -90 degrees about the top-left corner leaves the view occupying a box
            // vHeight wide and vWidth tall above its original top edge; each anchor then shifts
            // that box to its corner.
            90 -> {
                v.pivotX = 0f
                v.pivotY = 0f
                when (anchor) {
                    321 -> {
                        v.translationX = 0f
                        v.translationY = height - 2 * contentMargin
                    }
                    322 -> {
                        v.translationX = -((width - 2 * contentMargin) - vWidth)
                        v.translationY = vWidth.toFloat()
                    }
                    323 -> {
                        v.translationX =
                            (width - 2 * contentMargin) - vHeight
                        v.translationY = vHeight.toFloat()
                    }
                    324 -> {
                        v.translationX = (vWidth - vHeight).toFloat()
                        v.translationY = -(height - vWidth - vHeight - 2 * contentMargin)
                    }
                    325 -> {
                        v.translationX =
                            (width / 2 - contentMargin) + (vWidth / 2 - vHeight)
                        v.translationY = -(height / 2 - vHeight - contentMargin - vWidth / 2)
                    }
                }
            }
            // Turning 180 degrees about the bottom-right corner throws the box one full width
            // right and one full height down, which is why the offsets below subtract vWidth*2 or
            // vHeight*2; anchor 325 turns about its centre and stays in place.
            180 -> {
                when (anchor) {
                    321 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        // The turn already moved the box vWidth to the right, so the net move is
                        // width - 2*margin - vWidth; e.g. width 1000, margin 20 and vWidth 300
                        // give 360 here and 660 in total.
                        v.translationX = (width - 2 * contentMargin) - vWidth * 2
                        v.translationY = height - vHeight * 2 - 2 * contentMargin
                    }
                    322 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        v.translationX = -(width - 2 * contentMargin)
                        v.translationY = height - vHeight * 2 - 2 * contentMargin
                    }
                    323 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        v.translationX = (width - 2 * contentMargin) - vWidth * 2
                        v.translationY = -(height - 2 * contentMargin)
                    }
                    324 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        v.translationX = -(width - 2 * contentMargin)
                        v.translationY = -(height - 2 * contentMargin)
                    }
                    325 -> {
                        v.pivotX = (vWidth / 2).toFloat()
                        v.pivotY = (vHeight / 2).toFloat()
                        v.translationX = 0f
                        v.translationY = -(height - vHeight - 2 * contentMargin)
                    }
                }
            }
            // Turning +90 degrees about the bottom-right corner puts the box at x from vWidth to
            // vWidth+vHeight and y from vHeight-vWidth to vHeight in its own coordinates; the
            // offsets below cancel that shift.
            270 -> {
                when (anchor) {
                    321 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        v.translationX = (width - 2 * contentMargin) - vWidth - vHeight
                        // Both branches give vWidth minus vHeight: sizes 300 and 100 give +200,
                        // and 100 and 300 give -200. This brings the turned box's top back to the
                        // layout top.
                        if (vWidth > vHeight) {
                            v.translationY = abs(vWidth - vHeight).toFloat()
                        } else {
                            v.translationY = -abs(vWidth - vHeight).toFloat()
                        }
                    }
                    322 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        v.translationX = -vHeight.toFloat()
                        v.translationY = height - vHeight - 2 * contentMargin
                    }
                    323 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        v.translationX = -vWidth.toFloat()
                        v.translationY = -(height - 2 * contentMargin - vWidth)
                    }
                    324 -> {
                        v.pivotX = vWidth.toFloat()
                        v.pivotY = vHeight.toFloat()
                        v.translationX = -(width - 2 * contentMargin)
                        v.translationY = 0f
                    }
                    // Bottom-centre turns about its top-left here, as at 90 degrees, so its
                    // offsets mirror the 90-degree 325 case.
                    325 -> {
                        v.pivotX = 0f
                        v.pivotY = 0f
                        v.translationX =
                            -((width / 2 - contentMargin) - vWidth / 2 - vHeight)
                        v.translationY =
                            -(vWidth / 2 + height / 2 - vHeight - contentMargin)
                    }
                }
            }
        }
        // Applied after the pivot and translation are set. The value is the view angle, not the
        // device angle, so devices at 90 and 270 get -90 and +90.
        v.rotation = viewOrientation.toFloat()
    }

    /**
     * Clears the flag before refreshDisplay so the first tick runs and reposts. The graph is shown
     * again only if configure allowed it, and the overlay itself is made visible if it was GONE.
     */
    fun resume() {
        paused = false
        if (showGraph) {
            if (mCameraVolumeSpectrumView.visibility == GONE) {
                mCameraVolumeSpectrumView.visibility = VISIBLE
            }
        }
        refreshDisplay()
        clearAnimation()
        if (visibility == GONE) {
            visibility = VISIBLE
        }
    }

    /**
     * Stores every display flag for refreshDisplay and updateValues, then applies them. Hidden
     * readings become INVISIBLE and keep their space, while the graph and the location use GONE.
     * When the layout is switched and no location will be laid out, the relayout waits for the
     * pre-draw of one shown element.
     */
    fun configure(
        isShowCurrentDb: Boolean, isShowAvgMinMax: Boolean,
        isShowDuration: Boolean, isShowDate: Boolean,
        dateFormat: Int, isShowTime: Boolean, timeFormat: Int, isShowLocation: Boolean,
        isShowGraph: Boolean, location: String?, isSwitchLayout: Boolean
    ) {
        showCurrentDb = isShowCurrentDb
        showAvgMinMax = isShowAvgMinMax
        showDuration = isShowDuration
        showDate = isShowDate
        dateFormatStyle = dateFormat
        showTime = isShowTime
        timeFormatStyle = timeFormat
        showLocation = isShowLocation
        showGraph = isShowGraph
        // INVISIBLE keeps each group's measured size unchanged, and updateOrientation reads those
        // sizes to compute offsets.
        tvCurrentDb.visibility = if (isShowCurrentDb) VISIBLE else INVISIBLE
        tvDb.visibility = if (isShowCurrentDb) VISIBLE else INVISIBLE
        tvAvgDb.visibility = if (isShowAvgMinMax) VISIBLE else INVISIBLE
        tvAvgDbDes.visibility = if (isShowAvgMinMax) VISIBLE else INVISIBLE
        tvMinDb.visibility = if (isShowAvgMinMax) VISIBLE else INVISIBLE
        tvMinDbDes.visibility = if (isShowAvgMinMax) VISIBLE else INVISIBLE
        tvMaxDb.visibility = if (isShowAvgMinMax) VISIBLE else INVISIBLE
        tvMaxDbDes.visibility = if (isShowAvgMinMax) VISIBLE else INVISIBLE
        tvDuration.visibility = if (isShowDuration) VISIBLE else INVISIBLE
        // The time label is shown when either date or time is wanted; refreshDisplay and
        // updateValues skip it while it is INVISIBLE.
        tvTime.visibility = if (isShowDate || isShowTime) VISIBLE else INVISIBLE
        if (tvTime.visibility == VISIBLE) {
            if (isShowDate) {
                tvTime.text = if (isShowTime) {
                    formatDate(dateFormat) + "  " + formatTime(timeFormat)
                } else {
                    formatDate(dateFormat)
                }
            } else if (isShowTime) {
                tvTime.text = formatTime(timeFormat)
            }
        }
        // resume checks showGraph and brings the graph back only from this GONE state.
        mCameraVolumeSpectrumView.visibility = if (isShowGraph) VISIBLE else GONE
        // setLocation stores the text and, when isSwitchLayout is set and the location is not
        // empty, schedules the relayout itself.
        if (isShowLocation) {
            setLocation(location, isSwitchLayout)
        } else {
            tvLocation.visibility = GONE
            ivLocationShow.visibility = GONE
            ivLocation.visibility = GONE
        }
        // Only in this case is the relayout scheduled here; when a location is shown, setLocation
        // schedules it from tvLocation's pre-draw instead.
        if ((isSwitchLayout
                    && (TextUtils.isEmpty(location) || !isShowLocation))
        ) {
            // The listener goes on the first element that is shown, checked in the order graph,
            // date, duration, average/min/max, current dB and then the app label, so it fires
            // after a layout pass has sized the groups.
            if (isShowGraph) {
                mCameraVolumeSpectrumView.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removing itself first makes the listener run once; returning false
                        // cancels this frame, so the next frame is drawn with the new offsets.
                        mCameraVolumeSpectrumView.viewTreeObserver.removeOnPreDrawListener(this)
                        updateOrientation(currentOrientation, true)
                        return false
                    }
                })
            } else if (isShowDate) {
                tvTime.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        tvTime.viewTreeObserver.removeOnPreDrawListener(this)
                        updateOrientation(currentOrientation, true)
                        return false
                    }
                })
            } else if (isShowDuration) {
                tvDuration.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        tvDuration.viewTreeObserver.removeOnPreDrawListener(this)
                        updateOrientation(currentOrientation, true)
                        return false
                    }
                })
            } else if (isShowAvgMinMax) {
                tvMaxDbDes.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        tvMaxDbDes.viewTreeObserver.removeOnPreDrawListener(this)
                        updateOrientation(currentOrientation, true)
                        return false
                    }
                })
            } else if (isShowCurrentDb) {
                tvDb.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        tvDb.viewTreeObserver.removeOnPreDrawListener(this)
                        updateOrientation(currentOrientation, true)
                        return false
                    }
                })
            } else {
                tvSoundMeter.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        tvSoundMeter.viewTreeObserver.removeOnPreDrawListener(this)
                        updateOrientation(currentOrientation, true)
                        return false
                    }
                })
            }
        }
    }

    /**
     * Swaps the location button to a loading drawable, hides the text and its marker, and disables
     * the button; updateLocationIcon enables it again.
     */
    fun showLocationLoading() {
        ivLocation.setImageResource(R.drawable.anim_loading)
        if (tvLocation.visibility == VISIBLE) {
            tvLocation.visibility = GONE
        }
        if (ivLocationShow.visibility == VISIBLE) {
            ivLocationShow.visibility = GONE
        }
        ivLocation.visibility = VISIBLE
        if (ivLocation.isEnabled) {
            ivLocation.isEnabled = false
        }
    }

    /**
     * Stops the refresh loop and shows placeholders in the visible fields; the new text can change
     * group sizes, so a turned overlay re-applies its orientation on tvMaxDb's next pre-draw.
     */
    fun resetValues() {
        pause()
        if (tvCurrentDb.visibility == VISIBLE) {
            tvCurrentDb.text = "--"
        }
        if (tvAvgDb.visibility == VISIBLE) {
            tvAvgDb.text = "--"
        }
        if (tvMinDb.visibility == VISIBLE) {
            tvMinDb.text = "--"
        }
        if (tvMaxDb.visibility == VISIBLE) {
            tvMaxDb.text = "--"
        }
        if (tvDuration.visibility == VISIBLE) {
            tvDuration.text = FormatHelper.formatTime(0)
        }
        // updateOrientation returns at once for angle 0 when isSwitchLayout is set, so the
        // listener is added only when it would do work.
        if (currentOrientation != 0) {
            tvMaxDb.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    tvMaxDb.viewTreeObserver.removeOnPreDrawListener(this)
                    updateOrientation(currentOrientation, true)
                    return false
                }
            })
        }
    }

    /**
     * Ends the loading state by enabling the button and restoring its icon. With no stored
     * location the button stays visible; otherwise the text and its marker replace it.
     */
    fun updateLocationIcon() {
        if (!ivLocation.isEnabled) {
            ivLocation.isEnabled = true
        }
        if (showLocation) {
            if (TextUtils.isEmpty(location)) {
                ivLocation.visibility = VISIBLE
            } else {
                ivLocation.visibility = GONE
                if (tvLocation.visibility == GONE) {
                    tvLocation.visibility = VISIBLE
                }
                if (ivLocationShow.visibility == GONE) {
                    ivLocationShow.visibility = VISIBLE
                }
            }
        }
        ivLocation.setImageResource(R.drawable.ic_camera_location)
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending post on this handler, and
     * refreshRunnable is the only thing posted to it here.
     */
    fun pause() {
        paused = true
        handler.removeCallbacksAndMessages(null)
        mCameraVolumeSpectrumView.resetSpectrum()
    }

    /**
     * Stores the text and, when location display is on, swaps the button for the text plus a
     * square marker sized to one line of text. A null or empty location changes nothing on screen.
     * Multi-line strings are measured at once from their first line; single-line strings are
     * measured on the next pre-draw, after the TextView has wrapped them.
     */
    fun setLocation(location: String?, isSwitchLayout: Boolean) {
        this.location = location
        if (!TextUtils.isEmpty(location)) {
            if (showLocation) {
                if (tvLocation.visibility == GONE) {
                    tvLocation.visibility = VISIBLE
                }
                if (ivLocationShow.visibility == GONE) {
                    ivLocationShow.visibility = VISIBLE
                }
                if (ivLocation.visibility == VISIBLE) {
                    ivLocation.visibility = GONE
                }
            }
            // The !! cannot fail, because TextUtils.isEmpty returns true for null, so reaching
            // here means the value is non-null.
            if (location!!.contains("\n")) {
                tvLocation.setText(location)
                val split = location.split("\n")
                val firstText = split[0]
                val widthHeight = measureHeight(firstText).toInt()
                val locationParams = ivLocationShow.layoutParams as ConstraintLayout.LayoutParams
                locationParams.width = widthHeight
                locationParams.height = widthHeight
                // Raw pixels, not scaled by screen density.
                locationParams.topMargin = 10
                locationParams.marginEnd = measureWidth(firstText).toInt()
                ivLocationShow.layoutParams = locationParams
                if (isSwitchLayout) {
                    tvLocation.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            tvLocation.viewTreeObserver.removeOnPreDrawListener(this)
                            updateOrientation(currentOrientation, true)
                            return false
                        }
                    })
                }
            } else {
                // U+3000 is the full-width ideographic space. It is prefixed to the first line,
                // and its width is subtracted again below when the text wraps.
                tvLocation.text = "\u3000$location"
                tvLocation.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Read in pre-draw because lineCount and layout are available only after
                        // tvLocation has been laid out at its final width.
                        val lineCount = tvLocation.lineCount
                        val locationParams = ivLocationShow.layoutParams as ConstraintLayout.LayoutParams
                        // Measured on the bare location string, without the prefix.
                        val widthHeight = measureHeight(location).toInt()
                        locationParams.width = widthHeight
                        locationParams.height = widthHeight
                        locationParams.topMargin = 10
                        // For wrapped text, the margin is the first visual line's width minus the
                        // prefix; e.g. a 400 px first line with a 40 px prefix gives 360. A single
                        // line uses the bare string's width directly.
                        if (lineCount > 1) {
                            val layout = tvLocation.layout
                            val text: String = tvLocation.text.toString()
                            val firstText = text.substring(0, layout.getLineEnd(0))
                            locationParams.marginEnd =
                                measureWidth(firstText).toInt() - measureWidth("\u3000").toInt()
                        } else {
                            locationParams.marginEnd = measureWidth(location).toInt()
                        }
                        ivLocationShow.layoutParams = locationParams
                        // Removed after use, so the measuring runs once per setLocation call;
                        // returning false cancels this frame, and the marker's new parameters
                        // apply in the next one.
                        tvLocation.viewTreeObserver.removeOnPreDrawListener(this)
                        if (isSwitchLayout) {
                            updateOrientation(currentOrientation, true)
                        }
                        return false
                    }
                })
            }
        }
    }

    /**
     * Turns the graph and every corner group to match the device angle. With isSwitchLayout false
     * it acts only when the angle changes; with true it re-applies the angle after content changed
     * and skips 0. It reads the current sizes, so it must run after a layout pass.
     */
    fun updateOrientation(orientation: Int, isSwitchLayout: Boolean) {
        // -1 is the activity's "no reading yet": nothing turns until a real angle arrives.
        if (orientation < 0) return
        if (isSwitchLayout) {
            if (orientation == 0) {
                return
            }
        } else {
            if (orientation == currentOrientation) {
                return
            }
        }
        if (orientation != currentOrientation) {
            currentOrientation = orientation
        }
        // Device angles 90 and 270 become view rotations of -90 and +90; 0 and 180 are used as
        // they are.
        val viewOrientation = if(orientation == 90 || orientation == 270) {
                orientation - 180
            } else {
                orientation
            }
        // At 90 or 270 the graph is resized to the overlay's height by half its width, and the two
        // sizes are swapped; e.g. a 1080x1920 overlay gives a 1920x540 graph and a 1920-wide
        // frame.
        var rootWidth = width
        var rootHeight = height
        val params: ViewGroup.LayoutParams
        when (orientation) {
            90, 270 -> {
                params = mCameraVolumeSpectrumView.layoutParams
                params.width = rootHeight
                params.height = rootWidth / 2
                mCameraVolumeSpectrumView.layoutParams = params
                val tempWidth = rootWidth
                rootWidth = rootHeight
                rootHeight = tempWidth
            }
            else -> {
                params = mCameraVolumeSpectrumView.layoutParams
                params.width = rootWidth
                params.height = rootHeight / 2
                mCameraVolumeSpectrumView.layoutParams = params
            }
        }
        // Clears the graph's drawn history before it is moved at its new size.
        mCameraVolumeSpectrumView.resetSpectrum()
        // Layouts 1 and 2 pin the graph to a bottom corner and the others to a top corner;
        // right-to-left locales use the opposite side. The graph is given zero margin and the
        // frame sizes computed above, not its measured size.
        when (layoutType) {
            1, 2 -> if (DeviceUtils.isRtl(context)) {
                layoutViewForRotation(
                    mCameraVolumeSpectrumView,
                    rootWidth,
                    rootHeight / 2,
                    324,
                    orientation, viewOrientation, 0f
                )
            } else {
                layoutViewForRotation(
                    mCameraVolumeSpectrumView,
                    rootWidth,
                    rootHeight / 2,
                    323,
                    orientation, viewOrientation, 0f
                )
            }
            else -> if (DeviceUtils.isRtl(context)) {
                layoutViewForRotation(
                    mCameraVolumeSpectrumView, rootWidth, rootHeight / 2,
                    322,
                    orientation, viewOrientation, 0f
                )
            } else {
                layoutViewForRotation(
                    mCameraVolumeSpectrumView, rootWidth, rootHeight / 2,
                    321,
                    orientation, viewOrientation, 0f
                )
            }
        }
        val clTopLeft: View?
        val clTopRight: View?
        val clBottomLeft: View?
        val llBottomCenter: View?
        val clBottomRight: View?
        if (DeviceUtils.isRtl(context)) {
            clTopLeft = mRootView.findViewById(R.id.water_mark_cl_end_top)
            clTopRight = mRootView.findViewById(R.id.water_mark_cl_start_top)
            clBottomLeft = mRootView.findViewById(R.id.water_mark_cl_end_bottom)
            llBottomCenter = mRootView.findViewById(R.id.water_mark_ll_bottom_center)
            clBottomRight = mRootView.findViewById(R.id.water_mark_cl_start_bottom)
        } else {
            clTopLeft = mRootView.findViewById(R.id.water_mark_cl_start_top)
            clTopRight = mRootView.findViewById(R.id.water_mark_cl_end_top)
            clBottomLeft = mRootView.findViewById(R.id.water_mark_cl_start_bottom)
            llBottomCenter = mRootView.findViewById(R.id.water_mark_ll_bottom_center)
            clBottomRight = mRootView.findViewById(R.id.water_mark_cl_end_bottom)
        }
        // findViewById returns null when the inflated variant lacks a group, and each group is
        // turned only if it is present.
        if (clTopLeft != null) {
            layoutViewForRotation(
                clTopLeft, clTopLeft.width, clTopLeft.height,
                321, orientation, viewOrientation, contentMargin
            )
        }
        if (clTopRight != null) {
            layoutViewForRotation(
                clTopRight, clTopRight.width, clTopRight.height, 322,
                orientation, viewOrientation, contentMargin
            )
        }
        if (clBottomLeft != null) {
            layoutViewForRotation(
                clBottomLeft, clBottomLeft.width, clBottomLeft.height,
                323, orientation, viewOrientation, contentMargin
            )
        }
        if (llBottomCenter != null) {
            layoutViewForRotation(
                llBottomCenter, llBottomCenter.width, llBottomCenter.height,
                325, orientation, viewOrientation, contentMargin
            )
        }
        if (clBottomRight != null) {
            layoutViewForRotation(
                clBottomRight, clBottomRight.width, clBottomRight.height,
                324, orientation, viewOrientation, contentMargin
            )
        }
    }

    /**
     * Shows readings passed in by the caller instead of reading RecorderService, and schedules no
     * further ticks. The warning uses the same preference keys and the same strictly-above rule as
     * refreshDisplay.
     */
    fun updateValues(
        sharedPreferences: SharedPreferences,
        currentDb: Float,
        avgDb: Float,
        minDb: Float,
        maxDb: Float,
        isFirstSet: Boolean
    ) {
        if (tvTime.visibility == VISIBLE) {
            if (showDate) {
                tvTime.text = if (showTime) {
                    formatDate(dateFormatStyle) + "  " + formatTime(timeFormatStyle)
                } else {
                    formatDate(dateFormatStyle)
                }
            } else if (showTime) {
                tvTime.text = formatTime(timeFormatStyle)
            }
        }
        if (tvCurrentDb.visibility == VISIBLE) {
            tvCurrentDb.text = String.format("%d", currentDb.toInt())
        }

        if (tvAvgDb.visibility == VISIBLE) {
            tvAvgDb.text = String.format("%d", avgDb.toInt())
        }

        if (tvMinDb.visibility == VISIBLE) {
            tvMinDb.text = String.format("%d", minDb.toInt())
        }

        if (tvMaxDb.visibility == VISIBLE) {
            tvMaxDb.text = String.format("%d", maxDb.toInt())
        }
        // On the first set, new numbers can resize the groups, so a turned overlay re-applies its
        // orientation after tvMaxDb's next pre-draw.
        if (isFirstSet) {
            if (currentOrientation != 0) {
                tvMaxDb.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        tvMaxDb.viewTreeObserver.removeOnPreDrawListener(this)
                        updateOrientation(currentOrientation, true)
                        return false
                    }
                })
            }
        }

        try {
            if (mCameraVolumeSpectrumView.visibility == VISIBLE) {
                // Unlike refreshDisplay, this pushes whenever the graph is visible, without
                // checking the recorder state.
                mCameraVolumeSpectrumView.pushAmplitude(currentDb / 120)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        val isEnableWarning = sharedPreferences.getBoolean("isEnableWarning", true)
        if (isEnableWarning) {
            val threshold = sharedPreferences.getFloat("vibrate", 90f)
            if (currentDb > threshold) {
                if (llWarning.visibility == View.GONE) {
                    llWarning.visibility = View.VISIBLE
                }
            } else {
                if (llWarning.visibility == View.VISIBLE) {
                    llWarning.visibility = View.GONE
                }
            }
        } else {
            if (llWarning.visibility == View.VISIBLE) {
                llWarning.visibility = View.GONE
            }
        }
    }

    /**
     * Receives the same seconds value that refreshDisplay derives from milliseconds, and writes it
     * even while the field is INVISIBLE.
     */
    fun setDuration(duration: Int) {
        tvDuration.text = FormatHelper.formatTime(duration)
    }

    /**
     * Does the same as pause and then calls clearData on the graph as well.
     */
    fun stop() {
        pause()
        mCameraVolumeSpectrumView.clearData()
    }

    fun setWaterMarkViewClickListener(waterMarkViewClickListener: WaterMarkViewClickListener) {
        this.waterMarkViewClickListener = waterMarkViewClickListener
    }

    /**
     * Draws the whole overlay at its measured size into a new ARGB_8888 bitmap, rotates it by
     * bitmapRotation and, if asked, mirrors it top to bottom. It returns null when allocation or
     * drawing throws, including OutOfMemoryError; the result is also kept in lastBitmap.
     */
    fun captureBitmap(bitmapRotation: Int, flipY: Boolean): Bitmap? {
        try {
            lastBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
            lastBitmap?.let {
                val canvas = Canvas(it)
                // Offsetting by the scroll position puts the visible region at the bitmap's
                // origin.
                canvas.translate(-scrollX.toFloat(), -scrollY.toFloat())
                draw(canvas)
                lastBitmap = rotateBitmap(it, bitmapRotation)
                if (flipY) {
                    val matrix = Matrix()
                    // A y-scale of -1 flips the image vertically; createBitmap moves the result
                    // back to the origin, so width and height are unchanged.
                    matrix.setScale(1f, -1f)
                    val width = lastBitmap!!.width
                    val height = lastBitmap!!.height
                    this.lastBitmap =
                        Bitmap.createBitmap(lastBitmap!!, 0, 0, width, height, matrix, true)
                }
                return lastBitmap
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Clears the graph and ends the refresh loop.
     */
    fun release() {
        mCameraVolumeSpectrumView.resetSpectrum()
        this.pause()
    }


    /**
     * Callbacks for taps on the location text and on the location button, wired up in
     * inflateLayout.
     */
    interface WaterMarkViewClickListener {
        fun onLocationIconClick()
        fun onLocationTextClick()
    }

    /**
     * Picks one of four layout families, each with a normal and a small form, inflates it as a
     * child of this view and binds every lateinit field. Earlier children are not removed here.
     */
    fun inflateLayout(type: Int, isSmall: Boolean) {
        layoutType = type
        val layoutId: Int
        when (layoutType) {
            2 -> {
                layoutId =
                    if (!isSmall) {
                        R.layout.layout_water_mark_two
                    } else {
                        R.layout.layout_water_mark_two_small
                    }
            }
            3 -> {
                layoutId =
                    if (!isSmall) {
                        R.layout.layout_water_mark_three
                    } else {
                        R.layout.layout_water_mark_three_small
                    }
            }
            4 -> {
                layoutId =
                    if (!isSmall) {
                        R.layout.layout_water_mark_four
                    } else {
                        R.layout.layout_water_mark_four_small
                    }
            }
            else -> layoutId =
                if (!isSmall) {
                    R.layout.layout_water_mark_one
                } else {
                    R.layout.layout_water_mark_one_small
                }
        }
        // With attachToRoot true, inflate returns this FrameLayout, so mRootView below is this
        // view itself.
        val view = LayoutInflater.from(context).inflate(layoutId, this, true)
        tvCurrentDb = view.findViewById(R.id.water_mark_tv_current_db)
        tvDb = view.findViewById(R.id.water_mark_tv_db)
        tvDuration = view.findViewById(R.id.water_mark_tv_duration)
        llWarning = view.findViewById(R.id.water_mark_ll_warning)
        tvAvgDb = view.findViewById(R.id.water_mark_tv_avg_db)
        tvAvgDbDes = view.findViewById(R.id.water_mark_tv_avg)
        tvMinDb = view.findViewById(R.id.water_mark_tv_min_db)
        tvMinDbDes = view.findViewById(R.id.water_mark_tv_min)
        tvMaxDb = view.findViewById(R.id.water_mark_tv_max_db)
        tvMaxDbDes = view.findViewById(R.id.water_mark_tv_max)
        tvTime = view.findViewById(R.id.water_mark_tv_time)
        tvSoundMeter = view.findViewById(R.id.water_mark_tv_sound_meter)
        tvLocation = view.findViewById(R.id.water_mark_tv_location)
        ivLocation = view.findViewById(R.id.water_mark_iv_location)
        ivLocationShow = view.findViewById(R.id.water_mark_iv_location_show)
        mCameraVolumeSpectrumView = view.findViewById(R.id.water_mark_camera_volume_spectrum_view)
        // The label shows the app name with a leading '#'.
        tvSoundMeter.text = "#" + view.context.getString(R.string.app_name)
        tvLocation.setOnClickListener {
            waterMarkViewClickListener.onLocationTextClick()
        }
        ivLocation.setOnClickListener {
            waterMarkViewClickListener.onLocationIconClick()
        }
        mRootView = view
    }
}
