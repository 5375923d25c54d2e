/*
 * Keeps a registry that maps classes to either object-style or value-style encoders, and turns it
 * into an ObjectFormatter that writes JSON. The constructor preloads value encoders for String,
 * Boolean and Date. Registering a class puts it in one map and removes it from the other, so the
 * latest registration for a class wins. Each formatter write builds a new JsonObjectWriter from
 * the current maps, the fallback encoder and the indent flag, encodes one root value and then
 * finishes the writer.
 */
package app.json;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import encoderconfig.EncoderConfigurator;
import encoderconfig.EncoderRegistry;
import encoders.CompositeEncoder;
import encoders.ObjectFormatter;
import encoders.PrimitiveContext;
import encoders.PrimitiveEncoder;

public final class JsonEncoderConfig implements EncoderRegistry {
    /**
     * Default fallback for classes with no registered encoder: encoding fails with an
     * EncodingException that names the value's class.
     */
    public static final CompositeEncoder throwingEncoder = (value, writer) -> {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    };

    /**
     * Both lambdas cast the writer to PrimitiveContext and the value to the matching type, so any
     * other pair fails with a ClassCastException.
     */
    public static final PrimitiveEncoder stringEncoder = (value, writer) -> ((PrimitiveContext) writer).writeString((String) value);
    public static final PrimitiveEncoder booleanEncoder = (value, writer) -> ((PrimitiveContext) writer).writeBoolean((Boolean) value);

    public static final DateEncoder dateEncoder = new DateEncoder();

    public final Map objectEncoders = new HashMap();
    public final Map valueEncoders = new HashMap();
    public CompositeEncoder fallbackEncoder = throwingEncoder;
    public boolean indentOutput = false;

    public JsonEncoderConfig() {
        // Primitive/simple types:
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        // Other common types:
        registerValueEncoder(Date.class, dateEncoder);
    }

    public static final class DateEncoder implements PrimitiveEncoder {
        /**
         * One formatter is shared by all DateEncoder instances. The 'Z' is a literal character,
         * which is correct only because the time zone is fixed to UTC below, and milliseconds are
         * always written.
         */
        public static final DateFormat dateFormat;
        static {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public DateEncoder() {}

        @Override
        public void encode(@NonNull Object value, @NonNull Object writer) throws IOException {
            encode((Date)value, (PrimitiveContext) writer);
        }

        public void encode(@NonNull Date value, @NonNull PrimitiveContext writer) throws IOException {
            writer.writeString(dateFormat.format(value));
        }
    }

    @NonNull
    public ObjectFormatter createFormatter() {
        return new ObjectFormatter() {
            @Override
            public void write(@NonNull Object value, @NonNull Writer stream) throws IOException {
                @SuppressWarnings("resource")
                final JsonObjectWriter objectWriter = new JsonObjectWriter(stream, objectEncoders, valueEncoders,
                        fallbackEncoder, indentOutput);
                objectWriter.encodeValue(value, false);
                objectWriter.finish();
            }

            @Override
            public String format(@NonNull Object o) {
                StringWriter stringWriter = new StringWriter();
                // An IOException from the write is swallowed, and the text written up to that
                // point is returned, possibly empty.
                try {
                    write(o, stringWriter);
                } catch (IOException ignore) {}
                return stringWriter.toString();
            }
        };
    }

    @NonNull
    public JsonEncoderConfig configure(@NonNull EncoderConfigurator configurator) {
        configurator.configure(this);
        return this;
    }

    @NonNull
    public JsonEncoderConfig setIndentOutput(boolean indent) {
        indentOutput = indent;
        return this;
    }

    @NonNull
    @Override
    public JsonEncoderConfig registerEncoder(@NonNull Class clazz, @NonNull CompositeEncoder encoder) {
        // Removing the class from the value map keeps the two maps disjoint, so a class never has
        // both kinds of encoder.
        objectEncoders.put(clazz, encoder); // Override any previous registration for this class type.
        valueEncoders.remove(clazz);
        return this;
    }

    @NonNull
    public JsonEncoderConfig registerValueEncoder(@NonNull Class clazz, @NonNull PrimitiveEncoder encoder) {
        // This is also how a caller replaces a default such as the String encoder registered in
        // the constructor.
        valueEncoders.put(clazz, encoder); // Override any previous registration for this class type.
        objectEncoders.remove(clazz);
        return this;
    }
}
