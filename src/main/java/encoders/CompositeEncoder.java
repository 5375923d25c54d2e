package encoders;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Encodes an object as a JSON object: it writes the object's fields through the writer it is given
 * (app.json.JsonObjectWriter.add(name, value)).
 */
public interface CompositeEncoder {
    void encode(@NonNull Object value, @NonNull Object writer) throws IOException;
}
