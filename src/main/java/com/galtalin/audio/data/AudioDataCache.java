package com.galtalin.audio.data;

import java.util.HashMap;
import java.util.Map;

import app.ringtone.MediaStoreUtils;
import audio.SoundFile;

/**
 * Loaded sounds by the url of their file; a plain path and its file: uri name the same entry.
 */
public class AudioDataCache {
    private final Map<String, SoundFile> models = new HashMap<>();

    public SoundFile get(String fileUrl) {
        return models.get(key(fileUrl));
    }

    public void put(SoundFile model) {
        models.put(key(model.getRingtone().getUri()), model);
    }

    public void remove(String fileUrl) {
        models.remove(key(fileUrl));
    }

    public void clear() {
        models.clear();
    }

    private static String key(String fileUrl) {
        return MediaStoreUtils.parseMediaUri(fileUrl).toString();
    }
}
