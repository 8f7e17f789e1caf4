/*
 * Shows a line chart of one sensor measure (temperature, humidity or light) for a device, loading
 * the series from the device each time the measure, the orientation or a reload is requested.
 * onViewCreated wires the back, toolbar and reload handlers, then setupChartLayout sizes the
 * landscape chart, sets the title and starts the first fetchStatistics. fetchStatistics sends the
 * query over HTTP after a UDP exchange, or over MQTT, and hands the JSON to assignTimestamps and
 * then renderChart. chartType, portrait and loading are shared between the toolbar handlers, the
 * picker dialog and the fetch and render steps. TimestampAxisFormatter turns each x value, a point
 * index, back into that point's time label.
 */
package ui.chart

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import app.connection.AppPrefs
import app.connection2.Protocol
import app.device.tehumsensor.SensorMeasure
import app.mqtt.MqttManager
import app.net.RequestBuilder
import app.net.sendMqtt
import app.net.sendUdp
import app.net.toPersianDigits
import app.ui.currentMillis
import app.ui.dpToPx
import app.ui.extractHost
import app.ui.getColorOrNull
import app.ui.getDeviceInfo
import app.ui.getFragmentString
import app.ui.getViewLifecycleScope
import app.ui.onClick
import app.ui.onLayout
import app.ui.orDefault
import app.ui.popBackStackByTag
import app.ui.safeViewLifecycleOwner
import app.ui.showToast
import app.ui.toIntOrZero
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.ui.device.tehumsensor.statistics.LanbezoStatistic
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import ir.midenor.needtool.views.A3Toolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import time.PersianDate

/**
 * Holds the selected measure and orientation as plain fields, so a new fetch is needed whenever
 * either changes, because the request itself names the measure.
 */
class LanbezoStatisticsFragment : Fragment() {
    /**
     * The name of the selected value is sent as the "date" request parameter.
     */
    enum class Period { TODAY, YESTERDAY, LAST_WEEK, LAST_MONTH }

    companion object {
        /**
         * Set by create2 to the latest instance it built. The device lives only in a field and not
         * in the fragment arguments, so an instance built any other way reaches onViewCreated with
         * a null device and removes itself.
         */
        var instance: LanbezoStatisticsFragment? = null
        fun create2(device: Device): LanbezoStatisticsFragment {
            instance = LanbezoStatisticsFragment()
            instance!!.device = device
            return instance!!
        }
    }

    private var device: Device? = null
    /**
     * Decides which measure is flagged true in the request, which bundle is drawn, the colours,
     * the axis sign and the toolbar title. Only the picker dialog changes it.
     */
    private var chartType = SensorMeasure.TEMPERATURE
    private var period = Period.TODAY
    /**
     * True from the start of a request until its success or failure handler runs. While it is set,
     * the data type and rotate menu items do nothing.
     */
    private var loading = false
    /**
     * Picks which of the two chart views is shown, reset or drawn, and which set of viewport
     * offsets applies.
     */
    private var portrait = true
    private var appSettings: MqttManager? = null

    /**
     * Removes this fragment by its back stack tag and always returns true.
     */
    fun popStatisticsFragment(): Boolean {
        parentFragmentManager.popBackStackByTag("LanbezoStatisticsFrg")
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_temphum_statistics, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (device == null) {
            popStatisticsFragment()
            return
        }
        // The callback is bound to the view lifecycle, so it is removed along with the view.
        requireActivity().onBackPressedDispatcher.addCallback(safeViewLifecycleOwner()) {
            popStatisticsFragment()
        }
        // Demo devices are given the loopback host with DemoDevice's port, so the UDP and HTTP
        // path below talks to that local address.
        if (device?.isDemo == true)
            device?.connIp = "127.0.0.1:" + DemoDevice.port

        setupChartLayout()
        requireView().findViewById<A3Toolbar>(R.id.toolbar)?.onNavigationClick = {
            popStatisticsFragment()
        }
        requireView().findViewById<A3Toolbar>(R.id.toolbar)?.onMenuClick = { menuItem, id, view ->
            when (id) {
                // Resets zoom and pan only on the chart that is currently shown.
                R.id.itmResetZoom -> {
                    if (portrait)
                        requireView().findViewById<LineChart>(R.id.chartPortrait).apply {
                            fitScreen()
                            invalidate()
                        }
                    else
                        requireView().findViewById<LineChart>(R.id.chartLandscape).apply {
                            fitScreen()
                            invalidate()
                        }
                }
                R.id.itmDataType -> {
                    if (!loading)
                        showChartTypePicker()
                }
                R.id.itmRotate -> {
                    if (!loading) {
                        // Flipping the orientation triggers a new fetch rather than a redraw. The
                        // fetch hides both charts, and renderChart then shows only the one that
                        // matches.
                        portrait = !portrait
                        fetchStatistics()
                    }
                }
            }
        }
        requireView().findViewById<MaterialButton>(R.id.btnReload)?.onClick {
            fetchStatistics()
        }
    }

