package encoderconfig;

import androidx.annotation.NonNull;

import encoders.CompositeEncoder;

/**
 * Takes an encoder for each class an EncoderConfigurator knows how to encode.
 */
public interface EncoderRegistry {
    @NonNull
    EncoderRegistry registerEncoder(@NonNull Class clazz, @NonNull CompositeEncoder encoder);
}
