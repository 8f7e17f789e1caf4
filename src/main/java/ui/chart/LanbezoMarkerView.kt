/*
 * Shows a chart marker for a highlighted entry, using the entry's x position to look up a value
 * and a timestamp in the statistics bundle. refreshContent writes the value with the measure's
 * sign, formats the date in the Persian calendar for "fa" and otherwise in a Latin pattern, and
 * also draws that date into a bitmap for the image view. getOffset keeps the marker centred above
 * the touched point.
 */
package ui.chart

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import app.device.tehumsensor.SensorMeasure
import app.net.DeviceConnector
import app.ui.DigitUtils
import app.ui.DimensionUtils
import com.brideto.R
import com.brideto.ui.device.tehumsensor.statistics.LanbezoStatistic
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import time.PersianDate
import com.github.mikephil.charting.utils.MPPointF

@SuppressLint("ViewConstructor", "SetTextI18n")
class LanbezoMarkerView(context: Context?, @LayoutRes layoutResource: Int, private val type: SensorMeasure, private val bundle: LanbezoStatistic.Bundle, private val language: String) : MarkerView(context, layoutResource) {

    /**
     * The Latin pattern is tied to Locale.US, so month abbreviations stay English whatever the
     * device locale is.
     */
    private val dateFormat = SimpleDateFormat(PATTERN_LATIN, Locale.US)

    private val valueView = findViewById<AppCompatTextView>(textValueView)
    private val dateTimeView = findViewById<AppCompatTextView>(textDateTimeView)
    private val dateImage = findViewById<AppCompatImageView>(imageDateView)
    /**
     * The font loads lazily on the first drawable and is reused after that; a null context throws
     * here.
     */
    private val font: Typeface? by lazy { ResourcesCompat.getFont(context!!, R.font.vazir_medium) }

    private fun createTextDrawable(context: Context, text: String, textSize: Int = 13): BitmapDrawable {
        // The bitmap copies the date text view's measured size, so the view must already be
        // measured.
        val bitmap = Bitmap.createBitmap(dateTimeView.measuredWidth, dateTimeView.measuredHeight, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#141721")
            typeface = font
            textAlign = Paint.Align.CENTER
            this.textSize = DimensionUtils.dpToPx(textSize).toFloat()
        }
        val bounds = android.graphics.Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val canvas = Canvas(bitmap)
        val x = canvas.width / 2f
        // The baseline is moved so the glyphs sit centred vertically: with height 40, ascent -30
        // and descent 8, y = 20 + 11 = 31.
        val y = canvas.height / 2 - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, x, y, paint)

        return BitmapDrawable(context.resources,bitmap)
    }

    override fun refreshContent(e: Entry, highlight: Highlight) {
        // e.x is truncated to an Int and used as the index into both bundle lists, so entry x
        // values must be positions in them.
        val v = when (type) {
            SensorMeasure.TEMPERATURE -> bundle.values[e.x.toInt()]
            else -> bundle.values[e.x.toInt()]
        }
        valueView.text = "${DigitUtils.formatDecimal(v, 1)} ${type.sign}"
        // Timestamps are in seconds and are multiplied by 1000 to give the milliseconds that both
        // formatters take.
        val datetime = if (language == "fa") DeviceConnector.normalizeText(DigitUtils.convertDigits(PersianDate.format(bundle.timestamps[e.x.toInt()].toLong() * 1000, PATTERN_PERSIAN))) else dateFormat.format(Date(bundle.timestamps[e.x.toInt()].toLong() * 1000))
        dateTimeView.text = datetime
        // The base MarkerView measures and lays out the view, which gives dateTimeView the size
        // the bitmap uses next.
        super.refreshContent(e,highlight)
        dateImage.setImageDrawable(createTextDrawable(context, datetime, 13))
        super.refreshContent(e,highlight)
    }

    /**
     * Shifting by half the width and the full height centres the marker above the point; a 200x80
     * marker gets (-100, -80).
     */
    override fun getOffset(): MPPointF = MPPointF(-(width / 2).toFloat(), -height.toFloat())

    private companion object {
        private const val PATTERN_PERSIAN = "j F H:i"
        private const val PATTERN_LATIN = "dd MMM HH:mm"
        @IdRes
        private val textValueView = R.id.txtValue
        @IdRes
        private val textDateTimeView = R.id.txtDateTime
        @IdRes
        private val imageDateView = R.id.imgDate
    }
}
