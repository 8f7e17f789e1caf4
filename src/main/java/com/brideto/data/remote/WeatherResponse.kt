/*
 * Maps a weather JSON payload, wrapped under a "data" key, onto Gson model classes that extend
 * ErrorResponse. Gson reads the outer object into WeatherResponse, then fills Data and its nested
 * Coord, Main, Wind, Clouds and Sys objects by reflection, matching the key named in each
 * SerializedName. Every nested field is private, so outside code sees those values only through
 * the generated toString, equals and hashCode.
 */
package com.brideto.data.remote

import androidx.annotation.Keep
import app.remote.ErrorResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from removing or renaming this class, which Gson finds and fills by
 * reflection.
 */
@Keep
data class WeatherResponse(

    @SerializedName("data")
    @Expose
    var data: Data? = null

) : ErrorResponse() {

    /**
     * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Gson
     * uses. A key missing from the JSON keeps its default: an absent "coord" leaves Coord() with
     * null fields, while an explicit JSON null sets the field to null. The elements of weather are
     * typed Any?, so Gson turns each JSON object in that array into a map rather than a typed
     * class.
     */
    data class Data(

        @SerializedName("coord")
        private var coord: Coord? = Coord(),

        @SerializedName("weather")
        private var weather: ArrayList<Any?> = arrayListOf(),

        @SerializedName("base")
        private var base: String? = null,

        @SerializedName("main")
        private var main: Main? = Main(),

        @SerializedName("visibility")
        private var visibility: Int? = null,

        @SerializedName("wind")
        private var wind: Wind? = Wind(),

        @SerializedName("clouds")
        private var clouds: Clouds? = Clouds(),

        @SerializedName("dt")
        private var timestamp: Int? = null,

        @SerializedName("sys")
        private var system: Sys? = Sys(),

        @SerializedName("timezone")
        private var timezone: Int? = null,

        @SerializedName("id")
        private var id: Int? = null,

        @SerializedName("name")
        private var name: String? = null,

        @SerializedName("cod")
        private var code: Int? = null

    )

    /**
     * Read from the object under the "sys" key; each of its five fields stays null when its key is
     * absent.
     */
    data class Sys(

        @SerializedName("type")
        private var type: Int? = null,

        @SerializedName("id")
        private var id: Int? = null,

        @SerializedName("country")
        private var country: String? = null,

        @SerializedName("sunrise")
        private var sunrise: Int? = null,

        @SerializedName("sunset")
        private var sunset: Int? = null

    )

    /**
     * Temperatures are read as Double, while pressures and humidity are read as Int. A fractional
     * number in an Int field makes Gson fail the parse.
     */
    data class Main(

        @SerializedName("temp")
        private var realTemp: Double? = null,

        @SerializedName("feels_like")
        private var feelTemp: Double? = null,

        /**
         * Минимальная температура в данный момент
         * Это минимальная наблюдаемая температура (в крупных мегаполисах и городах)
         */
        @SerializedName("temp_min")
        private var tempMin: Double? = null,

        /**
         * Максимальная темпреатура в данный момент
         * Это максимальная наблюдаемая температура (в крупных мегаполисах и городах)
         */
        @SerializedName("temp_max")
        private var tempMax: Double? = null,

        @SerializedName("pressure")
        private var pressure: Int? = null,

        @SerializedName("humidity")
        private var humidity: Int? = null,

        /**
         * Атмосферное давление на уровне моря, гПа
         */
        @SerializedName("sea_level")
        private var seaLevel: Int? = null,

        /**
         * Атмосферное давление на уровне земли, гПа
         */
        @SerializedName("grnd_level")
        private var grndLevel: Int? = null

    )

    /**
     * Keeps the two coordinates as Double values; either one stays null when its key is missing.
     */
    data class Coord(

        @SerializedName("lat")
        private var latitude: Double? = null,

        @SerializedName("lon")
        private var longitude: Double? = null

    )

    data class Clouds(

        /**
         * Облачность, %
         */
        @SerializedName("all")
        private var all: Int? = null

    )

    /**
     * Speed and gust are read as Double, while the direction is read as whole degrees in an Int.
     */
    data class Wind(

        /**
         * Скорость ветра
         */
        @SerializedName("speed")
        private var speed: Double? = null,

        /**
         * Направление ветра, градусы
         */
        @SerializedName("deg")
        private var deg: Int? = null,

        /**
         * Порывы ветра
         */
        @SerializedName("gust")
        private var gust: Double? = null

    )
}
