/*
 * Checks how ringtone titles and file names are built. buildName keeps the source's extension
 * unless another is given, and it inserts a nonzero index in parentheses before the Ringtone
 * suffix. findUniqueName tries indexes from a parsed start until a candidate is accepted.
 * makeUniqueName is checked against a media store that holds one row, registered through
 * MediaStoreRows.
 */
package app.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import media.MediaStoreRows;

@RunWith(RobolectricTestRunner.class)
public class RingtoneNamingTest {

    @Test
    public void buildsNamesWithIndexAndExtension() {
        assertEquals("Song Ringtone.mp3", RingtoneNaming.buildName("Song.mp3", null, 0));
        assertEquals("Song (2) Ringtone.wav", RingtoneNaming.buildName("Song.mp3", "wav", 2));
        assertEquals("Song Ringtone", RingtoneNaming.buildName("Song", null, 0));
    }

    @Test
    public void findUniqueNameStartsAtTheParsedIndexAndStopsAtTheFirstValidName() {
        // A null title returns the fallback supplier's value without trying any index.
        assertEquals("none", RingtoneNaming.findUniqueName(null, () -> "none", t -> 0, i -> "n" + i, n -> true));
        // The parsed index 3 gives n3 and n4, which are rejected, and then n5, which is accepted.
        assertEquals("n5", RingtoneNaming.findUniqueName("t", () -> "none", t -> 3, i -> "n" + i, n -> n.equals("n5")));
        // none accepted: the last name tried (index 99) is returned
        assertEquals("n99", RingtoneNaming.findUniqueName("t", () -> "none", t -> null, i -> "n" + i, n -> null));
        // A parsed index of 100 is already past the last index tried (99), so no candidate is
        // built and the title itself comes back.
        assertEquals("t", RingtoneNaming.findUniqueName("t", () -> "none", t -> 100, i -> "n" + i, n -> true));
    }

    @Test
    public void uniqueNamesParseTheIndexOfAnEarlierRingtone() {
        // the first name from the parsed index that no media store row has as its title
        MediaStoreRows.register();
        MediaStoreRows.add(new File("a.wav"), "Song (2) Ringtone", "audio/wav", 0);
        // The row's title takes index 2, so 3 is the first free index.
        assertEquals("Song (3) Ringtone", RingtoneNaming.makeUniqueName("Song (2) Ringtone"));
        assertEquals("Song Ringtone", RingtoneNaming.makeUniqueName("Song"));
        assertEquals("Ringtone", RingtoneNaming.makeUniqueName(null));
        // With neither a title nor an extension, the file name falls back to ringtone plus digits
        // with a .wav extension.
        assertTrue(RingtoneNaming.makeUniqueFileName(null, null).matches("ringtone\\d+\\.wav"));
        assertTrue(RingtoneNaming.makeTempFileName("mp3").endsWith(".mp3"));
    }
}
