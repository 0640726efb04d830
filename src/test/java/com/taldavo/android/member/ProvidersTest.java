/*
 * Drives a signed-in member through a practice's providers screens under Robolectric. The tests
 * cover the list with its colour-coded availability, the schedule tab and its date picker, search,
 * a provider's detail screen with messaging and video visits, the first-available card and the
 * dependents-sharing screen. Each test starts a Host, signs in and opens a practice by its visible
 * name. It then checks texts, text colours, intent extras and the fake backend's request log and
 * account JSON. The default time zone is set to one fixed zone for every test and restored after
 * it, so expected dates computed in that zone match what the app shows.
 */
package com.taldavo.android.member;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.providers.AppointmentTimeButton;
import com.taldavo.android.member.activity.providers.ShareDependentsActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A practice's providers: search, a provider's details, the first available provider, and sharing dependents with the other parent. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * One zone serves as the device default and for computing every expected day and instant, so
     * the two always agree.
     */
    private static final ZoneId JANES_ZONE = ZoneId.of("America/New_York");

    private Host host;

    /**
     * The JVM default zone from before the override, kept so tearDown can put it back.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        // The device is where Jane lives, in her time zone (the date picker works in the device's).
        deviceZone = TimeZone.getDefault();
        // java.util and android.icu keep separate default zones; both are set so code using either
        // API sees the same zone.
        TimeZone.setDefault(TimeZone.getTimeZone(JANES_ZONE));
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(JANES_ZONE.getId()));
    }

    @After
    public void tearDown() {
        // Restored in both APIs, mirroring setUp, so later tests run in the original zone.
        TimeZone.setDefault(deviceZone);
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(deviceZone.getID()));
        host.stop();
    }

    /** The list row showing this text (within a part of the screen). */
    private View row(String text) {
        // Searches the current activity's whole window.
        return row(host.current().getWindow().getDecorView(), text);
    }

    private View row(View within, String text) {
        // Climbs from the view with the text up to the child sitting directly in an AdapterView,
        // which is the list row; if no ancestor is an AdapterView, the loop ends in an exception
        // rather than returning.
        View view = host.viewWithText(within, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private int availabilityColour(String name) {
        // Reads the colour the availability label in that provider's row is drawn with.
        return ((TextView) row(name).findViewById(R.id.practice_providers_list_item_provider_availability)).getCurrentTextColor();
    }

    private int colour(int id) {
        // Resolves the colour resource to the same ARGB int that getCurrentTextColor returns, so
        // the two can be compared.
        return ContextCompat.getColor(host.app, id);
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void practiceListsProvidersByAvailabilityAndSchedulesTheirAppointmentTimes() {
        host.logIn();
        host.clickText("TaldaVo Pediatrics");
        host.current(ShowPracticeProvidersActivity.class);
        assertTrue(host.shows("Care for your children."));
        // A busy provider's label shows the number of patients waiting instead of a plain
        // availability word.
        assertEquals("2 patients waiting", ((TextView) row("Eli Brooks").findViewById(R.id.practice_providers_list_item_provider_availability)).getText().toString());
        // The four providers cover the four availability states, and each must use its own colour
        // resource.
        assertEquals(colour(R.color.provider_available), availabilityColour("Dana Park"));
        assertEquals(colour(R.color.provider_busy), availabilityColour("Eli Brooks"));
        assertEquals(colour(R.color.provider_phone_available), availabilityColour("Fay Moreno"));
        assertEquals(colour(R.color.provider_unavilable), availabilityColour("Hana Ito"));

        // The schedule shows the first day with open times: tomorrow, in the member's time zone.
        host.clickText("Schedule");
        // Tomorrow is taken in the member's zone, not UTC: at 22:00 in New York it is already
        // 03:00 the next day in UTC, which would put the expected day one later.
        LocalDate tomorrow = LocalDate.now(JANES_ZONE).plusDays(1);
        DateFormat full = DateFormat.getDateInstance(DateFormat.FULL, Locale.US);
        full.setTimeZone(TimeZone.getTimeZone(JANES_ZONE));
        // The formatter and the start-of-day instant use the same zone, so the formatted text
        // names exactly that day.
        String day = full.format(Date.from(tomorrow.atStartOfDay(JANES_ZONE).toInstant()));
        assertTrue(host.shows(day));
        // The schedule tab is the selector's parent, so looking up rows within it skips the same
        // provider listed in the other tab.
        View scheduleTab = (View) host.find(R.id.appointment_time_selector).getParent();
        View hana = row(scheduleTab, "Hana Ito");
        // Five appointment times match the five half-hour buttons checked below, from 1:00 PM to
        // 3:00 PM.
        assertEquals("5 appointment times", ((TextView) hana.findViewById(R.id.practice_providers_list_item_provider_appt_availability)).getText().toString());
        assertTrue(host.shows("3 appointment times"));

        // The click goes to the row's inner layout view rather than through the AdapterView.
        hana.findViewById(R.id.practice_providers_list_item_layout).performClick();
        host.settle();
        host.current(ShowProviderDetailActivity.class);
        assertTrue(host.shows("Appointment times for " + day));
        AppointmentTimeButton first = (AppointmentTimeButton) host.viewWithText("1:00 PM");
        // 13:00 tomorrow in the member's zone, as epoch milliseconds, must equal the button's
        // time, so the slot keeps the right instant and not just the clock text.
        assertEquals(tomorrow.atTime(13, 0).atZone(JANES_ZONE).toInstant().toEpochMilli(), first.getAppointmentTime().getTimeInMillis());
        assertEquals("Hana", first.getProvider().getFirstName());
        for (String time : new String[] {"1:30 PM", "2:00 PM", "2:30 PM", "3:00 PM"}) {
            assertTrue(host.viewWithText(time) instanceof AppointmentTimeButton);
        }

        // Another day: only Dr. Park has open times the day after tomorrow.
        host.back();
        View selector = host.find(R.id.appointment_time_selector);
        // The date picker is opened by dispatching a bare ACTION_UP touch event at (0, 0), with
        // zero times, to the selector.
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.settle();
        // DatePickerDialog counts months from zero, hence getMonthValue() - 1 below: March, value
        // 3, is passed as 2.
        LocalDate later = tomorrow.plusDays(1);
        ((DatePickerDialog) host.dialog()).updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        ((DatePickerDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles after the positive button so the list has reloaded for the new day before it is
        // read.
        host.settle();
        // The tab is looked up again after the date change rather than reusing the earlier
        // reference.
        scheduleTab = (View) host.find(R.id.appointment_time_selector).getParent();
        assertEquals("3 appointment times", ((TextView) row(scheduleTab, "Dana Park").findViewById(R.id.practice_providers_list_item_provider_appt_availability)).getText().toString());
        assertTrue(host.shows(full.format(Date.from(later.atStartOfDay(JANES_ZONE).toInstant()))));
        // The first and last index are equal only when the name occurs at most once among the
        // screen's texts, so this provider is no longer listed in the schedule tab.
        assertTrue(host.texts().indexOf("Hana Ito") == host.texts().lastIndexOf("Hana Ito"));
    }

    @Test
    public void searchFindsProvidersByNameOrSpecialtyAndRefusesShortQueries() {
        host.logIn();
        host.clickText("TaldaVo Pediatrics");
        host.clickText("Search");
        // A specialty word matches providers from the practice's providers endpoint, and the
        // results replace the availability header.
        host.search("pediatrics");
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/providers/practice/enc-practice-2"));
        assertTrue(host.shows("Dana Park") && host.shows("Eli Brooks") && !host.shows("Available now"));

        // A two-character query is refused with a notice; three characters is the minimum.
        host.search("pa");
        assertTrue(host.shows("Please enter at least 3 characters to search."));
        host.clickText("OK");
        host.search("ito");
        assertTrue(host.shows("Hana Ito") && !host.shows("Dana Park"));
        host.search("cardiology");
        assertTrue(host.shows("No providers match your search."));

        // Back closes the search field first, then leaves the results.
        host.back();
        // The first Back hides the query text but keeps the empty result message on screen.
        assertTrue(host.shows("No providers match your search.") && !host.shows("cardiology"));
        host.back();
        assertTrue(host.shows("Available now") && host.shows("Dana Park"));
    }

    @Test
    public void providerDetailsOpenAMessageToTheProviderAndStartAVisitOnWifi() {
        host.logIn();
        host.clickText("TaldaVo Pediatrics");
        host.clickText("Dana Park");
        host.current(ShowProviderDetailActivity.class);
        // Each expected text is also the assertion message, so a failure names the missing text.
        for (String text : new String[] {"Dana Park", "Pediatrics", "Available", "Cost of visit: $39.00", "English, Korean", "Lakeside University, 2010"}) {
            assertTrue(text, host.shows(text));
        }

        host.clickText("Send a secure message");
        // The provider reaches the message screen as a Parcelable extra named "provider".
        Provider to = host.current(NewMessageActivity.class).getIntent().getParcelableExtra("provider");
        assertEquals("prov-dana", to.getId().getPersistentId());
        host.back();

        // On mobile data a video visit is refused; on Wi-Fi it starts with this provider.
        host.clickText("Talk now");
        assertTrue(host.shows("A Wi-Fi connection is required for video visits. Please connect to Wi-Fi and try again."));
        host.clickText("OK");
        // Switching the host to Wi-Fi lets the same button start the visit instead of showing the
        // notice.
        host.wifi(true);
        host.clickText("Talk now");
        Activity visit = host.current(StartVisitActivity.class);
        assertEquals("prov-dana", ((Provider) visit.getIntent().getParcelableExtra("provider")).getId().getPersistentId());
        // Starting the visit also sends the speedPassEligibility request.
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/vidyoEngagement/speedPassEligibility"));
    }

    /** Back after a notice closes, by its button or by Back, leaves the screen. */
    @Test
    public void backAfterANoticeClosesLeavesTheScreen() {
        host.logIn();
        host.clickText("TaldaVo Pediatrics");
        host.clickText("Dana Park");
        host.current(ShowProviderDetailActivity.class);
        host.clickText("Talk now");
        host.clickText("OK");
        // Here the notice was closed with OK, so this Back leaves the detail screen.
        host.back();
        host.current(ShowPracticeProvidersActivity.class);

        host.clickText("Dana Park");
        host.clickText("Talk now");
        // Here Back closes the open notice, which must leave no dialog and keep the detail screen;
        // only the next Back leaves it.
        host.back();
        assertNull(host.dialog());
        host.current(ShowProviderDetailActivity.class);
        host.back();
        host.current(ShowPracticeProvidersActivity.class);
    }

    @Test
    public void firstAvailableStartsAVisitForThePracticesOnDemandSpecialty() {
        host.logIn();
        host.clickText("TaldaVo Urgent Care");
        assertTrue(host.shows("See the first available provider"));
        // With the first available card shown, providers' availability is in the plain colour.
        assertEquals(colour(R.color.provider_default), availabilityColour("Ann Lee"));

        // The button starts the visit with the practice's on-demand specialty and
        // showFirstAvailable set to true.
        host.click(R.id.practice_providers_get_started_btn);
        Activity visit = host.current(StartVisitActivity.class);
        assertEquals("Urgent care", ((OnDemandSpecialty) visit.getIntent().getParcelableExtra("onDemandSpecialty")).getName());
        assertTrue(visit.getIntent().getBooleanExtra("showFirstAvailable", false));
    }

    @Test
    public void memberSharesChosenDependentsWithTheOtherParent() {
        // This account has a pending share request, so signing in lands on the sharing screen
        // instead of the practice list.
        host.logIn("pat.rivera", "Share-Kids-5");
        host.current(ShareDependentsActivity.class);
        assertTrue(host.shows("Chris J. Rivera has asked to share your dependents"));

        // Granting access with no dependent checked is refused with a notice.
        host.clickText("Grant access");
        assertTrue(host.shows("Please select at least one dependent to share."));
        host.clickText("OK");
        ((CheckBox) row("Mia Rivera").findViewById(R.id.dependent_item_checkbox)).performClick();
        // With one dependent checked, the other parent's account receives exactly that one and the
        // pending request list is emptied.
        host.clickText("Grant access");
        host.current(ShowPracticeProvidersActivity.class);

        JsonArray chrisDependents = host.backend.accountByKey("acct-chris").getAsJsonArray("dependents");
        assertEquals(1, chrisDependents.size());
        assertEquals("Mia", chrisDependents.get(0).getAsJsonObject().get("firstName").getAsString());
        assertEquals(0, host.backend.accountByKey("acct-pat").getAsJsonArray("linkDependentRequests").size());
    }
}
