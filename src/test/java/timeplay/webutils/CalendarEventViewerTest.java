/*
 * Checks CalendarEventViewer's path from an iCalendar event to the system's insert-event screen.
 * Before each test a local HTTP server starts; it serves the event at /event.ics and answers 404
 * for any other path. The event arrives through _SaveCalenderEvent, as text or as a URL, and is
 * confirmed in an alert dialog. The extras of the started intent must match the event's fields.
 * Calendar permissions are granted in setup, and only the tests that need one register a calendar
 * app.
 */
package timeplay.webutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventViewerTest {
    /**
     * Lines end in CRLF; the assertions expect every value without a trailing carriage return, and
     * RRULE whole with its semicolon.
     */
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n"
            + "DTSTART:20261224T190000Z\r\nDTEND:20261224T213000Z\r\nSUMMARY:Finale Night\r\n"
            + "DESCRIPTION:Doors open 7:30 pm\r\nLOCATION:Hall B\r\nRRULE:FREQ=WEEKLY;COUNT=3\r\n"
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";

    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        shadowOf(application).grantPermissions(CALENDAR);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system choose a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ICS.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/calendar");
            // Other paths get 404 but still receive the same body, so a rejected download must be
            // caught by its status code, not by an empty response.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/event.ics") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once so the port is freed before the next test.
        server.stop(0);
    }

    private void installCalendarApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.calendar";
        info.activityInfo.name = "com.example.calendar.EditEvent";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"), info);
    }

    private AlertDialog save(String path) {
        // The first and third arguments become the dialog's title and message, as the first test
        // checks.
        CalendarEventViewer._SaveCalenderEvent(url + path, "Add event", "Cancel", "Save it?", "OK");
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest dialog, which may be left over from an earlier call unless
        // ShadowAlertDialog was reset; null means none was ever shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent clickAndGetStarted(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click started no activity.
        return shadowOf(application).getNextStartedActivity();
    }

    private void assertInsertIntent(Intent intent) {
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("Finale Night", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Doors open 7:30 pm", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Hall B", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("FREQ=WEEKLY;COUNT=3", intent.getStringExtra(CalendarContract.Events.RRULE));
        assertEquals(Instant.parse("2026-12-24T19:00:00Z").toEpochMilli(),
                intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse("2026-12-24T21:30:00Z").toEpochMilli(),
                intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void downloadedCrLfEventOpensInsertScreenWithCleanValues() {
        installCalendarApp();
        AlertDialog dialog = save("/event.ics");
        assertEquals("Add event", shadowOf(dialog).getTitle());
        assertEquals("Save it?", shadowOf(dialog).getMessage());
        assertInsertIntent(clickAndGetStarted(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void calendarPermissionsAreRequestedOnlyWhenNotGranted() {
        save("/event.ics");
        // Both permissions were granted in setup, so nothing is requested.
        assertNull(shadowOf(UnityPlayer.currentActivity).getLastRequestedPermission());

        shadowOf(application).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        save("/event.ics");
        ShadowActivity.PermissionsRequest request = shadowOf(UnityPlayer.currentActivity).getLastRequestedPermission();
        // Denying just one of the two still requests both together.
        assertArrayEquals(CALENDAR, request.requestedPermissions);
    }

    @Test
    public void cancelMissingCalendarAppAndHttpErrorAddNothing() {
        installCalendarApp();
        // The negative button starts nothing.
        assertNull(clickAndGetStarted(save("/event.ics"), AlertDialog.BUTTON_NEGATIVE));

        shadowOf(application.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"), "com.example.calendar");
        assertNull(clickAndGetStarted(save("/event.ics"), AlertDialog.BUTTON_POSITIVE));
        // With no calendar app resolved, the positive button starts nothing and shows a further
        // dialog whose title is checked exactly as spelled.
        assertEquals("Calender not Installed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Reset so that save returns null unless the 404 download shows a new dialog, and it must
        // show none.
        ShadowAlertDialog.reset();
        assertNull(save("/missing.ics"));
    }

    @Test
    public void eventFromTextOrUrlOpensInsertScreen() throws Exception {
        installCalendarApp();
        Activity activity = UnityPlayer.currentActivity;
        CalendarEventViewer viewer = new CalendarEventViewer(activity, activity);
        // hasAddedEvent turns true as soon as the text is handled, before any button is clicked.
        assertFalse(viewer.hasAddedEvent());
        viewer.handleCalendarEvent(ICS);
        assertTrue(viewer.hasAddedEvent());
        assertInsertIntent(clickAndGetStarted((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE));

        ShadowAlertDialog.reset();
        // The URL is loaded off the calling thread, so the loop polls up to 100 times at 50 ms,
        // about five seconds, draining the looper until a dialog appears.
        new CalendarEventViewer(activity, activity).handleCalendarEventURL(url + "/event.ics");
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertInsertIntent(clickAndGetStarted((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void allDayEventOpensInsertScreenWithoutTimes() {
        installCalendarApp();
        Activity activity = UnityPlayer.currentActivity;
        new CalendarEventViewer(activity, activity).handleCalendarEvent(
                "BEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20261224\r\nSUMMARY:Finale Night\r\nEND:VEVENT\r\n");
        Intent intent = clickAndGetStarted((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Finale Night", intent.getStringExtra(CalendarContract.Events.TITLE));
        // A date-only start carries no UTC time, so no begin time is passed.
        assertFalse(intent.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
    }

    @Test
    public void parseCalDateTakesOnlyUtcDateTimes() {
        CalendarEventViewer viewer = new CalendarEventViewer(application, UnityPlayer.currentActivity);
        // A date without a time part does not parse and gives null.
        assertNull(viewer.parseCalDate("20261224"));
    }

    @Test
    public void toastAndFormCallback() {
        Activity activity = UnityPlayer.currentActivity;
        CalendarEventViewer viewer = new CalendarEventViewer(activity, activity);
        viewer.setToast("Event saved");
        assertEquals("Event saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        int[] submitted = {0};
        // With no callback registered yet this call does nothing, so only the call after
        // registration is counted.
        viewer.submitBB10Form();
        viewer.registerBB10HackFormSubmission(() -> submitted[0]++);
        viewer.submitBB10Form();
        assertEquals(1, submitted[0]);
    }
}
