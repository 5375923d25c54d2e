/*
 * Tests JsonEncoderConfig through the ObjectFormatter it creates. The checks cover built-in
 * values, UTC dates, object and value encoders, indentation, configure, the fallback encoder and
 * partial output. Song and songFields are a fixed value and an encoder whose expected JSON is
 * constant.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.firebase.encoders.EncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import encoders.CompositeEncoder;
import encoders.ObjectFormatter;
import encoders.PrimitiveContext;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderConfigTest {
    static final class Song {
        final String title = "Bell";
        final int seconds = 30;
    }

    /**
     * The order of the add calls fixes the key order: title, then seconds.
     */
    static final CompositeEncoder songFields = (value, writer) ->
            ((JsonObjectWriter) writer).add("title", ((Song) value).title).add("seconds", ((Song) value).seconds);

    @Test
    public void formatsBuiltInValues() {
        ObjectFormatter formatter = new JsonEncoderConfig().createFormatter();
        // A quote inside a string is escaped with a backslash. A null list element prints as null,
        // and primitive arrays, object arrays and maps nest as JSON arrays and objects.
        assertEquals("\"a\\\"b\"", formatter.format("a\"b"));
        assertEquals("true", formatter.format(true));
        assertEquals("2.5", formatter.format(2.5));
        assertEquals("[1,null,\"x\"]", formatter.format(Arrays.asList(1, null, "x")));
        assertEquals("{\"k\":[false]}", formatter.format(Collections.singletonMap("k", new boolean[]{false})));
        assertEquals("[[7,8],[\"y\"]]", formatter.format(new Object[]{new int[]{7, 8}, new String[]{"y"}}));
    }

    @Test
    public void formatsDatesInUtc() {
        ObjectFormatter formatter = new JsonEncoderConfig().createFormatter();
        assertEquals("\"1970-01-01T00:00:00.000Z\"", formatter.format(new Date(0)));
        // The milliseconds survive as .123 and the Z suffix shows UTC output whatever the default
        // time zone.
        assertEquals("\"2009-02-13T23:31:30.123Z\"", formatter.format(new Date(1234567890123L)));
    }

    @Test
    public void registeredEncoderWritesFieldsThroughFormatterMadeBefore() {
        JsonEncoderConfig config = new JsonEncoderConfig();
        ObjectFormatter formatter = config.createFormatter();
        config.registerEncoder(Song.class, songFields);
        // The formatter was made before the registration yet still uses it, so it looks encoders
        // up at format time.
        assertEquals("[{\"title\":\"Bell\",\"seconds\":30}]", formatter.format(Collections.singletonList(new Song())));
    }

    @Test
    public void registeringInOneMapRemovesFromTheOther() {
        JsonEncoderConfig config = new JsonEncoderConfig().registerEncoder(Song.class, songFields);
        config.registerValueEncoder(Song.class, (value, writer) -> ((PrimitiveContext) writer).writeString("song"));
        assertFalse(config.objectEncoders.containsKey(Song.class));
        config.registerEncoder(String.class, (value, writer) -> ((JsonObjectWriter) writer).add("s", value.hashCode()));
        assertFalse(config.valueEncoders.containsKey(String.class));
        // The last registration wins in each case: Song is written as the value "song", and "a"
        // becomes an object whose s is "a".hashCode(), which is 97.
        assertEquals("[\"song\",{\"s\":97}]", config.createFormatter().format(Arrays.asList(new Song(), "a")));
    }

    @Test
    public void indentsWhenAsked() {
        ObjectFormatter formatter = new JsonEncoderConfig().setIndentOutput(true).createFormatter();
        // Each nesting level indents by two spaces, a key is followed by ": ", and each array
        // element sits on its own line.
        assertEquals("{\n  \"a\": [\n    1\n  ]\n}", formatter.format(Collections.singletonMap("a", new int[]{1})));
    }

    @Test
    public void configureAppliesTheConfigurator() {
        JsonEncoderConfig config = new JsonEncoderConfig();
        config.configure(registry -> registry.registerEncoder(Song.class, songFields));
        assertEquals("{\"title\":\"Bell\",\"seconds\":30}", config.createFormatter().format(new Song()));
    }

    @Test
    public void typeWithoutEncoderFailsUnlessFallbackIsSet() {
        JsonEncoderConfig config = new JsonEncoderConfig();
        EncodingException e = assertThrows(EncodingException.class, () -> config.createFormatter().format(new Song()));
        // The message names the nested type with a dot before Song, not a dollar sign.
        assertEquals("Couldn't find encoder for type app.json.JsonEncoderConfigTest.Song", e.getMessage());
        config.fallbackEncoder = songFields;
        assertEquals("{\"title\":\"Bell\",\"seconds\":30}", config.createFormatter().format(new Song()));
    }

    @Test
    public void formatReturnsWhatWasWrittenBeforeAnIOException() {
        JsonEncoderConfig config = new JsonEncoderConfig().registerValueEncoder(Song.class, (value, writer) -> {
            // format does not propagate this IOException and returns the text written so far: the
            // opening bracket and "a", with no closing bracket.
            throw new IOException("stopped");
        });
        assertEquals("[\"a\"", config.createFormatter().format(Arrays.asList("a", new Song())));
    }
}
