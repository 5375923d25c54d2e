package encoderconfig;

import androidx.annotation.NonNull;

/**
 * Registers a set of encoders in one call.
 */
public interface EncoderConfigurator {
    void configure(@NonNull EncoderRegistry registry);
}
