package com.cyrevik.khotabjom3a;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_FILENAME;

/**
 * Writes an AudioCacheMap, as its Parcel bytes, to the app's private file of the given name, off
 * the main thread, and reports with SAVED, CANCELLED and ERROR broadcasts.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_SAVED = "com.cyrevik.khotabjom3a.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.cyrevik.khotabjom3a.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.cyrevik.khotabjom3a.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action;
        if (map == null) {
            action = ACTION_CANCELLED;
        } else {
            Parcel parcel = Parcel.obtain();
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                action = ACTION_SAVED;
            } catch (IOException e) {
                action = ACTION_ERROR;
            } finally {
                parcel.recycle();
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(resultIntent);
    }
}
