package ir.midenor.needtool

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Gson adapter for the flags that devices write as 0 and 1: any other number reads as true.
 */
class BooleanIntAdapter : TypeAdapter<Boolean?>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) out.nullValue() else out.value(if (value) 1 else 0)
    }

    override fun read(reader: JsonReader): Boolean? =
        if (reader.peek() == JsonToken.NULL) null.also { reader.nextNull() } else reader.nextInt() != 0
}
