package com.cyrevik.khotabjom3a;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;

import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_FILENAME;

/**
 * Reads an AudioCacheMap back from the app's private file of the given name, off the main thread,
 * and reports with LOADED (the map under EXTRA_AUDIO_CACHE), CANCELLED and ERROR broadcasts.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.cyrevik.khotabjom3a.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.cyrevik.khotabjom3a.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.cyrevik.khotabjom3a.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);

        if (!getFileStreamPath(fileName).exists()) {
            resultIntent.setAction(ACTION_CANCELLED);
        } else {
            Parcel parcel = Parcel.obtain();
            try (InputStream in = openFileInput(fileName)) {
                byte[] bytes = in.readAllBytes();
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                resultIntent.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
                resultIntent.setAction(ACTION_LOADED);
            } catch (IOException | RuntimeException e) {
                // A file that is not a saved map fails in the parcel with a RuntimeException.
                resultIntent.setAction(ACTION_ERROR);
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(resultIntent);
    }
}
