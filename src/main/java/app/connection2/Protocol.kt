/*
 * Transport protocol options, each returning a fixed short label from getWellKnownName.
 */
package app.connection2

enum class Protocol {
    UNKNOWN {
        override fun getWellKnownName(): String = "Unk"
    },
    UDP {
        override fun getWellKnownName(): String = "Loc"
    },
    MQTT {
        override fun getWellKnownName(): String = "Int"
    };

    abstract fun getWellKnownName(): String

    /**
     * Flips between UDP and MQTT; UNKNOWN and MQTT both yield UDP.
     */
    fun toggle(): Protocol = if (this == UDP) MQTT else UDP
}
