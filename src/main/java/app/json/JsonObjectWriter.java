package app.json;

import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import encoders.CompositeEncoder;
import encoders.PrimitiveContext;
import encoders.PrimitiveEncoder;

/**
 * Writes one value as JSON. Numbers, null, arrays, collections and maps are written directly; any
 * other value goes to the encoder registered for its exact class (an object encoder writes a JSON
 * object through add(name, value), a value encoder writes one value through the PrimitiveContext
 * methods), and to the fallback encoder when there is none.
 */
public final class JsonObjectWriter implements PrimitiveContext {
    private final JsonWriter jsonWriter;
    private final Map objectEncoders;
    private final Map valueEncoders;
    private final CompositeEncoder fallbackEncoder;

    public JsonObjectWriter(@NonNull Writer writer, @NonNull Map objectEncoders, @NonNull Map valueEncoders,
            @NonNull CompositeEncoder fallbackEncoder, boolean indent) {
        jsonWriter = new JsonWriter(writer);
        // Lenient, so a single string, number or boolean may be the whole document.
        jsonWriter.setLenient(true);
        if (indent) {
            jsonWriter.setIndent("  ");
        }
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Writes one value. With inline set, an object encoder's fields go into the object being
     * written instead of a new object of their own.
     */
    @NonNull
    public JsonObjectWriter encodeValue(@Nullable Object value, boolean inline) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
            return this;
        }
        if (value instanceof Number) {
            jsonWriter.value((Number) value);
            return this;
        }
        if (value.getClass().isArray()) {
            jsonWriter.beginArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                encodeValue(Array.get(value, i), false);
            }
            jsonWriter.endArray();
            return this;
        }
        if (value instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection) value) {
                encodeValue(item, false);
            }
            jsonWriter.endArray();
            return this;
        }
        if (value instanceof Map) {
            jsonWriter.beginObject();
            for (Object item : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            jsonWriter.endObject();
            return this;
        }
        CompositeEncoder objectEncoder = (CompositeEncoder) objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            return encodeObject(objectEncoder, value, inline);
        }
        PrimitiveEncoder valueEncoder = (PrimitiveEncoder) valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(value, this);
            return this;
        }
        return encodeObject(fallbackEncoder, value, inline);
    }

    private JsonObjectWriter encodeObject(CompositeEncoder encoder, Object value, boolean inline) throws IOException {
        if (!inline) {
            jsonWriter.beginObject();
        }
        encoder.encode(value, this);
        if (!inline) {
            jsonWriter.endObject();
        }
        return this;
    }

    /**
     * Writes one field of the object an object encoder is writing.
     */
    @NonNull
    public JsonObjectWriter add(@NonNull String name, @Nullable Object value) throws IOException {
        jsonWriter.name(name);
        return encodeValue(value, false);
    }

    @Override
    public void writeString(@NonNull String value) throws IOException {
        jsonWriter.value(value);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        jsonWriter.value(value);
    }

    /**
     * Flushes what was written to the stream, which stays open: it belongs to the caller.
     */
    public void finish() throws IOException {
        jsonWriter.flush();
    }
}
