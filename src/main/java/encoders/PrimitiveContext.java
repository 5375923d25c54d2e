package encoders;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Where a PrimitiveEncoder writes its single value.
 */
public interface PrimitiveContext {
    void writeString(@NonNull String value) throws IOException;

    void writeBoolean(boolean value) throws IOException;
}
