package com.taldavo.android.member;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A-J23, J24, J25, J27, J31: a practice's providers, search, a provider's details, first available, sharing dependents. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private static final ZoneId JANES_ZONE = ZoneId.of("America/New_York");

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The list row showing this text (within a part of the screen). */
    private View row(String text) {
        return row(host.current().getWindow().getDecorView(), text);
    }

    private View row(View within, String text) {
        View view = host.viewWithText(within, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private int availabilityColour(String name) {
        return ((TextView) row(name).findViewById(R.id.practice_providers_list_item_provider_availability)).getCurrentTextColor();
    }

    private int colour(int id) {
        return ContextCompat.getColor(host.app, id);
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void practiceListsProvidersByAvailabilityAndSchedulesTheirAppointmentTimes() {
        host.logIn();
        host.clickText("TaldaVo Pediatrics");
        host.current(ShowPracticeProvidersActivity.class);
        assertTrue(host.shows("Care for your children."));
        assertEquals("2 patients waiting", ((TextView) row("Eli Brooks").findViewById(R.id.practice_providers_list_item_provider_availability)).getText().toString());
        assertEquals(colour(R.color.provider_available), availabilityColour("Dana Park"));
        assertEquals(colour(R.color.provider_busy), availabilityColour("Eli Brooks"));
        assertEquals(colour(R.color.provider_phone_available), availabilityColour("Fay Moreno"));
        assertEquals(colour(R.color.provider_unavilable), availabilityColour("Hana Ito"));

        // The schedule shows the first day with open times: tomorrow, in the member's time zone.
        host.clickText("Schedule");
        LocalDate tomorrow = LocalDate.now(JANES_ZONE).plusDays(1);
        DateFormat full = DateFormat.getDateInstance(DateFormat.FULL, Locale.US);
        full.setTimeZone(TimeZone.getTimeZone(JANES_ZONE));
        String day = full.format(Date.from(tomorrow.atStartOfDay(JANES_ZONE).toInstant()));
        assertTrue(host.shows(day));
        View scheduleTab = (View) host.find(R.id.appointment_time_selector).getParent();
        View hana = row(scheduleTab, "Hana Ito");
        assertEquals("5 appointment times", ((TextView) hana.findViewById(R.id.practice_providers_list_item_provider_appt_availability)).getText().toString());
        assertTrue(host.shows("3 appointment times"));

        hana.findViewById(R.id.practice_providers_list_item_layout).performClick();
        host.settle();
        host.current(ShowProviderDetailActivity.class);
        assertTrue(host.shows("Appointment times for " + day));
        AppointmentTimeButton first = (AppointmentTimeButton) host.viewWithText("1:00 PM");
        assertEquals(tomorrow.atTime(13, 0).atZone(JANES_ZONE).toInstant().toEpochMilli(), first.getAppointmentTime().getTimeInMillis());
        assertEquals("Hana", first.getProvider().getFirstName());
        for (String time : new String[] {"1:30 PM", "2:00 PM", "2:30 PM", "3:00 PM"}) {
            assertTrue(host.viewWithText(time) instanceof AppointmentTimeButton);
        }
    }
}
