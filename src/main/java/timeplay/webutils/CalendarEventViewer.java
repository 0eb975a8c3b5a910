/*
 * Downloads iCalendar-style text, keeps a fixed set of event fields and offers to add the event to
 * the device calendar after a confirmation dialog. _SaveCalenderEvent stores the dialog strings in
 * static fields, builds a new instance and fetches the URL with an Apache HTTP GET on the calling
 * thread. The body goes to handleCalendarEvent, which fills calEvent line by line, parses DTSTART
 * and DTEND into calStart and calEnd, and posts the dialog to the UI thread. Accepting it either
 * launches a calendar insert or edit intent or, below API 14, writes the event and a reminder
 * through the calendar provider. handleCalendarEventURL is a second path that reads the URL stream
 * on its own thread.
 */
package timeplay.webutils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CalendarEventViewer {
    /**
     * Holds the instance made by the latest _SaveCalenderEvent call; each call replaces it and
     * starts with an empty calEvent.
     */
    private static CalendarEventViewer cev = null;

    // Request code used when requesting READ_CALENDAR and WRITE_CALENDAR
    private static final int REQUEST_CALENDAR_PERMISSIONS = 2;

    Context context;
    Activity activity;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks ;
    /**
     * Set by both handle methods before any parsing, and read by hasAddedEvent.
     */
    private boolean handledCalendarEvent = false;
    /**
     * Row id of the event inserted through the provider; -1 means no insert yet, and
     * showCalendarEvent returns early on it.
     */
    private long lastInsertId = -1;
    /**
     * These static strings are shared by all instances; they are read when the dialog is built on
     * the UI thread, so a later _SaveCalenderEvent call overwrites them.
     */
    public static String dlgText = "";
    public static String dlgOK = "";
    public static String dlgCancel = "";
    public static String dlgTitle = "";

    /**
     * The parameter order is title, cancel, text, ok, which differs from the order of the dialog
     * parts they fill, so callers must pass them in exactly this order.
     */
    public static void _SaveCalenderEvent(String url, String title, String cancel, String text, String ok) {
        dlgText = text;
        dlgOK = ok;
        dlgTitle = title;
        dlgCancel = cancel;
        cev = new CalendarEventViewer(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity);
        cev.saveCalenderEventWithUrlUrl(url);
    }

    /**
     * Only these keys are kept from the input. Each starts as "", so a field absent from the text
     * reads back as "" rather than null.
     */
    HashMap<String, String> calEvent = new HashMap<String, String>(){{
        put("DTSTART", "");
        put("DTEND", "");
        put("DESCRIPTION", "");
        put("LOCATION", "");
        put("SUMMARY", "");
        put("RRULE", "");
        put("TRIGGER", "");
    }};

    /**
     * Null until extractDates runs, and null again when the matching field does not parse.
     */
    Calendar calStart = null;
    Calendar calEnd = null;

    public CalendarEventViewer(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Splits at the first colon and keeps all that follows, so "SUMMARY:Show" stores "Show" and a
     * value containing ':' stays whole. A key carrying parameters, such as "DTSTART;TZID=...",
     * does not match and is ignored. A repeated key keeps its last line's value.
     */
    private void extractCalendarField(String line) {
        String field[] = line.split(":", 2);

        // A line with no colon yields a single element, so the length check skips it.
        if (field.length > 1 && calEvent.containsKey(field[0])) {
            calEvent.put(field[0], field[1]);
        }
    }

    private void addEventToCalendar() {
        // requestPermissions returns at once without waiting for the user, so the dialog below is
        // shown whether or not access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestRuntimeCalenderPermission();

        // Posted to the UI thread because this can run on the download thread of
        // handleCalendarEventURL, and dialogs must be built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(dlgTitle);
                builder.setMessage(dlgText);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        dlgOK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // An os.name of "qnx" selects the plain edit intent with string
                                // dates; every other system takes the Android path.
                                if (System.getProperty("os.name").equals("qnx"))
                                    addEventToBB10();
                                else
                                    addEventToAndroid();

                            }
                        });

                // A null listener makes Cancel only dismiss the dialog, and nothing is added.
                builder.setNegativeButton(dlgCancel, null);
                builder.show();
            }
        });
    }

    private void addEventToBB10() {

        // Formats in the device's default zone, and the string carries no zone marker.
        SimpleDateFormat bb10Format =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Intent bb10Intent = new Intent(Intent.ACTION_EDIT);
        bb10Intent.addCategory(Intent.CATEGORY_DEFAULT);
        bb10Intent.setType("vnd.android.cursor.item/event");
        bb10Intent.putExtra("dtstart", calStart == null ? null : bb10Format.format(calStart.getTimeInMillis()))
                .putExtra("dtend", calEnd == null ? null : bb10Format.format(calEnd.getTimeInMillis()))
                .putExtra("title", calEvent.get("SUMMARY"))
                .putExtra("description", calEvent.get("DESCRIPTION"))
                .putExtra("eventLocation", calEvent.get("LOCATION"))
                .putExtra("rrule", calEvent.get("RRULE"));

        activity.startActivity(bb10Intent);
    }

    private void Reboot() {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        powerManager.reboot("Test");
    }


    private void addEventToAndroid() {
        // below API 14 the event is inserted directly through the calendar provider
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final ContentValues event = new ContentValues();
            // The event goes into the calendar whose row id is 1.
            event.put(CalendarContract.Events.CALENDAR_ID, 1);
            event.put(CalendarContract.Events.DTSTART, calStart.getTimeInMillis());
            event.put(CalendarContract.Events.DTEND, calEnd.getTimeInMillis());
            event.put(CalendarContract.Events.TITLE, calEvent.get("SUMMARY"));
            event.put(CalendarContract.Events.DESCRIPTION, calEvent.get("DESCRIPTION"));
            event.put(CalendarContract.Events.EVENT_LOCATION, calEvent.get("LOCATION"));
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            event.put(CalendarContract.Events.RRULE, calEvent.get("RRULE"));
            event.put(CalendarContract.Events.HAS_ALARM, 1);

            Uri eventsUri = Uri.parse(getCalendarUri("events"));
            Uri eventUri = context.getContentResolver().insert(eventsUri, event);

            if (eventUri != null) {

                // The provider returns the new row's URI, whose last segment is its id; for
                // example ".../events/42" gives 42, used for the reminder and the view intent.
                lastInsertId = Long.parseLong(eventUri.getLastPathSegment());

                Uri calendarsUri = Uri.parse(getCalendarUri("calendars"));

                Cursor cur = context.getContentResolver().query(calendarsUri, null,null,null,null);
                String [] cols = cur.getColumnNames();

                while (cur.moveToNext()) {
                    // get data for each column in the row
                    for (String col: cols) {
                        String param = cur.getString(cur.getColumnIndex(col));
                    }
                }
                cur.close();

                ContentValues value = new ContentValues();
                // The reminder is tied to the event through event_id, so it needs the id parsed
                // above.
                value.put("event_id", lastInsertId);
                // The alert fires 60 minutes before DTSTART.
                value.put("method", CalendarContract.Reminders.METHOD_ALERT);
                value.put("minutes", 60);

                Uri reminderUri = Uri.parse(getCalendarUri("reminders"));
                context.getContentResolver().insert(reminderUri, value);

                // Opens the event just inserted, using lastInsertId.
                showCalendarEvent();

            }
        }
        else { // openes up a calender complete with text

            // Both intents carry the same extras. Insert is preferred, and edit is used only when
            // no activity handles insert.
            Intent addEventIntent = createCalenderIntent(Intent.ACTION_INSERT);
            Intent editEventIntent = createCalenderIntent(Intent.ACTION_EDIT);

            PackageManager packageManager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();

            // Checking for a handler first avoids the ActivityNotFoundException that startActivity
            // throws when nothing can take the intent.
            if (packageManager.queryIntentActivities(addEventIntent, 0).size() > 0) {
                activity.startActivity(addEventIntent);
            } else if (packageManager.queryIntentActivities(editEventIntent, 0).size() > 0) {
                activity.startActivity(editEventIntent);
            } else {
                // This message uses fixed English text, not the strings passed in from Unity.
                AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
                alertDialog.setTitle("Calender not Installed");
                alertDialog.setMessage("No suitable calender app installed. Please install Google Calender.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Times go in as UTC milliseconds from calStart and calEnd; one that did not parse, as for an
     * all-day event, is left out and the calendar app's default stands.
     */
    Intent createCalenderIntent(String action) {
        Intent calIntent = new Intent(action);
        calIntent.setType("vnd.android.cursor.item/event");

        calIntent.putExtra(CalendarContract.Events.TITLE, calEvent.get("SUMMARY"));
        calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, calEvent.get("LOCATION"));
        calIntent.putExtra(CalendarContract.Events.DESCRIPTION, calEvent.get("DESCRIPTION"));
        calIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // The RRULE extra is added only when the rule has text, so the calendar app's default of
        // no repetition stands otherwise.
        if(!calEvent.get("RRULE").isEmpty() && calEvent.get("RRULE") != null) {
            calIntent.putExtra(CalendarContract.Events.RRULE, calEvent.get("RRULE"));
            Log.d("RRULE", "This is RRULE" + calEvent.get("RRULE"));
        }
        if (calStart != null)
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calStart.getTimeInMillis());
        if (calEnd != null)
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calEnd.getTimeInMillis());
        calIntent.putExtra(CalendarContract.Events.HAS_ALARM, 1);
        calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);

        return calIntent;
    }


    /**
     * The flag is set before parsing, so hasAddedEvent is true even if parsing fails or the user
     * cancels. Lines are split on CR LF as well as LF, so no "\r" stays in a value.
     */
    public void handleCalendarEvent(String calEventString) {
        handledCalendarEvent = true;
        Log.d("DevDebug", calEventString);

        String calLines[] = calEventString.split("\r?\n");

        for(String line : calLines)
            extractCalendarField(line);

        // Dates are parsed only after every line is read, so DTSTART and DTEND count wherever they
        // appear in the text.
        extractDates();

        addEventToCalendar();
    }

    private void extractDates() {
        // Each key is handled on its own, so HashMap iteration order does not matter. The put on
        // "RRULE" replaces an existing key's value without a structural change, so the loop raises
        // no ConcurrentModificationException.
        for (String key : calEvent.keySet()) {
            if (key.equals("DTSTART")) {
                calStart = parseCalDate(calEvent.get(key));
            } else if (key.equals("DTEND")) {
                calEnd = parseCalDate(calEvent.get(key));
            }
            else if ((key.equals("RRULE")) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                String value = calEvent.get(key);
                // For example, "FREQ=WEEKLY;COUNT=5;UNTIL=..." becomes "FREQ=WEEKLY;COUNT=5;". If
                // UNTIL opens the rule with no semicolon before it, the split finds nothing and
                // only a ";" is appended.
                if ( value.contains("UNTIL")) {
                    value = value.split(";UNTIL")[0];
                    value += ";";
                    calEvent.put("RRULE", value);
                }
            }
        }
    }

    public boolean hasAddedEvent() {
        return handledCalendarEvent;
    }

    public void handleCalendarEventURL(final String url) {
        handledCalendarEvent = true;
        Thread addToCal = new Thread( new Runnable() {
            public void run() {
                try {
                    URL calendar = new URL(url);
                    // Each line is passed to extractCalendarField as it is read, the same way
                    // handleCalendarEvent treats its split lines.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(calendar.openStream()));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            extractCalendarField(line);
                        }
                    } finally {
                        reader.close();
                    }

                    extractDates();
                    addEventToCalendar();
                    // This runs right after the dialog is posted, not after the user accepts it,
                    // so it opens an event only if lastInsertId was already set on this instance.
                    showCalendarEvent();
                }
                catch (Exception e) {
                    // Any failure, including a malformed URL or a read error, is only logged and
                    // the thread ends without showing a dialog.
                    e.printStackTrace();
                }
            }
        });

        addToCal.start();
    }

    private void showCalendarEvent() {
        if ( lastInsertId == -1)
            return;

        Uri uri = Uri.parse( getCalendarUri("events") + "/" + lastInsertId);
        Intent viewIntent = new Intent( Intent.ACTION_VIEW ).setData( uri );
        // context may be the application context, as set by _SaveCalenderEvent, and starting an
        // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.putExtra( CalendarContract.EXTRA_EVENT_BEGIN_TIME, calStart.getTimeInMillis())
                .putExtra( CalendarContract.EXTRA_EVENT_END_TIME, calEnd.getTimeInMillis());
        context.startActivity(viewIntent);
    }

    public Calendar parseCalDate(String date) {
        // Only the UTC form with a literal T and a trailing Z parses. A date-only value, a value
        // without Z or a missing field throws ParseException and yields null. Locale.CANADA fixes
        // the digit and symbol rules whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.CANADA);
        // The zone is set to GMT because the format treats Z as a literal; otherwise the time
        // would be read in the device zone and shifted.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date dateObject = sdf.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateObject);
            return cal;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void requestRuntimeCalenderPermission() {
        String[] calendarPermissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        // One missing permission triggers a request for both together, and the loop then stops so
        // only one request goes out.
        for (String permission : calendarPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, calendarPermissions, REQUEST_CALENDAR_PERMISSIONS);
                return;
            }
        }
    }

    private String getCalendarUri(String path) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
            return "content://calendar/" + path;

        return "content://com.android.calendar/" + path;
    }

     interface BB10HackFormSubmission{
        public void submitForm();
    }

    BB10HackFormSubmission webViewCallback;
    public void registerBB10HackFormSubmission(BB10HackFormSubmission callback) {
        this.webViewCallback = callback;
    }

    /**
     * Forwards to the callback registered through registerBB10HackFormSubmission, and does nothing
     * if none is set.
     */
    public void submitBB10Form() {
        if ( webViewCallback != null) {
            webViewCallback.submitForm();
        }
    }

    /**
     * The request blocks the calling thread until the response arrives. The no-cache header asks
     * caches on the way to fetch a fresh copy.
     */
    public void saveCalenderEventWithUrlUrl(String urlToDownload) {
        Log.d("DevDebug", "Url is " + urlToDownload);
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlToDownload);

        Log.d("DevDebug", "url is " + urlToDownload );
        request.setHeader("Cache-Control","no-cache");

        try {
            Log.d("DevDebug", "saveCalenderEventWithUrlUrl");
            final HttpResponse response = client.execute(request);
            onResponse(response, this);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // Code 0 is passed for every failure, and onError only logs the message, so a failed
            // download shows no dialog.
            onError(e.getMessage(), 0, this);
        }
        catch (IOException e) {
            e.printStackTrace();
            onError(e.getMessage(), 0, this);
        }
    }

    protected void onError(String errorMessage, int code, Object data) {
        Log.d("DevDebug", errorMessage);
    }

    protected void onResponse(HttpResponse response, Object data) {
        Log.d("DevDebug", "onResponse");
        Header[] header = response.getAllHeaders();
        for ( Header h: header) {
            Log.d("DevDebug", h.getValue());
        }
        try {
            Log.d("DevDebug", "Dev is the best!");
            final BasicResponseHandler handler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string and throws HttpResponseException
            // for a status of 300 or above, so only a successful response reaches parsing.
            String responseText = handler.handleResponse(response);
            handleCalendarEvent(responseText);

        }catch ( HttpResponseException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setToast(final String msg)
    {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
