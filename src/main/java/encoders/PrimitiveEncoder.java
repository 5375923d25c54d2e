package encoders;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Encodes an object as one JSON value through the PrimitiveContext it is given.
 */
public interface PrimitiveEncoder {
    void encode(@NonNull Object value, @NonNull Object writer) throws IOException;
}
