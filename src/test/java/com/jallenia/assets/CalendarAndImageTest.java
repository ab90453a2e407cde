/*
 * Drives the activity's calendar and image-picker jobs under Robolectric and checks the script
 * each job evaluates back into the page. Calendar jobs go through PandaHost.call and write rows at
 * CalendarContract's URIs, so the tests read events and reminders back with plain content queries.
 * Each test gets a fresh activity from launch, and calendar permissions start ungranted, so tests
 * that need them grant them first. The picker test calls the WebView's chrome client directly and
 * feeds activity results back through the activity's shadow.
 */
package com.jallenia.assets;

import static com.jallenia.assets.stubs.PandaHost.call;
import static com.jallenia.assets.stubs.PandaHost.lastAnswer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jallenia.assets.stubs.PandaHost;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The calendar on its provider stand-in, and the page's image picker. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAndImageTest {
    /**
     * Both permissions are asked for together; syncWaitsForThePermissionAnswer checks that the
     * request lists exactly these two, in this order.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = PandaHost.start();
    }

    /**
     * Every sync uses the same request id s1 and the same fields with a due date of 2027-01-15;
     * only eventId varies, where "" asks for a new event.
     */
    private void sync(String eventId) throws Exception {
        call(activity, "syncCalendarEvent", "s1", "信用卡还款", "2027-01-15", "招商银行", 30, eventId);
    }

    /**
     * A null projection returns every column; callers must close the cursor, as reminders does
     * with try-with-resources.
     */
    private Cursor rows(Uri uri, String selection, String... arguments) {
        return activity.getContentResolver().query(uri, null, selection, arguments, null);
    }

    private int reminders(String eventId) {
        try (Cursor cursor = rows(CalendarContract.Reminders.CONTENT_URI, "event_id=?", eventId)) {
            return cursor.getCount();
        }
    }

    @Test
    public void syncAddsThenUpdatesANineOClockEvent() throws Exception {
        // Granted up front, so the sync runs at once instead of first asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(CALENDAR);
        // The events table starts empty, so the new event gets _id 1 and the answer carries "1".
        sync("");
        assertEquals("window.PandaCalendarResult(\"s1\",\"1\");", lastAnswer(activity));
        // Expected start is 09:00 on the due date in the JVM's default zone, so the check holds in
        // any zone; dtend is 3,600,000 ms, one hour, later.
        long start = LocalDate.of(2027, 1, 15).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try (Cursor event = rows(CalendarContract.Events.CONTENT_URI, "_id=?", "1")) {
            assertTrue(event.moveToFirst());
            assertEquals(start, event.getLong(event.getColumnIndexOrThrow("dtstart")));
            assertEquals(start + 3_600_000L, event.getLong(event.getColumnIndexOrThrow("dtend")));
            assertEquals("信用卡还款", event.getString(event.getColumnIndexOrThrow("title")));
        }
        assertEquals(1, reminders("1"));

        // Syncing with the existing id 1 answers the same id and still leaves one reminder, so an
        // update must not add a second reminder.
        sync("1");
        assertEquals("window.PandaCalendarResult(\"s1\",\"1\");", lastAnswer(activity));
        assertEquals(1, reminders("1"));

        // Id 99 has no row, so the sync makes a new event, id 2, instead of failing.
        sync("99");
        assertEquals("window.PandaCalendarResult(\"s1\",\"2\");", lastAnswer(activity));

        // Deleting event 2 must leave only event 1, counted with no selection.
        call(activity, "deleteCalendarEvent", "2");
        try (Cursor events = rows(CalendarContract.Events.CONTENT_URI, null)) {
            assertEquals(1, events.getCount());
        }
    }

    @Test
    public void syncWaitsForThePermissionAnswer() throws Exception {
        // No permission yet, so the sync asks for both and must not answer the page until the
        // result arrives.
        sync("");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CALENDAR, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(CALENDAR);
        // The shadow grant comes before the callback, so the shadow's permission state matches the
        // GRANTED results passed here.
        activity.onRequestPermissionsResult(request.requestCode, CALENDAR,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("window.PandaCalendarResult(\"s1\",\"1\");", lastAnswer(activity));

        // The second round reuses the first request's code; with both denied, the page gets the
        // permission error for s1 instead of an id.
        shadowOf(activity.getApplication()).denyPermissions(CALENDAR);
        sync("");
        activity.onRequestPermissionsResult(request.requestCode, CALENDAR,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("window.PandaCalendarError(\"s1\",\"未获得系统日历权限，请在系统设置中允许后重试\");", lastAnswer(activity));
    }

    @Test
    public void badDateAndNoWritableCalendarAreErrors() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(CALENDAR);
        // A slash-separated date must give an error for s1; only the callback prefix is checked,
        // not the message.
        call(activity, "syncCalendarEvent", "s1", "还款", "2027/01/15", "", 30, "");
        assertTrue(lastAnswer(activity).startsWith("window.PandaCalendarError(\"s1\","));
        // The update has no selection, so it hides every calendar and leaves none to write to.
        ContentValues hidden = new ContentValues();
        hidden.put(CalendarContract.Calendars.VISIBLE, 0);
        activity.getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, hidden, null, null);
        sync("");
        assertEquals("window.PandaCalendarError(\"s1\",\"手机中没有可写入的日历账户\");", lastAnswer(activity));
    }

    @Test
    public void imagePickerAnswersThePageOnce() {
        // A list's add method serves as each callback, so every answer the page would get lands in
        // first or second.
        WebView webView = PandaHost.webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(webView, first::add, null));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Action and type are joined so that one assertion checks both.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " image/*", picker.getAction() + " " + picker.getType());

        // Opening a second chooser while the first is still open answers the first callback with
        // null, so each callback is answered exactly once.
        assertTrue(chrome.onShowFileChooser(webView, second::add, null));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Uri image = Uri.parse("content://media/picked/7");
        // RESULT_OK with data hands the second callback an array holding just the picked uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, second.get(0));

        chrome.onShowFileChooser(webView, second::add, null);
        // A cancelled pick answers null, giving the second list its second entry.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(2, second.size());
        assertNull(second.get(1));
    }
}
