package com.cyrevik.khotabjom3a;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.cyrevik.khotabjom3a.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] SONG = "ID3 not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);
    private static final String DEFAULT_CACHE_FILE = "com.cyrevik.khotabjom3a_cache.dat";

    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", SONG);
        serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static Intent intent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private static ServiceController<AudioCacheService> start(Intent intent) {
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the next service that was started, as Android would. */
    private <T extends Service> Intent runNextStarted(Class<T> serviceClass) {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
        return started;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Copied first: the started services add to the list from their own threads.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    /** Waits for the started services' work off the main thread and for their broadcasts. */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> found = broadcasts(action);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private Intent download(String url) {
        Intent intent = intent(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_FROM, url);
        return intent;
    }

    @Test
    public void boundClientAndBroadcastHearStatusChanges() {
        AudioCacheService service = start(intent(ACTION_START)).get();
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(intent(ACTION_START));
        List<String> heard = new ArrayList<>();
        binder.getService().setListener((key, status) -> heard.add(key + " " + status));

        binder.getService().setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);

        assertEquals(List.of("http://host/a.mp3 QUEUED"), heard);
        Intent change = broadcasts(ACTION_STATUS_CHANGE).get(0);
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void downloadFetchesUrlIntoCacheOnce() throws Exception {
        AudioCacheService service = start(intent(ACTION_START)).get();
        String url = base + "/song.mp3";

        service.onStartCommand(download(url), 0, 2);
        Intent request = runNextStarted(FileDownloader.class);
        assertEquals("audio/*", request.getStringExtra(EXTRA_ACCEPT_HEADER));
        Intent downloaded = await(ACTION_DOWNLOADED);

        List<Intent> all = shadowOf(app).getBroadcastIntents();
        assertTrue(all.indexOf(broadcasts(ACTION_DOWNLOADING).get(0)) < all.indexOf(downloaded));
        assertEquals(url, downloaded.getStringExtra(EXTRA_FROM));
        assertArrayEquals(SONG, Files.readAllBytes(new File(downloaded.getStringExtra(EXTRA_TO)).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItemStatus(url));
        assertTrue(service.isCached(url));

        // Without overwrite, a cached file is reported and not fetched again.
        service.onStartCommand(download(url), 0, 3);
        assertEquals(downloaded.getStringExtra(EXTRA_TO), broadcasts(ACTION_ALREADY_IN_CACHE).get(0).getStringExtra(EXTRA_TO));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedDownloadsLeaveNoFile() throws Exception {
        AudioCacheService service = start(intent(ACTION_START)).get();
        // An HTML page served instead of audio, and an HTTP error status.
        for (String url : new String[] {base + "/page", base + "/missing.mp3"}) {
            shadowOf(app).clearBroadcastIntents();
            service.onStartCommand(download(url), 0, 2);
            runNextStarted(FileDownloader.class);

            assertTrue(await(ACTION_ERROR).getStringExtra(EXTRA_FILE).contains(url));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItemStatus(url));
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(service.isCached(url));
        }
    }

    /** Marks url as downloaded to path and asks the service to delete it. */
    private void deleteCached(AudioCacheService service, String url, String path) {
        service.setItemPath(url, path);
        service.setItemExists(url, true);
        service.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        Intent delete = intent(ACTION_DELETE);
        delete.putExtra(EXTRA_FROM, url);
        service.onStartCommand(delete, 0, 2);
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = start(intent(ACTION_START)).get();
        String url = "http://host/a.mp3";
        File file = new File(app.getFilesDir(), "a.mp3");
        Files.write(file.toPath(), SONG);
        deleteCached(service, url, file.getPath());
        Intent deleted = await(ACTION_DELETED);

        assertEquals(url, deleted.getStringExtra(EXTRA_FROM));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getItemStatus(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteThatFailsReportsThePath() throws Exception {
        AudioCacheService service = start(intent(ACTION_START)).get();
        String url = "http://host/a.mp3";
        // A folder that holds a file can't be deleted.
        File folder = new File(app.getFilesDir(), "full");
        folder.mkdirs();
        Files.write(new File(folder, "inside").toPath(), SONG);
        deleteCached(service, url, folder.getPath());
        Intent error = await(ACTION_ERROR);

        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals(url, error.getStringExtra(EXTRA_FILE));
        assertTrue(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsIntoNewServiceAndIsSavedBackOnDestroy() throws Exception {
        AudioCacheService saving = start(intent(ACTION_START)).get();
        saving.setItemPath("http://host/a.mp3", "/cache/a");
        saving.setItemExists("http://host/a.mp3", true);
        saving.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        saving.setItemStatus("http://host/b.mp3", CacheItem.CacheStatus.ERROR);

        saving.onStartCommand(intent(ACTION_SAVE_CACHE), 0, 2);
        runNextStarted(AudioCacheSaver.class);
        assertEquals(DEFAULT_CACHE_FILE, await(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath(DEFAULT_CACHE_FILE).exists());

        ServiceController<AudioCacheService> loading = start(intent(ACTION_LOAD_CACHE));
        runNextStarted(AudioCacheLoader.class);
        assertEquals(DEFAULT_CACHE_FILE, await(ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
        AudioCacheService loaded = loading.get();
        assertEquals("/cache/a", loaded.getItemPath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getItemStatus("http://host/a.mp3"));
        assertTrue(loaded.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getItemStatus("http://host/b.mp3"));
        assertFalse(loaded.isCached("http://host/b.mp3"));

        // The loaded store still reports status changes.
        loaded.setItemStatus("http://host/b.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals("QUEUED", broadcasts(ACTION_STATUS_CHANGE).get(broadcasts(ACTION_STATUS_CHANGE).size() - 1).getStringExtra(EXTRA_STATUS));

        loading.destroy();
        Intent saveBack = runNextStarted(AudioCacheSaver.class);
        assertEquals(DEFAULT_CACHE_FILE, saveBack.getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void loadOfMissingFileIsCancelled() throws Exception {
        AudioCacheService service = start(intent(ACTION_START)).get();
        service.setItemPath("http://host/a.mp3", "/cache/a");

        Intent load = intent(ACTION_LOAD_CACHE);
        load.putExtra(EXTRA_FILENAME, "nothing.dat");
        service.onStartCommand(load, 0, 2);
        runNextStarted(AudioCacheLoader.class);

        assertEquals("nothing.dat", await(ACTION_CANCELLED).getStringExtra(EXTRA_FILENAME));
        assertEquals("/cache/a", service.getItemPath("http://host/a.mp3"));
    }

    @Test
    public void loadDuringSaveWaitsForTheSave() throws Exception {
        AudioCacheService service = start(intent(ACTION_START)).get();
        service.onStartCommand(intent(ACTION_SAVE_CACHE), 0, 2);
        Intent load = intent(ACTION_LOAD_CACHE);
        load.putExtra(EXTRA_FILENAME, "other.dat");
        service.onStartCommand(load, 0, 3);

        // Checked before the saver runs: once it has, its SAVED may arrive whenever the main looper idles.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        runNextStarted(AudioCacheSaver.class);
        await(ACTION_SAVED);

        assertEquals("other.dat", runNextStarted(AudioCacheLoader.class).getStringExtra(EXTRA_FILENAME));
    }
}
