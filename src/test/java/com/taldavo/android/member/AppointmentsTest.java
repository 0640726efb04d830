/*
 * Exercises the appointment screens against a Host whose backend keeps per-account JSON. Helpers
 * read an account's appointments array and an entry's scheduledStartTimestamp, and memberTime
 * formats such a timestamp in the member's zone so the expected texts match what the screens
 * render. setUp also declares a front camera before each test. Tests log in, move by drawer or
 * visible text, and check both the screen reached and what the backend or the tracking helpers
 * imported from TrackingTest recorded.
 */
package com.taldavo.android.member;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentDetailActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static com.taldavo.android.member.TrackingTest.hitNames;
import static com.taldavo.android.member.TrackingTest.tuneEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member's appointments: the list, an appointment's details and its start when it is time, reminders, a requested time, a visit link. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        // Declares the front-camera system feature on Robolectric's shadowed package manager, so
        // PackageManager reports that feature as present for the whole test.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A time as the member sees it: in the member's time zone (jane's and sam's is New York). */
    private static String memberTime(String pattern, long time) {
        // Locale.US fixes day names, month names and the AM/PM marker in English on any machine;
        // the explicit zone, not the JVM default, decides the hour shown.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return format.format(new Date(time));
    }

    private JsonArray appointments(String accountKey) {
        return host.backend.accountByKey(accountKey).getAsJsonArray("appointments");
    }

    /**
     * appointment is an index into the account's stored array, not a position in the on-screen
     * list.
     */
    private long start(String accountKey, int appointment) {
        return appointments(accountKey).get(appointment).getAsJsonObject().get("scheduledStartTimestamp").getAsLong();
    }

    /** The drawer swiped open, then its Appointments item. */
    private void openAppointments() {
        host.openDrawer();
        host.clickText("Appointments");
        host.current(ShowAppointmentsActivity.class);
    }

    @Test
    public void appointmentsAreListedAndOneStartsWhenItIsTime() {
        host.logIn();
        openAppointments();
        // A row's expected text is its start in the short pattern, a newline, then provider and
        // specialty.
        assertTrue(host.shows(memberTime("EEE, MMM d 'at' h:mm a", start("acct-jane", 1)) + "\nWith Cara Singh, Dermatology"));
        assertTrue(host.shows(memberTime("EEE, MMM d 'at' h:mm a", start("acct-jane", 0)) + "\nWith Ann Lee, Primary care"));

        // Two days ahead: too early to start.
        host.clickText("With Ann Lee, Primary care");
        host.current(ShowAppointmentDetailActivity.class);
        assertTrue(host.shows("You are early for your visit."));
        assertTrue(host.shows("You can start your visit 10 minutes before its scheduled time."));
        // While it is early, the Start visit button is absent and only the waiting message shows.
        assertFalse(host.shows("Start visit"));
        host.back();

        // Starting in five minutes: it is time, but a video visit needs Wi-Fi.
        host.clickText("With Cara Singh, Dermatology");
        assertTrue(host.shows("Your visit is ready to begin."));
        // The detail screen shows the full date, then the time on a second line with the zone
        // abbreviation from pattern z, computed in New York time.
        assertTrue(host.shows(memberTime("EEEE, MMMM d, yyyy", start("acct-jane", 1)) + "\n" + memberTime("h:mm a z", start("acct-jane", 1))));
        // Wi-Fi is not reported on at this point, so the first start is refused with a dialog;
        // host.wifi(true) lets the second attempt through.
        host.clickText("Start visit");
        assertTrue(host.shows("A Wi-Fi connection is required for video visits."));
        host.clickText("OK");
        host.wifi(true);
        host.clickText("Start visit");
        // The appointment travels to StartVisitActivity as a Parcelable extra named appointment,
        // and its engagement id is compared in encrypted form.
        Appointment appointment = host.current(StartVisitActivity.class).getIntent().getParcelableExtra("appointment");
        assertEquals("enc-engagement-jane-2", appointment.getEngagementId().getEncryptedId());
    }

    @Test
    public void dueAppointmentsRemindTheMember() throws Exception {
        // Both of sam's appointments are due for their reminders: the first opens after login, the
        // other pops up when the app next polls for updates.
        host.logIn("sam.rivera", "Rainy-Night-17");
        // The reminder that opens right after login lands on the detail screen, and the provider
        // line identifies which appointment it is.
        host.current(ShowAppointmentDetailActivity.class);
        assertEquals("With Cara Singh", ((TextView) host.find(R.id.appointment_details_with)).getText().toString());
        host.advance(30000);
        // The dialog's text embeds the start of the account's entry 1, formatted with full day and
        // month names.
        assertTrue(host.shows("You have an appointment on " + memberTime("EEEE, MMMM d 'at' h:mm a", start("acct-sam", 1))
                + ". Do you want to start it now?"));
        host.clickText("Start appointment");
        // Accepting opens that appointment's detail screen; it is still ahead of its start window,
        // so the early message shows.
        host.current(ShowAppointmentDetailActivity.class);
        assertTrue(host.shows("With Ann Lee"));
        assertTrue(host.shows("You are early for your visit."));
    }

    @Test
    public void requestedAppointmentIsListedWithItsVisitAndItsTimeIsOfferedNoMore() {
        host.logIn();
        // Tomorrow, in Jane's time zone, Ann Lee's first open time: 9:00 AM.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        day.add(Calendar.DATE, 1);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        annLeesTimes();
        host.clickText("9:00 AM");
        host.current(RequestAppointmentActivity.class);
        assertTrue(host.shows(memberTime("EEEE, MMMM d 'at' h:mm a z", day.getTimeInMillis()) + "\nAnn Lee, Primary care"));
        // The phone field is emptied so that submit fails with the inline error, and the count of
        // 2 confirms that the failed submit created no appointment.
        host.type(R.id.request_appointment_phone_number, "");
        host.click(R.id.request_appointment_submit);
        assertEquals("Please enter a phone number.", ((EditText) host.find(R.id.request_appointment_phone_number)).getError().toString());
        assertEquals(2, appointments("acct-jane").size());
        host.type(R.id.request_appointment_phone_number, "6175550999");
        host.click(R.id.request_appointment_submit);
        assertTrue(host.shows("Your appointment request has been sent. A confirmation will be e-mailed to jane.doe@example.com."));
        assertTrue(hitNames(host).contains("Appointment Scheduled/Adult"));
        assertTrue(tuneEvents().containsKey("mobile_adultappointment"));
        // Closing the confirmation goes to the practice's provider list, not back to the provider
        // detail screen.
        host.clickText("Close");
        host.current(ShowPracticeProvidersActivity.class);
        // The new request is read at index 2, after the two existing ones, so a successful request
        // appends to the array.
        JsonObject requested = appointments("acct-jane").get(2).getAsJsonObject();
        assertEquals(day.getTimeInMillis(), requested.get("scheduledStartTimestamp").getAsLong());
        // Its visit waits for the appointment's start.
        assertEquals("SCHEDULED", host.record("engagements", requested.getAsJsonObject("engagementId").get("persistentId").getAsString())
                .get("status").getAsString());
        openAppointments();
        assertTrue(host.shows(memberTime("EEE, MMM d 'at' h:mm a", day.getTimeInMillis()) + "\nWith Ann Lee, Primary care"));

        // The time is taken now: it is offered no more.
        host.back();
        // The same provider's times are reopened after booking; checking that 10:30 AM still shows
        // proves the list loaded, so the absence of 9:00 AM means that slot was taken.
        annLeesTimes();
        assertTrue(host.shows("10:30 AM"));
        assertFalse(host.shows("9:00 AM"));
    }

    /** From home, the urgent care practice's schedule, then Ann Lee's details with her open times. */
    private void annLeesTimes() {
        host.clickText("TaldaVo Urgent Care");
        host.clickText("Schedule");
        // The search starts from the time selector's parent to find the provider's name text.
        View row = host.viewWithText((View) host.find(R.id.appointment_time_selector).getParent(), "Ann Lee");
        // Climbs from that text until its parent is the AdapterView, which makes row the list row
        // itself.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // The click goes to the row's inner layout, which carries the click handling.
        row.findViewById(R.id.practice_providers_list_item_layout).performClick();
        host.settle();
        host.current(ShowProviderDetailActivity.class);
    }

    @Test
    public void linkWithAnEngagementOpensTheAppointmentElseLogin() {
        // An explicit view intent for the visit URL, carrying engagementId as a query parameter,
        // is sent with no login first; 5000 ms of advance lets start-up finish before the check.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://member.example.com/visit?engagementId=enc-engagement-jane-2"),
                host.app, StartActivity.class));
        host.advance(5000);
        host.current(ShowAppointmentDetailActivity.class);
        assertTrue(host.shows("Hello, Jane!\nYour visit is ready to begin."));
        assertTrue(host.shows("With Cara Singh"));

        // An engagement id the backend doesn't know leads to login instead, and the log shows the
        // anonymous engagement lookup was posted.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://member.example.com/visit?engagementId=enc-engagement-gone"),
                host.app, StartActivity.class));
        host.advance(5000);
        host.current(LoginActivity.class);
        assertTrue(host.backend.log.contains("POST /restws/anon/entities/auth/engagement"));
    }
}
