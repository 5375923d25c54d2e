package encoders;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.Writer;

/**
 * Turns an object into JSON text.
 */
public interface ObjectFormatter {
    void write(@NonNull Object value, @NonNull Writer stream) throws IOException;

    String format(@NonNull Object value);
}
