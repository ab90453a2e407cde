/*
 * Checks device jobs of the activity: the battery level, an encrypted card vault kept in shared
 * preferences, copying with a timed clipboard clear, the secure-window flag and a haptic tap. Each
 * test gets a fresh activity from PandaHost.start, invokes a job by name with PandaHost.call and
 * reads the page's answer with lastAnswer. The vault is inspected and tampered with directly
 * through its preferences file, and clipboard timing is driven by idling the main looper.
 */
package com.jallenia.assets;

import static com.jallenia.assets.stubs.PandaHost.call;
import static com.jallenia.assets.stubs.PandaHost.lastAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;

import com.jallenia.assets.stubs.PandaHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battery, card vault, copying, sensitive screen and haptic tap through PandaDevice, the vault on the AndroidKeyStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = PandaHost.start();
    }

    /**
     * Same file name and mode that the vault writes to, so tests can read stored entries and plant
     * copies.
     */
    private SharedPreferences vault() {
        return activity.getSharedPreferences("panda_assets_secure_cards", Context.MODE_PRIVATE);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void batteryIsScaledOrUnknown() throws Exception {
        // No battery broadcast has been sent yet, so the percent is unknown and comes back as -1.
        assertEquals(-1, call(activity, "getBatteryPercent"));
        // A sticky broadcast stays readable afterwards; level 37 on a scale of 50 gives 37 * 100 /
        // 50 = 74.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(74, call(activity, "getBatteryPercent"));
    }

    @Test
    public void cardIsSavedEncryptedReadBackAndDeleted() throws Exception {
        call(activity, "saveCardSecret", "c1", "4111 1111 1111 1111", "2028-09");
        assertEquals("window.PandaCardSecretSaved(\"c1\");", lastAnswer(activity));
        // The stored value holds a ':' and not the digits, so the number is not kept as plain
        // text.
        String stored = vault().getString("c1", "");
        assertTrue(stored.contains(":"));
        assertFalse(stored.contains("4111111111111111"));
        // The read-back gives the digits without the spaces they were saved with, and the expiry
        // unchanged.
        call(activity, "requestCardSecret", "c1");
        assertEquals("window.PandaCardSecretResult(\"c1\",\"4111111111111111\",\"2028-09\");", lastAnswer(activity));
        // After deletion the read answers the error callback for the id, not empty fields.
        call(activity, "deleteCardSecret", "c1");
        call(activity, "requestCardSecret", "c1");
        assertEquals("window.PandaCardSecretError(\"c1\");", lastAnswer(activity));
    }

    @Test
    public void badCardInputStoresNothing() throws Exception {
        // Eight digits, month 13 and an empty id are each refused with the id echoed back, and
        // none of them leaves an entry in the vault.
        call(activity, "saveCardSecret", "c1", "4111 1111", "2028-09");
        assertEquals("window.PandaCardSecretError(\"c1\");", lastAnswer(activity));
        call(activity, "saveCardSecret", "c2", "4111111111111111", "2028-13");
        assertEquals("window.PandaCardSecretError(\"c2\");", lastAnswer(activity));
        call(activity, "saveCardSecret", "", "4111111111111111", "2028-09");
        assertEquals("window.PandaCardSecretError(\"\");", lastAnswer(activity));
        assertTrue(vault().getAll().isEmpty());
    }

    @Test
    public void payloadCopiedUnderAnotherIdDoesNotRead() throws Exception {
        call(activity, "saveCardSecret", "c1", "4111111111111111", "2028-09");
        // c1's stored text is copied under c2 unchanged; reading c2 must fail, so a stored value
        // works only under the id it was saved with.
        vault().edit().putString("c2", vault().getString("c1", "")).commit();
        call(activity, "requestCardSecret", "c2");
        assertEquals("window.PandaCardSecretError(\"c2\");", lastAnswer(activity));
    }

    @Test
    public void copiedNumberIsClearedAfterAMinuteUnlessReplaced() throws Exception {
        // Spaces are stripped before copying; after 59 s the number is still there, and at 60 s
        // the clip is replaced with empty text.
        call(activity, "copySensitiveText", "4111 1111 1111 1111");
        assertEquals("4111111111111111", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("4111111111111111", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());

        call(activity, "copySensitiveText", "4111111111111111");
        // A clip copied after the number is left alone when the 60 s timer fires.
        clipboard().setPrimaryClip(ClipData.newPlainText("", "copied since"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("copied since", clipboard().getPrimaryClip().getItemAt(0).getText().toString());

        // An 11-digit string never reaches the clipboard, so the earlier clip stays.
        call(activity, "copySensitiveText", "12345678901");
        assertEquals("copied since", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sensitiveScreenAndHapticTap() throws Exception {
        call(activity, "setSensitiveScreen", true);
        // FLAG_SECURE is set on true and cleared on false.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call(activity, "setSensitiveScreen", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // The tap is performed on the WebView as KEYBOARD_TAP.
        call(activity, "hapticTap");
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(PandaHost.webView(activity)).lastHapticFeedbackPerformed());
    }
}
