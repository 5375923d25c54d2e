/*
 * Builds ringtone titles and file names that do not clash with entries in the audio MediaStore.
 * findUniqueName drives both searches: it reads a starting index from the title, asks a builder
 * for the name at each index in turn, and stops at the first name the validator accepts.
 * makeUniqueFileName checks candidates against display names and makeUniqueName checks them
 * against titles. When the title is null, both return a fallback name instead.
 */
package app.ringtone;

import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtalin.ringtone.Ringtone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.function.Function;
import java.util.function.Supplier;

public abstract class RingtoneNaming {

    /**
     * With a base title of "beep" and extension "mp3", index 2 gives "beep (2) Ringtone.mp3" and
     * index 0 gives "beep Ringtone.mp3". A null extension drops the dot suffix.
     */
    public static String buildName(@NonNull String title, @Nullable String extension, int index) {
        final String ringtoneTitle = RingtoneFileHelper.removeExtension(title);
        extension = (String) GeneralUtils.orDefault(extension, RingtoneFileHelper.getExtension(title));

        String newTitle;
        if (index > 0)
            newTitle = ringtoneTitle + " (" + index + ") Ringtone" +
                    GeneralUtils.mapIfNotNull(extension, "", s -> "." + s);
        else
            newTitle = ringtoneTitle + " Ringtone" +
                    GeneralUtils.mapIfNotNull(extension, "", s -> "." + s);
        return newTitle;
    }

    public static Uri getRingtoneUri(@NonNull Ringtone ringtone) {
        return MediaStoreUtils.parseMediaUri(ringtone.getFileUrl());
    }

    @NonNull
    public static String makeUniqueFileName(@Nullable final String title, @Nullable final String extension) {
        return findUniqueName(title,
                () -> makeTempFileName(extension),
                titleWithIndex -> {
                    // A title that already has " (n) Ringtone" starts the search at n; any other
                    // title starts at 0.
                    Matcher matcher = Pattern.compile(".+ \\((\\d+)\\) Ringtone.*").matcher(titleWithIndex);
                    return (matcher.matches()) ?
                            (Integer) GeneralUtils.mapIfNotNull(matcher.group(1), 0,
                                    s -> Integer.parseInt((String) s)) :
                            0;
                },
                titleWithIndex -> buildName(title, extension, titleWithIndex),
                newFile -> !newFile.equals(MediaStoreUtils.queryDisplayName(MediaStoreUtils.getAudioContentUri(),
                        newFile)))
                .trim();
    }

    @NonNull
    public static String makeUniqueName(@Nullable final String title) {
        return findUniqueName(title,
                () -> "Ringtone",
                index -> {
                    Matcher matcher = Pattern.compile(".+ \\((\\d+)\\) Ringtone").matcher(title);
                    if (matcher.matches()) {
                        return (Integer) GeneralUtils.mapIfNotNull(matcher.group(1), 0, s -> Integer.parseInt((String) s));
                    }
                    else
                        return 0;
                },
                index -> {
                    String newTitle;
                    // Strips an existing " (n) Ringtone" suffix so the index is replaced rather
                    // than added. "Song (3) Ringtone" tries "Song (3) Ringtone" and then "Song (4)
                    // Ringtone"; a plain "Song" tries "Song Ringtone" and then "Song (1)
                    // Ringtone".
                    Matcher matcher = Pattern.compile("(.+) \\(\\d+\\) Ringtone").matcher(title);
                    if (matcher.matches())
                        newTitle = (index > 0) ? matcher.group(1) + " (" + index + ") Ringtone" : matcher.group(1) + " Ringtone";
                    else
                        newTitle = title + ((index > 0) ? " (" + index + ") Ringtone" : " Ringtone");

                    return newTitle;
                },
                newTitle -> MediaStoreUtils.queryValue(MediaStoreUtils.getAudioContentUri(),
                        MediaStore.MediaColumns.TITLE, newTitle) == null)
                .trim();
    }

    // Tries indexed names up to 99; the last name tried is returned when none is accepted.
    @NonNull
    public static String findUniqueName(@Nullable String title,
                                         @NonNull Supplier<String> onNullTitle,
                                         @NonNull Function<String, Integer> indexGetter,
                                         @NonNull Function<Integer, String> nameGetter,
                                         @NonNull Function<String, Boolean> nameValidator) {
        if (title == null)
            return onNullTitle.get();

        // A start index of 100 or more skips the loop, so the title comes back unchanged. A null
        // validator result counts as a rejection.
        int startIndex = (Integer) GeneralUtils.orDefault(indexGetter.apply(title), 0);
        for (int i = startIndex; i < 100; i++) {
            title = nameGetter.apply(i);
            Boolean isValid = nameValidator.apply(title);
            if (isValid != null && isValid) {
                break;
            }
        }
        return title;
    }

    @NonNull
    public static String makeTempFileName(@Nullable String extension) {
        // Uses the current time in milliseconds so the name varies between calls; the extension
        // defaults to wav.
        return "ringtone" + System.currentTimeMillis() + "." + GeneralUtils.orDefault(extension, "wav");
    }

}
