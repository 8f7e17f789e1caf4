package ir.midenor.needtool

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Gson adapter for flags the devices send and expect as 0/1: any non-zero number, true, "true" or
 * "1" reads as true; true is written as 1 and false as 0.
 */
class BooleanIntAdapter : TypeAdapter<Boolean>() {

    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) out.nullValue() else out.value(if (value) 1 else 0)
    }

    override fun read(reader: JsonReader): Boolean? = when (reader.peek()) {
        JsonToken.NULL -> { reader.nextNull(); null }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.STRING -> reader.nextString().let { it == "1" || it.equals("true", true) }
        else -> reader.nextInt() != 0
    }
}
