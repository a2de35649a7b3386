/*
 * Tests the live collector against WebsiteStandIn and its receiver: the VPN service started from
 * MainActivity, chunked frames fed to NativeForwarder, upload batches and their receipts, the
 * protobuf field reader, and batches saved on the phone. ThinCollectorManager is a process-wide
 * singleton, so each test clears its static instance before and after, and manager() builds a
 * fresh one with an embedded grant. Frames reach the manager asynchronously, so checks poll with
 * waitFor.
 */
package com.selridex.livecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;

import com.brivino.app.MainActivity;

import com.brivino.standin.AndroidKeyStoreStandIn;
import com.brivino.standin.ReceiverApi;
import com.brivino.standin.VpnBuilderStandIn;
import com.brivino.standin.WebsiteStandIn;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ThinCollectorTest {
    /**
     * A map observation whose point carries a secret field that must not reach the receiver.
     */
    private static final String MAP = "{\"serverId\":321,\"viewLvl\":2,"
            + "\"points\":[{\"x\":4,\"y\":5,\"secret\":\"s\"}]}";
    /**
     * A profile with an email that must also be left out of uploads.
     */
    private static final String PROFILE = "{\"uid\":\"123456\",\"name\":\"Rose\","
            + "\"power\":900,\"migratePower\":50,\"email\":\"r@x\"}";
    private static WebsiteStandIn site;
    private static ReceiverApi receiver;
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startWebsite() throws Exception {
        AndroidKeyStoreStandIn.install();
        site = WebsiteStandIn.start();
        receiver = site.receiver;
    }

    @AfterClass
    public static void stopWebsite() {
        WebsiteStandIn.stop();
    }

    @Before
    public void seed() throws Exception {
        dropManager();
        // The receiver is reset for each test and accepts two bearer and scope pairs, which the
        // binding test switches between.
        receiver.reset();
        receiver.acceptBearer("bearer-a", "scope-a");
        receiver.acceptBearer("bearer-b", "scope-b");
    }

    @After
    public void end() throws Exception {
        dropManager();
    }

    private static void dropManager() throws Exception {
        // Reads the private static instance by reflection, stops it, and clears it so
        // ThinCollectorManager.get builds a new one.
        java.lang.reflect.Field field = ThinCollectorManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        ThinCollectorManager old = (ThinCollectorManager) field.get(null);
        if (old != null) old.stop();
        field.set(null, null);
    }

    /** A new process-wide manager with an embedded grant for this bearer and scope. */
    private ThinCollectorManager manager(String bearer, String scope) throws Exception {
        dropManager();
        // The grant is configured before get, so the fresh instance is built with this bearer and
        // scope.
        EmbeddedCollector.configure(context, () -> new CollectorAuthorization.Grant(true,
                bearer, Long.MAX_VALUE, ReceiverApi.ENDPOINT, scope));
        ThinCollectorManager manager = ThinCollectorManager.get(context);
        manager.start();
        return manager;
    }

    /** One length-prefixed frame, handed to the forwarder in chunks of at most split bytes. */
    private static void frame(String command, String body, int split) {
        byte[] json = ("{\"command\":\"" + command + "\",\"body\":" + body + "}")
                .getBytes(StandardCharsets.UTF_8);
        // A 4-byte big-endian length, ByteBuffer's default order, followed by the JSON.
        byte[] frame = ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
        for (int at = 0; at < frame.length; at += split) {
            int length = Math.min(split, frame.length - at);
            // Each chunk gets a 24-byte header of three longs: two fixed values and the current
            // time. With split 20, one frame spans many chunks, so the forwarder must join them.
            NativeForwarder.offerCollectorChunk(ByteBuffer.allocate(24 + length).putLong(7)
                    .putLong(1).putLong(System.currentTimeMillis()).put(frame, at, length).array());
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 s, then asserts once more so a timeout fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** The app's way: access, AutoCollector's START intent, the service and its tun stand-in. */
    @Test
    @Config(shadows = VpnBuilderStandIn.class)
    public void appStartsCollectionThroughTheVpnService() throws Exception {
        String member = "fay" + WebsiteStandIn.token(4);
        CookieManager.getInstance().setCookie(WebsiteStandIn.SITE + "/", site.signIn(member, true));
        // A null prepare result means VPN consent is already given, so the app need not ask for
        // it.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.readygo.barrel.gp";
        shadowOf(context.getPackageManager()).installPackage(game);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] start = new Intent[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Other services may start first, so the queue is drained until the START action turns
            // up, idling the main looper each round.
            for (Intent next; start[0] == null
                    && (next = shadowOf(context).getNextStartedService()) != null; ) {
                if (ForwardingVpnService.ACTION_START.equals(next.getAction())) start[0] = next;
            }
            return start[0] != null;
        });
        ForwardingVpnService service = Robolectric.buildService(ForwardingVpnService.class, start[0])
                .create().startCommand(0, 1).get();
        // The VPN must allow only the installed game package.
        assertEquals(List.of("com.readygo.barrel.gp"), VpnBuilderStandIn.established.allowedApplications);
        assertTrue(VpnBuilderStandIn.established.detachedFd >= 0);

        // The map arrives in 20-byte chunks and the profile in one, covering both paths.
        frame("world.get.new", MAP, 20);
        frame("get.new.user.info", PROFILE, 1000);
        ThinCollectorManager manager = ThinCollectorManager.get(context);
        // The map batch, the individual profile batch and the player-stats batch.
        waitFor(() -> manager.status().confirmedBatches == 3);
        CollectorStatus status = manager.status();
        assertEquals("Collecting game observations", status.state());
        assertEquals(3, status.session.captures);
        assertTrue(status.recentProfiles,
                status.recentProfiles.startsWith("Rose  |  UID 123456\nWebsite confirmed"));
        String received = "";
        for (JSONObject batch : receiver.batches(site.collector.scope(member))) received += batch;
        // The point keeps only x and y; the secret and the profile email are dropped.
        assertTrue(received, received.contains("{\"x\":4,\"y\":5}"));
        assertTrue(received, !received.contains("secret") && !received.contains("r@x"));

        boolean[] detected = new boolean[1];
        // 321 is the map's serverId; detected keeps the first true, so later offers cannot undo
        // it.
        waitFor(() -> detected[0] || (detected[0] = NativeForwarder.offerWorldGetNewDetected(321)));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(1001);
        assertEquals("world.get.new detected in memory. Count: 1",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onRevoke();
        assertEquals("Forwarding is stopped.", ForwardingVpnService.latestStatus);
        // After revoke, offers must stop being taken.
        waitFor(() -> !NativeForwarder.offerWorldGetNewDetected(321));
    }

    @Test
    public void unmatchedReceiptRetriesAndRejectedReceiptDropsTheBatch() throws Exception {
        ThinCollectorManager manager = manager("bearer-a", "scope-a");
        waitFor(() -> manager.status().receiver.startsWith("HTTP 200; ready"));
        receiver.storageAvailable(false);
        frame("world.get.new", MAP, 1000);
        // With storage down, the receiver answers 503 and the receipt does not match, so the batch
        // waits.
        waitFor(() -> manager.status().lastRejection
                .equals("Ordinary HTTP 503; storage_unavailable; acknowledgement did not match"));
        assertEquals("Upload connection needs attention", manager.status().state());
        assertEquals(1, manager.status().waitingObservations);

        receiver.storageAvailable(true);
        // With profile_info_version advertised as null, the profile batch gets 422 and is dropped,
        // while the waiting map batch retries.
        receiver.advertise("profile_info_version", null);
        frame("get.new.user.info", PROFILE, 1000);
        waitFor(() -> manager.status().lastRejection
                .equals("Individual profile HTTP 422; server_requirements_not_met"));
        // The retried map batch is accepted; the rejected profile batch is gone.
        waitFor(() -> manager.display().contains("Individual profile batches rejected  1")
                && manager.display().contains("Individual profile receiver  "
                + "Waiting for receiver support")
                && manager.display().contains("\nAcknowledged batches  1"));
    }

    @Test
    public void protobufReaderReadsFieldsAndRefusesTruncatedInput() {
        // Protobuf wire format: 0x08 is field 1 as a varint, and 0x96 0x01 reads 22 plus 1×128,
        // giving 150. Next, 0x12 is field 2 with two length-delimited bytes, and 0x1d is field 3
        // as a 4-byte fixed value.
        List<CollectorProtocol.Field> fields = CollectorProtocol.fields(new byte[]{
                0x08, (byte) 0x96, 0x01, 0x12, 0x02, 'h', 'i', 0x1d, 1, 0, 0, 0});
        assertEquals(3, fields.size());
        assertEquals(1, fields.get(0).id);
        assertEquals(150, fields.get(0).value);
        assertEquals(2, fields.get(1).wire);
        assertEquals("hi", new String(fields.get(1).bytes, StandardCharsets.UTF_8));
        assertEquals(5, fields.get(2).wire);
        assertEquals(1, fields.get(2).value);
        // Refused inputs: an unfinished varint, a length past the end, a short fixed32, wire type
        // 3, and field number 0.
        for (byte[] bad : new byte[][]{{0x08, (byte) 0x96}, {0x12, 0x05, 'a'}, {0x1d, 1, 0},
                {0x0b}, {0x00, 0x01}}) {
            assertThrows(IllegalArgumentException.class, () -> CollectorProtocol.fields(bad));
        }
    }

    @Test
    public void savedBatchesSurviveTheSameBindingOnly() throws Exception {
        // Storage stays down for the whole test, so the batch is never acknowledged and stays
        // saved.
        receiver.storageAvailable(false);
        ThinCollectorManager first = manager("bearer-a", "scope-a");
        frame("world.get.new", MAP, 1000);
        waitFor(() -> first.status().lastRejection.startsWith("Ordinary HTTP 503"));
        first.stop();

        // The same bearer and scope reload the saved batch and its one observation.
        ThinCollectorManager second = manager("bearer-a", "scope-a");
        waitFor(() -> second.status().pendingBatches == 1
                && second.status().waitingObservations == 1);
        second.stop();

        // A different binding loads nothing and leaves the saved map folder empty.
        ThinCollectorManager third = manager("bearer-b", "scope-b");
        waitFor(() -> third.status().storage.equals("Pending uploads saved privately on this phone"));
        assertEquals(0, third.status().pendingBatches);
        File saved = new File(context.getNoBackupFilesDir(), "collector-pending-v1/map");
        assertEquals(0, saved.list().length);
    }
}
