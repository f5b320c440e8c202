/*
 * Keeps an in-memory audio cache map and runs downloads, deletes and saving or loading of that map
 * to a file by starting worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader) and
 * listening for their broadcasts. Three inner receivers, registered in onCreate and unregistered
 * in onDestroy, turn worker broadcasts into status updates on cacheStore and re-send them under
 * this service's own action names. Save and load jobs are tracked by file name, so replies for any
 * other file are ignored. A load requested during a save waits until the save ends. The CacheStore
 * methods forward to cacheStore and fall back to defaults once it is null.
 */
package com.cyrevik.khotabjom3a;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {


    /**
     * Acts only when the FROM extra is non-empty and cacheStore.hasItem is true for it, so a
     * worker reply for a key the current map does not know changes nothing and is not
     * re-broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The downloader's extras are read with this class's EXTRA_FROM and EXTRA_TO keys, the
            // same keys download() uses when it starts FileDownloader.
            if (FileDownloader.ACTION_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0 && cacheStore.hasItem(from)) {
                    String to = intent.getStringExtra(EXTRA_TO);
                    cacheStore.setItemStatus(from, CacheItem.CacheStatus.DOWNLOADING);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM, from);
                    downloadingIntent.putExtra(EXTRA_TO, to);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }

            if (FileDownloader.ACTION_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0 && cacheStore.hasItem(from)) {
                    String to = intent.getStringExtra(EXTRA_TO);
                    // Exists is set before status, so whatever reacts to the DOWNLOADED status
                    // change through cacheStore's listener already finds the item marked present.
                    cacheStore.setItemExists(from, true);
                    cacheStore.setItemStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                    // Carries the autoPlay flag given to download() back through the worker's
                    // reply to listeners of ACTION_DOWNLOADED; it is false when the extra is
                    // absent.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction(ACTION_DOWNLOADED);
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra(EXTRA_FROM, from);
                    downloadedIntent.putExtra(EXTRA_TO, to);
                    downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if (FileDownloader.ACTION_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0 && cacheStore.hasItem(from)) {
                    // No broadcast of its own here; others learn of the cancel only through the
                    // status-change listener on cacheStore.
                    cacheStore.setItemStatus(from, CacheItem.CacheStatus.CANCELLED);
                }
            } else if (FileDownloader.ACTION_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0 && cacheStore.hasItem(from)) {
                    cacheStore.setItemStatus(from, CacheItem.CacheStatus.ERROR);

                    // An empty or missing message falls back to the generic error with an empty
                    // EXTRA_FILE. Otherwise the message text travels in EXTRA_FILE, whereas
                    // deleteItem's errors put the key in EXTRA_FILE and the text in
                    // EXTRA_ERROR_MESSAGE.
                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error_message == null || error_message.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, error_message);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    }
                }
            }
        }
    }
    /**
     * Every outcome, whether saved, cancelled or error, is matched against savingFileName, clears
     * the saving state and then starts any parked load. The saving flag is cleared before
     * loadCache, so a load request arriving after this point goes straight to loadCache instead of
     * being parked again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioCacheSaver.ACTION_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);

                    saving = false;
                    savingFileName = "";

                    // loadCache already clears pendingLoadFileName when it starts that file. The
                    // reset that follows also clears it when loadCache skips, e.g. pending "a.dat"
                    // while loadingFileName is already "a.dat".
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (AudioCacheSaver.ACTION_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (AudioCacheSaver.ACTION_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * On success the whole cacheStore is replaced by the map carried in the broadcast. Entries
     * changed on the old map after the load started are therefore lost.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioCacheLoader.ACTION_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recorded so that onDestroy saves the map back to the file it was loaded
                    // from.
                    loadedFileName = fileName;
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // A load of this same file that was parked during a save is now redundant, so
                    // it is dropped.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The listener set in onCreate belonged to the replaced map, so the same
                    // forwarding listener is attached again: a STATUS_CHANGE broadcast first, then
                    // the external listener.
                    cacheStore.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String cacheKey, CacheItem.CacheStatus status) {
                            broadcastStatusChange(cacheKey, status);
                            if (listener != null) listener.onStatusChanged(cacheKey, status);
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);

                    loading = false;
                    loadingFileName = "";
                }
            } else if (AudioCacheLoader.ACTION_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if (AudioCacheLoader.ACTION_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Empty until a load succeeds. saveCache ignores an empty name, so onDestroy saves nothing
     * unless some load completed.
     */
    String loadedFileName = "";

    // extras and actions
    public static final String ACTION_START = "com.cyrevik.khotabjom3a.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.cyrevik.khotabjom3a.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.cyrevik.khotabjom3a.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_DOWNLOAD = "com.cyrevik.khotabjom3a.AudioCache.action.DOWNLOAD";
    public final static String ACTION_SET_ITEM = "com.cyrevik.khotabjom3a.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.cyrevik.khotabjom3a.AudioCache.action.DELETE";
    /**
     * From here on, actions name broadcasts this service sends. Those above are commands read by
     * onStartCommand.
     */
    public final static String ACTION_CANCELLED = "com.cyrevik.khotabjom3a.AudioCache.broadcast.CANCELLED";
    public final static String ACTION_DOWNLOADING = "com.cyrevik.khotabjom3a.AudioCache.broadcast.DOWNLOADING";
    public final static String ACTION_DOWNLOADED = "com.cyrevik.khotabjom3a.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.cyrevik.khotabjom3a.AudioCache.broadcast.DELETED";
    public static final String ACTION_ERROR = "com.cyrevik.khotabjom3a.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.cyrevik.khotabjom3a.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_SAVED = "com.cyrevik.khotabjom3a.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.cyrevik.khotabjom3a.AudioCache.broadcast.LOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.cyrevik.khotabjom3a.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extra keys shared with the worker services. The download request and the downloader's
     * replies both carry the source in EXTRA_FROM and the target path in EXTRA_TO.
     */
    public static final String EXTRA_FROM = "com.cyrevik.khotabjom3a.extra.FROM_URI";
    public static final String EXTRA_TO = "com.cyrevik.khotabjom3a.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.cyrevik.khotabjom3a.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.cyrevik.khotabjom3a.extra.AUDIO_CACHE";
    public static final String EXTRA_AUTOPLAY = "com.cyrevik.khotabjom3a.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.cyrevik.khotabjom3a.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.cyrevik.khotabjom3a.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.khotabjom3a.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.cyrevik.khotabjom3a.extra.FILE";
    public static final String EXTRA_STATUS = "com.cyrevik.khotabjom3a.extra.STATUS";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyrevik.khotabjom3a.extra.UNACCEPTABLE_MIME_TYPES";


    /**
     * The live map. It is replaced wholesale on a successful load and set to null in onDestroy,
     * which is why every method checks it for null.
     */
    CacheStore cacheStore = new AudioCacheMap();

    /**
     * The single external listener set through setListener. It is called after each status change
     * has been broadcast.
     */
    private CacheListener listener;

    private final Handler handler = new Handler();

    /**
     * saving is true from saveCache until the saver receiver sees a matching outcome;
     * onStartCommand reads it to decide whether a load must wait.
     */
    private boolean saving, loading;
    /**
     * Holds at most one waiting load, so a later request replaces an earlier one. Example: loads
     * of "a.dat" then "b.dat" during one save lead only to "b.dat" being loaded.
     */
    String pendingLoadFileName = "";
    /**
     * Names of the jobs in flight. They filter worker replies and make a repeat request for the
     * same file a no-op. They stay null until onCreate sets them to empty.
     */
    private String savingFileName, loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
    }

    /**
     * The status is sent as its enum name, e.g. "DOWNLOADED", under EXTRA_STATUS, with the cache
     * key in EXTRA_FILE.
     */
    final void broadcastStatusChange(String cacheKey, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, cacheKey);
        AudioCacheService.this.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when no message or key is available.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");

        AudioCacheService.this.sendBroadcast(errorIntent);
    }

    /**
     * A second request for the file already being saved is dropped. A different name replaces
     * savingFileName, so the earlier save's reply no longer matches and is ignored. The map is
     * sent to AudioCacheSaver as a parcelable extra, which needs cacheStore to be an
     * AudioCacheMap.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheStore != null) {
            if (!fileName.equals(savingFileName)) {
                Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
                saveCacheIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cacheStore);
                saveCacheIntent.putExtra(EXTRA_FILENAME, fileName);
                saving = true;
                savingFileName = fileName;
                this.startService(saveCacheIntent);
            }
        }
    }

    /**
     * Does not look at the saving flag; onStartCommand parks loads while a save runs. The
     * same-name check drops a repeat load of the file already loading.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheStore != null) {
            if (!fileName.equals(loadingFileName)) {
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra(EXTRA_FILENAME, fileName);
                loading = true;
                loadingFileName = fileName;
                this.startService(loadCacheIntent);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Only stores the listener. cacheStore keeps its own forwarding listener, set in onCreate and
     * after each load.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * This and the following CacheStore methods forward to cacheStore. When it is null they return
     * false, "", NONE or CacheItem.empty(), or do nothing.
     */
    @Override
    public final boolean hasItem(String cacheKey) {
        return cacheStore != null ? cacheStore.hasItem(cacheKey) : false;
    }

    @Override
    public final boolean isCached(String cacheKey) {
        return cacheStore != null ? cacheStore.isCached(cacheKey) : false;
    }

    @Override
    public final void setItemSize(String cacheKey, int size) {
        if (cacheStore != null) {
            cacheStore.setItemSize(cacheKey, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String cacheKey, int size, CacheItem.CacheStatus status) {
        if (cacheStore != null) {
            cacheStore.setItemSizeAndStatus(cacheKey, size, status);
        }
    }

    @Override
    public final void setItemStatus(String cacheKey, CacheItem.CacheStatus status) {
        if (cacheStore != null) {
            cacheStore.setItemStatus(cacheKey, status);
        }
    }

    @Override
    public final void setItemExists(String cacheKey, boolean exists) {
        if (cacheStore != null) {
            cacheStore.setItemExists(cacheKey, exists);
        }
    }

    @Override
    public final void setItemPath(String cacheKey, String path) {
        if (cacheStore != null) {
            cacheStore.setItemPath(cacheKey, path);
        }
    }

    /**
     * Returns true as soon as the item is cached, before the asynchronous delete has a result,
     * which arrives later through the callback. It returns false when the key is empty, cacheStore
     * is null, NetworkChecker.isConnected() is false, or the item is not cached. A cached item
     * with an empty path returns true with no change.
     */
    public final boolean deleteItem(final String cacheKey) {
        boolean foundItem = false;
        if (cacheStore != null && cacheKey != null && cacheKey.length() > 0) {
            if (NetworkChecker.isConnected()) {
                if (cacheStore.isCached(cacheKey)) {
                    foundItem = true;
                    String path = cacheStore.getItemPath(cacheKey);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // On success the item is reset to not present and READY, and a DELETED
                            // broadcast carries the key and path. On failure an error broadcast
                            // carries the key and a formatted message.
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheStore.setItemExists(cacheKey, false);
                                        cacheStore.setItemStatus(cacheKey, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(cacheKey, path);
                                    } else {
                                        broadcastError(cacheKey, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // The file is already gone, so the entry is reset at once; no DELETED
                            // broadcast is sent on this path.
                            cacheStore.setItemExists(cacheKey, false);
                            cacheStore.setItemStatus(cacheKey, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return foundItem;
    }

    /**
     * Mirrors the download broadcasts: EXTRA_FROM holds the cache key and EXTRA_TO the file path.
     */
    private void broadcastDeleted(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM, cacheKey);
        intent.putExtra(EXTRA_TO, path);
        AudioCacheService.this.sendBroadcast(intent);

    }

    /**
     * Unlike the no-argument form, this one carries the message in EXTRA_ERROR_MESSAGE and the key
     * in EXTRA_FILE.
     */
    private void broadcastError(String cacheKey, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, cacheKey);
        sendBroadcast(intent);
    }

    @Override
    public final String getCacheDirPath() {
        return cacheStore != null ? cacheStore.getCacheDirPath() : "";
    }

    @Override
    public final String getItemPath(String cacheKey) {
        return cacheStore != null ? cacheStore.getItemPath(cacheKey) : "";
    }

    @Override
    public final String getItemSize(String cacheKey) {
        return cacheStore != null ? cacheStore.getItemSize(cacheKey) : "";
    }

    @Override
    public final CacheItem.CacheStatus getItemStatus(String cacheKey) {
        return cacheStore != null ? cacheStore.getItemStatus(cacheKey) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final CacheItem getItem(String cacheKey) {
        return cacheStore != null ? cacheStore.getItem(cacheKey) : CacheItem.empty();
    }

    @Override
    public final String generatePath(String inputUrl) {
        return cacheStore != null ? cacheStore.generatePath(inputUrl) : "";
    }

    /**
     * Returns true either when a cached copy still exists on disk (ALREADY_IN_CACHE is broadcast
     * and the status set to READY) or when a download was started. It returns false for a null
     * store, an empty URI, or when NetworkChecker.isConnected() is false. A cached entry whose
     * file is missing is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite true this check is skipped, so the file is fetched even when a copy
            // exists.
            if (!overwrite && cacheStore.isCached(fromUri)) {
                String toPath = cacheStore.getItemPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheStore.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction(ACTION_ALREADY_IN_CACHE);
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra(EXTRA_FROM, fromUri);
                    alreadyInCacheIntent.putExtra(EXTRA_TO, toPath);
                    alreadyInCacheIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    this.sendBroadcast(alreadyInCacheIntent);
                    return true;
                }
            }

            if (NetworkChecker.isConnected()) {
                // QUEUED is set first; DOWNLOADING and DOWNLOADED follow from the downloader's
                // broadcasts through FileDownloaderReceiver.
                cacheStore.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                String cacheDir = cacheStore.getCacheDirPath();
                // Creates the cache directory before the downloader writes into it. The result is
                // not checked, since the directory may already exist.
                new File(cacheDir).mkdirs();

                // A fresh path is generated from the URI and stored on the item, then read back
                // for the request, so the map and the downloader agree on the target.
                String toPath = cacheStore.generatePath(fromUri);
                cacheStore.setItemPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM, fromUri);
                downloadIntent.putExtra(EXTRA_TO, cacheStore.getItemPath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The downloader always gets overwrite false; the caller's overwrite flag only
                // decides whether the cached-copy check above is skipped.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                // The Accept header and the list of unacceptable MIME types are handed to
                // FileDownloader for its own use.
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);
                this.startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * A null or EMPTY store is replaced with a fresh map before the forwarding listener is
     * attached. Each receiver is registered only if not already present, and its job state is
     * reset with it.
     */
    @Override
    public void onCreate() {
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }

        cacheStore.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String cacheKey, CacheItem.CacheStatus status) {
                broadcastStatusChange(cacheKey, status);
                if (listener != null) listener.onStatusChanged(cacheKey, status);
            }
        });

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter(FileDownloader.ACTION_DOWNLOADED);
            downloaderFilter.addAction(FileDownloader.ACTION_DOWNLOADING);
            downloaderFilter.addAction(FileDownloader.ACTION_CANCELLED);
            downloaderFilter.addAction(FileDownloader.ACTION_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter(AudioCacheSaver.ACTION_SAVED);
            saverFilter.addAction(AudioCacheSaver.ACTION_CANCELLED);
            saverFilter.addAction(AudioCacheSaver.ACTION_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, saverFilter);
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter(AudioCacheLoader.ACTION_LOADED);
            loaderFilter.addAction(AudioCacheLoader.ACTION_CANCELLED);
            loaderFilter.addAction(AudioCacheLoader.ACTION_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, loaderFilter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered. Older versions have no such flag and use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and the job names cleared first, so the final saveCache is never
     * skipped as a duplicate of a running save; its reply is no longer received. The save must run
     * before cacheStore is nulled, since saveCache skips a null store.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (cacheStore != null) cacheStore.setListener(null);
        cacheStore = null;
    }

    /**
     * Save and load fall back to a fixed default file name when none is given. ACTION_START and
     * ACTION_SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.cyrevik.khotabjom3a_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.cyrevik.khotabjom3a_cache.dat";
            }
            // While a save runs, the load waits in pendingLoadFileName; the save's end starts it.
            if (saving) {
                pendingLoadFileName = fileName;
            } else {
                loadCache(fileName);
            }
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM);

            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM);
            deleteItem(fromUri);
        }


        // Not sticky: if the system kills the service, it is not restarted until another start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }
}