    /**
     * Must run after the view exists, because it looks up views with requireView and ends by
     * starting the first fetch.
     */
    private fun setupChartLayout() {
        appSettings = MqttManager.getInstance(requireContext())
        view?.onLayout {
            // On layout, the landscape chart is made a square whose side is the container's
            // measured height.
            requireView().findViewById<LineChart>(R.id.chartLandscape).updateLayoutParams<FrameLayout.LayoutParams> {
                width = requireView().findViewById<FrameLayout>(R.id.container).measuredHeight
                height = requireView().findViewById<FrameLayout>(R.id.container).measuredHeight
            }
        }
        requireView().findViewById<A3Toolbar>(R.id.toolbar).title = getFragmentString(when (chartType) {
            SensorMeasure.TEMPERATURE -> R.string.temperature_chart
            SensorMeasure.HUMIDITY -> R.string.humidity_chart
            SensorMeasure.LIGHT -> R.string.light_chart
        })
        fetchStatistics()

    }

    /**
     * Runs in the view lifecycle scope. Every path ends in either onSuccess or onFailure, and each
     * of them clears loading.
     */
    private fun fetchStatistics() {
        getViewLifecycleScope().launch {
            // Restores the reload button, hides the progress view and shows a toast. Its try block
            // keeps a callback that arrives after the view is gone from crashing.
            val onFailure = {
                try {
                    loading = false
                    view?.findViewById<MaterialButton>(R.id.btnReload)?.isGone = false
                    view?.findViewById<RelativeLayout>(R.id.layProgress)?.isGone = true
                    showToast(R.string.failed_to_connect_to_device)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            // Both charts are made invisible, not gone, so they keep their layout while the
            // progress view shows.
            loading = true
            view?.findViewById<MaterialButton>(R.id.btnReload)?.isGone = true
            view?.findViewById<RelativeLayout>(R.id.layProgress)?.isGone = false
            view?.findViewById<LineChart>(R.id.chartPortrait)?.visibility = View.INVISIBLE
            view?.findViewById<LineChart>(R.id.chartLandscape)?.visibility = View.INVISIBLE
            try {
                // CMD is 1, and exactly one measure key is "true" while the other two are "false".
                // For HUMIDITY, for example, the values sent are temperature "false", humidity
                // "true" and light "false", along with date = period.name.
                val map = mapOf(
                    "CMD" to 1,
                    SensorMeasure.TEMPERATURE.query to (chartType == SensorMeasure.TEMPERATURE).toString(),
                    SensorMeasure.HUMIDITY.query to (chartType == SensorMeasure.HUMIDITY).toString(),
                    SensorMeasure.LIGHT.query to (chartType == SensorMeasure.LIGHT).toString(),
                    "date" to period.name)

                // Parses the JSON, fills in timestamps and draws the chart. Parse errors go to
                // onFailure. renderChart catches its own errors and only prints them, so a failed
                // draw still hides the progress view and shows no toast.
                val onSuccess: (String) -> Unit = { res ->
                    try {
                        loading = false
                        val stat: LanbezoStatistic = Gson().fromJson(res, LanbezoStatistic::class.java)
                        assignTimestamps(stat)
                        renderChart(stat)
                        view?.findViewById<RelativeLayout>(R.id.layProgress)?.isGone = true
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        onFailure()
                    }
                }
                // Devices whose connection type is UDP or unknown use the UDP exchange followed by
                // HTTP. Every other type uses MQTT.
                if (device?.connType in arrayOf(Protocol.UDP, Protocol.UNKNOWN))
                    requireContext().sendUdp(device) { udpResponse ->
                        try {
                            // When the host in the UDP reply differs from the stored connIp, the
                            // device is updated to UDP with that host before the URL is built from
                            // connIp.
                            if (device?.connIp != udpResponse?.url?.extractHost())
                                device?.updateConnType(context, Protocol.UDP, udpResponse?.url?.extractHost())
                            val newUrl = "http://${device?.connIp}/"
                            // Each map entry becomes a query parameter on the Statistic URL, with
                            // its value turned to a string. An HTTP error takes the same failure
                            // path.
                            RequestBuilder(requireActivity())
                                .setUrl("${newUrl}Statistic?")
                                .apply { map.forEach { addParam(it.key, it.value.toString()) } }
                                .send(
                                    onSuccess = onSuccess,
                                    onError = {
                                        it.printStackTrace()
                                        onFailure()
                                    }
                                )
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            onFailure()
                        }
                    }
                else {
                    // Sends the same parameters as an MQTT "Statistic" request. The response
                    // object is turned into a string and passed to the same onSuccess used by
                    // HTTP.
                    val messageReq = MqttRequest("Statistic", map.toMutableMap())
                    requireContext().sendMqtt(
                        true,
                        device,
                        messageReq,
                        onFailure = {
                            onFailure()
                        },
                        onSuccess = {
                            onSuccess("${(it as MqttResponse).obj}")
                        }
                    )
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                onFailure()
            }
        }
    }

    // Assigns timestamps ten minutes apart to the values in their order, the last one being now
    private fun assignTimestamps(st: LanbezoStatistic?) {
        // Works in seconds. Each measure's total is overwritten with its value count. With now =
        // 10000 and three values, the list [10000, 9400, 8800] is reversed to [8800, 9400, 10000],
        // so index 0 is the oldest value. A missing measure is left untouched.
        val currentTime = currentMillis()/1000
        st?.temperature?.total = st?.temperature?.values?.size ?: 0
        st?.temperature?.timestamps = List(st?.temperature?.total ?: 0) { currentTime - 10 * 60 * it }.reversed().toTypedArray()
        st?.humidity?.total = st?.humidity?.values?.size ?: 0
        st?.humidity?.timestamps = List(st?.humidity?.total ?: 0) { currentTime - 10 * 60 * it }.reversed().toTypedArray()
        st?.light?.total = st?.light?.values?.size ?: 0
        st?.light?.timestamps = List(st?.light?.total ?: 0) { currentTime - 10 * 60 * it }.reversed().toTypedArray()
    }

    /**
     * The whole body runs inside a try block. Any failure, such as a missing bundle hitting !!, is
     * only printed.
     */
    private fun renderChart(statistic: LanbezoStatistic) =
        try {
            requireView().findViewById<LineChart>(R.id.chartPortrait).isGone = !portrait
            requireView().findViewById<LineChart>(R.id.chartLandscape).isGone = portrait
            val chart = if (portrait) requireView().findViewById<LineChart>(R.id.chartPortrait) else requireView().findViewById<LineChart>(R.id.chartLandscape)
            val codeTypeface: Typeface? = App.getCodeTypeface(requireContext())
            val lang = AppPrefs.getInstance(requireContext()).appLang
            // The bundle for the current measure supplies the plotted values, the timestamps the
            // axis formatter reads and the marker's data.
            val dataBundle = statistic.getBundle(chartType)!!
            val labelsCount = when (chartType) {
                SensorMeasure.TEMPERATURE -> statistic.temperature!!.total
                SensorMeasure.HUMIDITY -> statistic.humidity!!.total
                SensorMeasure.LIGHT -> statistic.light!!.total
            }
            val landscape = chart.id == R.id.chartLandscape
            // Shows at most 10 x labels in landscape or 7 in portrait, and never more labels than
            // there are points.
            val valueLabelCount = min(labelsCount, if (landscape) 10 else 7)
            val YvalueLabelCount = if (landscape) 10 else 8
            // The y range pads the data by 5 below and 10 above. Humidity and light are clamped to
            // 0..100, while temperature is not clamped. Humidity from 3 to 95 gives 0..100.
            // Temperature from 18.4 to 26.6 gives 13..37.
            val minimumValue = when (chartType) {
                SensorMeasure.TEMPERATURE -> dataBundle.values.min().roundToInt() - 5
                else -> max(0, dataBundle.values.min().roundToInt() - 5)
            }
            val maximumValue = when (chartType) {
                SensorMeasure.TEMPERATURE -> dataBundle.values.max().roundToInt() + 10
                else -> min(100, dataBundle.values.max().roundToInt() + 10)
            }
            chart.apply {
                description.isEnabled = false
                if (portrait)
                    // In portrait, the offsets are fixed dp values for the left, top, right and
                    // bottom edges.
                    chart.setViewPortOffsets(
                        dpToPx(45),
                        dpToPx(20),
                        dpToPx(8),
                        dpToPx(95)
                    )
                else {
                    var ver = 1f

                    requireView().findViewById<FrameLayout>(R.id.container).apply {
                        // ver starts as the container's height divided by its width.
                        ver = measuredHeight.toFloat() / measuredWidth
                    }
                    // Smaller screens get a smaller share of the rotated chart's height
                    val dpi = requireContext().getDeviceInfo()["deviceScreenDimensionsDpis"] as String?
                    val devDpisMargin = dpi?.split(" x ")?.let { it[0].toIntOrZero() * it[1].toIntOrZero()/1000 }
                    val devDpisMarginDefVal = devDpisMargin ?: 320
                    if (devDpisMarginDefVal <= 250) {
                        ver *= .85f
                    }
                    else if (devDpisMarginDefVal <= 300) {
                        ver *= .88f
                    }
                    else if (devDpisMarginDefVal <= 320) {
                        ver *= .94f
                    }
                    // The left and right offsets are converted from dp, but the top and bottom are
                    // raw values scaled by ver. With ver = 0.5, the top is 145 and the bottom is
                    // 195.
                    chart.setViewPortOffsets(
                        dpToPx(55),
                        290 * ver,
                        dpToPx(8),
                        390 * ver
                    )
                }
                setBackgroundColor(getColorOrNull(R.color.colorLanbezoStatisticsBack)!!)
                setTouchEnabled(true)
                isDragEnabled = true
                setScaleEnabled(true)
                setPinchZoom(false)
                setDrawGridBackground(false)
                axisRight.isEnabled = false
                legend.isEnabled = false
                // The marker gets the same bundle and language as the axis, so the popup for a
                // touched point matches its label.
                marker = LanbezoMarkerView(requireContext(), R.layout.marker_lanbezo_statistics, chartType, dataBundle, lang).apply { chartView = chart }
                xAxis.apply {
                    typeface = codeTypeface
                    setTextColor(Color.WHITE)
                    setTextSize(13f)
                    position = XAxis.XAxisPosition.BOTTOM
                    setGridColor(Color.LTGRAY)
                    enableGridDashedLine(5f, 20f, 0f)
                    setDrawAxisLine(true)
                    setAxisLineColor(Color.parseColor("#44ffffff"))
                    setLabelRotationAngle(-40f)
                    // With force set to false, the library may place fewer labels than requested.
                    setLabelCount(valueLabelCount, false)
                    // Entries use their index as x, so the formatter reads the timestamp at that
                    // index.
                    valueFormatter = TimestampAxisFormatter(lang, dataBundle, chart)
                }
                axisLeft.apply {
                    typeface = codeTypeface
                    enableGridDashedLine(10f, 10f, 0f)
                    setLabelCount(YvalueLabelCount, false)
                    setAxisMinimum(minimumValue.toFloat())
                    setAxisMaximum(maximumValue.toFloat())
                    setGranularityEnabled(true)
                    // A granularity of 1 keeps the y labels on whole units. Each one is rounded
                    // and followed by the measure's sign.
                    setGranularity(1f)
                    setTextColor(Color.WHITE)
                    setTextSize(14f)
                    setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
                    setDrawAxisLine(false)
                    setGridColor(Color.LTGRAY)
                    valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float) = "${value.roundToInt()} ${chartType.sign}"
                    }
                }
                // The data is set after the axes are configured, then the chart is animated and
                // redrawn.
                data = buildLineData(chart, dataBundle)
                animateX(500)

                invalidate()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    @Suppress("UNUSED_PARAMETER")
    private fun leftAxisValue(chart: LineChart, dataSet: ILineDataSet, dataProvider: LineDataProvider) = chart.axisLeft.axisMinimum
    private fun buildLineData(chart: LineChart, bundle: LanbezoStatistic.Bundle): LineData {
        val values = arrayListOf<Entry>()
        // The x value is the point's position in the values array, which is the same index that
        // assignTimestamps used for the times.
        bundle.values.forEachIndexed { index: Int, value: Float ->
            values.add(Entry(index.toFloat(), value))
        }

        // The label is fixed whatever the measure. The legend is disabled, so it is never shown.
        val dataSet = LineDataSet(values, "Temperature Dataset").apply {
            mode = LineDataSet.Mode.CUBIC_BEZIER
            setCubicIntensity(.2f)
            setDrawFilled(true)
            setDrawCircles(false)
            setDrawValues(false)
            setLineWidth(3f)
            // The line and fill colours follow chartType. The !! requires each colour resource to
            // resolve.
            setColor(getColorOrNull(when (chartType) { SensorMeasure.TEMPERATURE -> R.color.colorLanbezoStatisticsLineTemp; SensorMeasure.HUMIDITY -> R.color.colorLanbezoStatisticsLineHum; SensorMeasure.LIGHT -> R.color.colorLanbezoStatisticsLineLight; })!!)
            setHighLightColor(Color.LTGRAY)
            setDrawHorizontalHighlightIndicator(true)
            setDrawVerticalHighlightIndicator(true)
            setFillColor(getColorOrNull(when (chartType) { SensorMeasure.TEMPERATURE -> R.color.colorLanbezoStatisticsFillTemp; SensorMeasure.HUMIDITY -> R.color.colorLanbezoStatisticsFillHum; SensorMeasure.LIGHT -> R.color.colorLanbezoStatisticsFillLight; })!!)
            setFillAlpha(50)
            // The lambda closes over this chart, so the fill bottom follows that chart's left
            // axis.
            fillFormatter = IFillFormatter { dataSet1, dataProvider -> leftAxisValue(chart, dataSet1, dataProvider) }
        }

        val dataSets = arrayListOf<ILineDataSet>()
        dataSets.add(dataSet)

        return LineData(dataSets)
    }

    private fun showChartTypePicker() {
        val builder = AlertDialog.Builder(requireActivity(), R.style.ThemeBaseAlertDialog)
        builder.setTitle(getFragmentString(R.string.chart_data_type))
        val items = arrayOf(getFragmentString(R.string.temperature), getFragmentString(R.string.humidity), getFragmentString(R.string.light))
        // The dialog starts on the current measure's ordinal. The chosen index maps straight to
        // SensorMeasure.values()[i], so the items array must stay in the enum's declared order.
        builder.setSingleChoiceItems(items, chartType.ordinal) { dialogInterface, i ->
            chartType = SensorMeasure.values()[i]
            dialogInterface.dismiss()
            // Updates the title first, then fetches, because the request and the render both read
            // the new chartType.
            requireView().findViewById<A3Toolbar>(R.id.toolbar).title = getFragmentString(when (chartType) {
                SensorMeasure.TEMPERATURE -> R.string.temperature_chart
                SensorMeasure.HUMIDITY -> R.string.humidity_chart
                SensorMeasure.LIGHT -> R.string.light_chart
            })
            fetchStatistics()
        }
        val dialog = builder.create()
        dialog.show()
    }

}

/**
 * Formats x values, which are point indexes, as dates from the bundle's timestamps in seconds.
 * value.toInt() truncates, so 3.7 reads index 3.
 */
private class TimestampAxisFormatter(val lang: String, val bundle: LanbezoStatistic.Bundle, val chart: LineChart) : ValueFormatter() {
    private val enFormat = SimpleDateFormat("dd MMMM", Locale.US)
    private val enTimeFormat = SimpleDateFormat("dd MMM HH:mm", Locale.US)

    override fun getFormattedValue(value: Float): String =
        if (lang == "fa") {
            val timestamp = bundle.timestamps[value.toInt()]
            val format = PersianDate.format(timestamp * 1000, "j F H:i")
            if (!chart.isEmpty()) format.toPersianDigits() else format
        } else {
            // Every other language uses US-locale day, short month and 24-hour time, such as "05
            // Mar 14:30".
            val timestamp = bundle.timestamps[value.toInt()]
            val date = Date(timestamp * 1000)
            enTimeFormat.format(date)
        }
}
