/*
 * Checks start-up: PlatformSDK.Init puts the float ball on the game activity and warns on a second
 * init, and the Login URL carries the game id and the install channel. The channel comes from the
 * APK named by the application's sourceDir. So install writes a tiny APK, with an optional Walle
 * channel entry, to a temp file and points sourceDir at it before the SDK reads it.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.garsaren.sdk.PlatformSDK;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Installs an APK as the app's own; with a channel, Walle's entry in its signing block. */
    private static void install(String channel) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[] {1, 2, 3});
        }
        byte[] apk = zip.toByteArray();
        if (channel != null) {
            ByteBuffer in = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN);
            // ZipOutputStream writes no archive comment, so the 22-byte end record is the file's
            // last bytes, and its central-directory offset sits 16 bytes into it, at length minus
            // 6.
            int centralDirectory = in.getInt(apk.length - 6);
            byte[] value = ("{\"channel\":\"" + channel + "\"}").getBytes(StandardCharsets.UTF_8);
            // The size counts everything after the leading size field: pair length 8, id 4, the
            // value, trailing size 8 and magic 16. For store-a the value is 21 bytes, so the size
            // is 57 and the whole block takes 65.
            long blockSize = 8 + 4 + value.length + 8 + 16;
            ByteBuffer block = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
            // A pair's length covers its id and value, here 4 plus the value's length.
            block.putLong(blockSize).putLong(4 + value.length).putInt(0x71777777).put(value)
                    .putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            ByteBuffer signed = ByteBuffer.allocate(apk.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
            // The block goes right before the central directory, which is where WalleChannelReader
            // looks for it.
            signed.put(apk, 0, centralDirectory).put(block.array()).put(apk, centralDirectory, apk.length - centralDirectory);
            // The central directory has moved back by the block's length, so the end record's
            // offset field, still 6 bytes from the end, is raised by the same amount.
            signed.putInt(signed.capacity() - 6, centralDirectory + block.capacity());
            apk = signed.array();
        }
        File file = File.createTempFile("game", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        // WalleChannelReader opens the file named by sourceDir, so pointing sourceDir here makes
        // this APK the installed one.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
    }

    @Test
    public void initSetsUpTheBallOnTheGameAndLoginCarriesGameAndChannel() throws Exception {
        install("store-a");
        Activity game = Platform.startGame();
        assertSame(game, FloatBallManager.getInstance().getFloatBall().getContext());

        PlatformSDK.JustInit();
        // A second init is expected to log a warning under the tag JGGSDK.
        assertTrue(ShadowLog.getLogsForTag("JGGSDK").stream().anyMatch(log -> log.msg.contains("initialized twice")));

        PlatformSDK.Login();
        String uri = Platform.nextStarted().getStringExtra("uri");
        // The channel read from the APK travels as the login page's attributionId.
        assertTrue(uri, uri.endsWith("/login/?gameId=rp-prd&attributionId=store-a"));
    }

    @Test
    public void adIdIsTheApksChannelOrNull() throws Exception {
        // The activity is only constructed, not set up, and startGame is not called; the channel
        // is still expected to be read.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        install("store-b");
        assertEquals("store-b", PlatformSDK.GetADID());
        install(null);
        // A plain zip has no signing block, so no channel is found.
        assertNull(PlatformSDK.GetADID());
    }
}
