/*
 * Runs the library end to end under Robolectric. It starts a local UploadServer and stores an
 * encrypted remote config whose url points at that server and whose debugtids list holds tid 1001.
 * It saves two tracks for that tid through UploadManager and prints the first page of stored
 * events. Next it writes encrypted event, shift and track files for tid 1001, lets checkUploadFile
 * queue uploads on a TaskRunner, waits for two finished tasks and prints what the server received.
 * Last it prints the device id and GMT offset and round-trips a string through the keystore RSA
 * cipher.
 */
import android.content.Context;

import app.athena.util.AthenaUtil;
import app.config.store.RemoteConfigStore;
import app.crypto.AesFiles;
import app.crypto.impl.KeyStoreRsaCipher;
import app.keystore.AndroidKeyStoreStub;
import app.server.UploadServer;
import app.task.PriorityTask;
import app.task.TaskRunner;
import com.transsion.athena.config.data.model.AthenaConfig;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.data.upload.UploadManager;
import com.transsion.athena.entry.Track;
import com.transsion.athena.user.UserProperty;
import com.transsion.core.CoreUtil;
import sdk.track.core.policy.TrackPolicy;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, with Robolectric as the Android host and the stand-ins of
 * stubs/. Run it with: mvn -B test -Dtest=AthenaExample
 */
@RunWith(RobolectricTestRunner.class)
public class AthenaExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoreUtil.init(context);
        // Registered before any keystore use, such as the RSA round trip at the end.
        AndroidKeyStoreStub.register();
        UploadServer server = new UploadServer();

        byte[] key = "0123456789abcdef".getBytes();
        RemoteConfigStore store = RemoteConfigStore.getInstance();
        store.setDirName("athena");
        store.setKey(key);
        store.writeConfig("{\"global_config\":{\"pd\":-1,\"th\":1,\"once\":true,\"version\":1,\"npt\":-1,"
                + "\"rt\":0,\"dd\":false,\"url\":\"" + server.getUrl() + "\",\"p\":[\"fedcba9876543210\"],"
                + "\"debugtids\":[1001]},\"app_config_list\":[]}");
        // UploadTask decrypts track files with AthenaConfig.aesKey, so this must be the same key
        // the files below are written with.
        AthenaConfig.aesKey = key;

        UploadManager manager = new UploadManager();
        manager.setTrackPolicy(new TrackPolicy());
        manager.saveTrack(new Track(1001, "app_open", new TrackData().add("screen", "home"), 0));
        manager.saveTrack(new Track(1001, "profile", UserProperty.create().gender(1).age(30).toTrackData(), 0));
        System.out.println("queryEvents(1001):\n" + manager.queryEvents(1001, 0, Long.MAX_VALUE, 10).events);

        File eventDir = new File(context.getFilesDir(), AthenaConfig.eventFileDir);
        File trackDir = new File(context.getFilesDir(), AthenaConfig.trackFileDir);
        // FileOutputStream does not create missing directories; without these calls writeFile
        // would only log an error.
        eventDir.mkdirs();
        trackDir.mkdirs();
        // These names match FileManager's patterns for tid 1001: "<tid>_…" here and "f_<tid>-…"
        // for the track file.
        AesFiles.writeFile(new File(eventDir, "1001_a.event").getPath(), "{\"clicks&add\":2}", key);
        AesFiles.writeFile(new File(eventDir, "1001_a.shift").getPath(), "{\"event\":\"click\",\"clicks&add\":3}", key);
        AesFiles.writeFile(new File(trackDir, "f_1001-1").getPath(), "{\"event\":\"from_file\"}", key);
        // Two finished tasks are expected. The result of await is not checked, so after 20 seconds
        // the run goes on with whatever the server has.
        final CountDownLatch uploaded = new CountDownLatch(2);
        TaskRunner runner = new TaskRunner() {
            @Override public void onTaskFinished(PriorityTask task) {
                // The super call starts the next queued task; without it only the first submitted
                // task would run.
                super.onTaskFinished(task);
                uploaded.countDown();
            }
        };
        manager.checkUploadFile(1001, runner::submit);
        uploaded.await(20, TimeUnit.SECONDS);
        for (String body : server.getBodies()) {
            System.out.println("server received: " + body);
        }
        server.stop();

        System.out.println("device id: " + AthenaUtil.getDeviceId());
        System.out.println("GMT offset: " + AthenaUtil.getGmtOffset());
        KeyStoreRsaCipher rsa = new KeyStoreRsaCipher(context);
        byte[] encrypted = rsa.encryptWithPublicKey("hello keystore".getBytes("UTF-8"));
        System.out.println("keystore RSA round trip: " + new String(rsa.decryptWithPrivateKey(encrypted), "UTF-8"));
    }
}
