/*
 * Robolectric tests of the older screens, each test working through its own Host from setUp, with
 * the backend's request log and records used to see what the screens sent. The private helpers
 * build on one another. rows() reads the provider list's items, and chooseWho() uses it to find a
 * provider's position, scroll to it and get past ChooseWho. olderVideoVisit() makes a provider
 * free, logs in as pat.rivera, calls chooseWho() and completes BeforeYouBegin, ending on
 * VideoEngagementActivity. It returns host.lastVisit(), whose fields the video tests check after
 * VisitRoomApi acts as the provider and host.advance moves time past the screens' 30 s status
 * polls. Tests marked sw600dp run with the tablet layout, where a provider's details open beside
 * the list.
 */
package com.taldavo.android.member;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.appointments.AppointmentReminderDialogFragment;
import com.taldavo.android.member.activity.engagement.BeforeYouBeginActivity;
import com.taldavo.android.member.activity.engagement.ChooseWhoActivity;
import com.taldavo.android.member.activity.engagement.EDICheckBeforeEngagementActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ProviderDeclinedActivity;
import com.taldavo.android.member.activity.engagement.VideoEngagementActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.MessagesHomeActivity;
import com.taldavo.android.member.activity.providers.MatchmakerIntroActivity;
import com.taldavo.android.member.activity.providers.ShowProvidersActivity;
import com.taldavo.android.member.activity.setup.ForgotPasswordVerifyActivity;
import com.taldavo.android.member.activity.setup.NewPasswordActivity;
import com.taldavo.android.member.backend.VisitRoomApi;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.host.Host;
import com.taldavo.android.member.host.ShadowVideoEngagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The older generation of screens (ActionBarSherlock screens, the combined video visit, the older password
 * screens...). Nothing in the current screens starts them: each is started by its Intent, or by the older screen
 * that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {

    /**
     * Replaced for each test by setUp and stopped by tearDown.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The providers of the list screen, as its rows show them. */
    private String rows() {
        // Builds "First Last;" for each adapter item, casting items to Provider; for example "Ann
        // Lee;Ben Ortiz;" for two rows. An empty list gives "".
        ListView list = (ListView) host.find(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Provider provider = (Provider) list.getItemAtPosition(i);
            rows.append(provider.getFirstName()).append(' ').append(provider.getLastName()).append(';');
        }
        return rows.toString();
    }

    /**
     * Tests call this both before and after a step, to show that a request was sent by that step
     * and not earlier.
     */
    private boolean requested(String request) {
        return host.backend.log.contains(request);
    }

    @Test
    public void messagesHomeOpensTheInbox() {
        host.logIn();
        host.launch(new Intent(host.app, MessagesHomeActivity.class));
        // MessagesHomeActivity is launched directly by Intent, after logging in.
        assertTrue(host.shows("Inbox"));
        host.clickText("Inbox");
        host.current(InboxActivity.class);
    }

    @Test
    public void showProvidersListsTheProvidersOfTheStateAndFiltersThem() {
        host.logIn();
        host.launch(new Intent(host.app, MessagesHomeActivity.class));
        host.clickMenu(R.id.providers);
        host.current(ShowProvidersActivity.class);
        assertTrue(host.shows("Providers in MA"));
        // startsWith is used because only the first four providers are pinned down.
        assertTrue(rows().startsWith("Ann Lee;Ben Ortiz;Cara Singh;Dana Park;"));
        host.select(R.id.providers_view_filter, "Dermatology");
        // Choosing Dermatology fetches that specialty's providers, and the list narrows to Cara
        // Singh alone.
        assertTrue(requested("GET /restws/mem/entities/providers/new/DERMATOLOGY"));
        assertEquals("Cara Singh;", rows());
        host.clickMenu(R.id.messages);
        host.current(MessagesHomeActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void showProvidersOnATabletStartsAVisitFromTheDetailsPane() {
        host.logIn();
        host.launch(new Intent(host.app, MessagesHomeActivity.class));
        host.clickMenu(R.id.providers);
        host.clickText("Ann Lee");
        // On the tablet layout, both the list header and the chosen provider's cost are on screen
        // at once.
        assertTrue(host.shows("Providers in MA") && host.shows("Cost of visit: $49.00"));
        // Wi-Fi is switched on before Talk now because video visits refuse to start without it, as
        // the matchmaker test shows.
        host.wifi(true);
        // The Speed Pass check's answer reaches the details pane, which goes on with the visit.
        host.clickText("Talk now");
        host.current(ChooseWhoActivity.class);
    }

    /**
     * On a tablet, the older provider list's Talk now for this provider opens ChooseWho (the member's account shows
     * dependents); the member stays chosen and Continues.
     */
    private void chooseWho(String providerName) {
        host.launch(new Intent(host.app, MessagesHomeActivity.class));
        host.clickMenu(R.id.providers);
        // The row's position comes from rows(): in "Ann Lee;Ben Ortiz;Cara Singh;Dana Park;" Dana
        // Park is at 3. A name that is absent gives -1.
        host.scrollTo(android.R.id.list, java.util.Arrays.asList(rows().split(";")).indexOf(providerName));
        host.clickText(providerName);
        host.wifi(true);
        host.clickText("Talk now");
        host.current(ChooseWhoActivity.class);
        host.click(R.id.choose_who_ContinueBtn);
    }

    /**
     * Pat has no health plan and this provider sees her for free: from ChooseWho, with the terms (and the relationship,
     * where the provider's admittance asks for it) accepted, the visit starts at once on the older video screen.
     */
    private JsonObject olderVideoVisit(String providerId, String providerName) {
        // With memberCostValue 0 the visit needs no payment step, so Continue leads straight to
        // the video screen.
        host.record("providers", providerId).addProperty("memberCostValue", 0);
        host.logIn("pat.rivera", "Share-Kids-5");
        chooseWho(providerName);
        host.type(R.id.before_you_begin_phone_number_callback, "6175550144");
        host.click(R.id.before_you_begin_checkbox_TOU);
        // The relationship box is ticked only when it is shown; Dana Park's admittance shows it.
        if (host.find(R.id.before_you_begin_confirmRelationship_checkbox).isShown()) {
            host.click(R.id.before_you_begin_confirmRelationship_checkbox);
        }
        host.click(R.id.before_you_begin_btnContinue);
        // "No" answers the pharmacy question asked after Continue, and "OK" then dismisses the
        // first prompt on the video screen.
        host.clickText("No");
        host.current(VideoEngagementActivity.class);
        host.clickText("OK");
        return host.lastVisit();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void chooseWhoThenBeforeYouBeginSendTheVisitAndTheEligibilityCheckGoesOnToPayment() {
        host.logIn();
        chooseWho("Dana Park");
        // Talk now in chooseWho asks the backend about the member's connection with Dana Park
        // before BeforeYouBegin opens.
        assertTrue(requested("GET /restws/mem/entities/provider/enc-prov-dana/reviewConnection"));
        host.current(BeforeYouBeginActivity.class);
        // The terms image opens the privacy notice; back returns to the form with its state kept.
        host.click(R.id.before_you_begin_image_TOU);
        assertTrue(host.shows("Notice of privacy practices"));
        host.back();
        // The callback number, then the terms of use, are asked for before anything is sent.
        host.click(R.id.before_you_begin_btnContinue);
        // The callback number is required first: Continue only marks the field with an error.
        assertNotNull(((EditText) host.find(R.id.before_you_begin_phone_number_callback)).getError());
        host.type(R.id.before_you_begin_phone_number_callback, "6175550123");
        host.click(R.id.before_you_begin_btnContinue);
        assertTrue(host.shows("Please accept the terms of use to continue."));
        host.clickText("OK");
        host.click(R.id.before_you_begin_checkbox_TOU);
        // Dana Park's admittance asks the member to confirm the relationship.
        host.click(R.id.before_you_begin_btnContinue);
        assertTrue(host.shows("Please confirm that you have an existing relationship with Dana Park."));
        host.clickText("OK");
        host.click(R.id.before_you_begin_confirmRelationship_checkbox);
        host.click(R.id.before_you_begin_btnContinue);
        assertTrue(host.shows("Dana Park may prescribe medication. Do you want to choose a pharmacy?"));
        // Nothing is sent while the pharmacy question is still open; answering No sends the visit.
        assertFalse(requested("POST /restws/mem/entities/vidyoEngagement/"));
        host.clickText("No");
        // The visit request is the current intake's (served with it); Jane's plan is checked, on the check's
        // screen, with the account key of the visit's answer, until the cost is known.
        assertTrue(requested("POST /restws/mem/entities/vidyoEngagement/"));
        // The sent visit records the relationship confirmation ticked above.
        assertTrue(host.lastVisit().get("confirmedRelationship").getAsBoolean());
        host.current(EDICheckBeforeEngagementActivity.class);
        // Five seconds on the check screen let the eligibility answer arrive, and it goes on to
        // payment because Jane's visit costs money.
        host.advance(5000);
        host.current(PaymentInfoActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void videoEngagementJoinsTheAdmittedVisitAndTheMemberKeepsTalkingWhenTheProviderSuggestsEnding() {
        JsonObject visit = olderVideoVisit("prov-dana", "Dana Park");
        // Reaching the video screen must have created the screen's shadow.
        assertTrue(ShadowVideoEngagementActivity.isConstructed());
        String visitId = visit.getAsJsonObject("id").get("encryptedId").getAsString();

        // Admitted: the status (asked for every 30 s) brings the video account, the client signs in and joins the room.
        VisitRoomApi provider = new VisitRoomApi(host.backend);
        // Until the provider admits the visit, the screen only polls; the next 30 s poll then
        // joins the video room.
        provider.admit(visitId);
        host.advance(30000);
        assertTrue(requested("POST /vidyo/joinConference"));
        assertTrue(visit.has("memberConnectedAt"));

        // The provider suggests ending the visit; the member keeps talking (Back on the dialog).
        provider.suggestEnd(visitId);
        host.advance(30000);
        assertTrue(host.shows("Dana Park suggests ending the visit now. Do you want to end it?"));
        // Back on the suggestion dialog counts as declining it: the decline is recorded, the
        // dialog does not come back on the next poll, and the visit stays IN_PROGRESS.
        host.back();
        assertTrue(visit.get("endSuggestionDeclined").getAsBoolean());
        host.advance(30000);
        assertNull(host.dialog());
        assertEquals("IN_PROGRESS", visit.get("status").getAsString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void providerDeclinedTellsWhyAndCloses() {
        // Pat's free visit with Ann Lee waits on the older video screen until Ann Lee declines it.
        JsonObject visit = olderVideoVisit("prov-ann", "Ann Lee");
        // The decline and its note reach the screen on the next 30 s poll.
        new VisitRoomApi(host.backend).decline(visit.getAsJsonObject("id").get("encryptedId").getAsString(), "Please see your own doctor.");
        host.advance(30000);
        host.current(ProviderDeclinedActivity.class);
        assertTrue(host.shows("Ann Lee could not take your visit."));
        assertTrue(host.shows("Note from Ann Lee: Please see your own doctor."));
        host.click(R.id.provider_declined_ok);
        // OK closes the declined screen, whatever screen follows it.
        assertFalse(host.current() instanceof ProviderDeclinedActivity);
    }

    @Test
    public void forgotPasswordVerifyAsksForTheResetWithLastNameAndBirthDate() {
        // The app is started first so the forgot-password screen opens over it; makeIntent carries
        // the email address.
        host.launchApp();
        host.launch(ForgotPasswordVerifyActivity.makeIntent(host.app, "jane.doe@example.com"));
        host.click(R.id.forgot_pw_verify_button);
        assertNotNull(((EditText) host.find(R.id.forgot_pw_verify_last_name)).getError());
        host.type(R.id.forgot_pw_verify_last_name, "Doe");
        host.pickDate(R.id.forgot_pw_verify_dob, 1985, 4, 12);
        // While the last name was missing, no reset request went out.
        assertFalse(requested("PUT /restws/anon/entities/auth/resetPassword"));
        host.click(R.id.forgot_pw_verify_button);
        // The reset request is the current password recovery's (served with it).
        assertTrue(requested("PUT /restws/anon/entities/auth/resetPassword"));
    }

    @Test
    public void newPasswordRefusesAWeakPasswordThenChangesIt() {
        host.logIn();
        // Opened with the username and current password; the boolean is passed as false.
        host.launch(NewPasswordActivity.makeIntent(host.app, "jane.doe", "Sunny-Day-42", false));
        // "short" has 5 characters, below the 8-character minimum shown, so nothing is saved.
        host.type(R.id.new_password, "short");
        host.type(R.id.confirm_new_password, "short");
        host.click(R.id.new_password_done_btn);
        assertTrue(host.shows("At least 8 characters"));
        host.clickText("OK");
        host.type(R.id.new_password, "Brighter-Day-7");
        host.type(R.id.confirm_new_password, "Brighter-Day-7");
        host.click(R.id.new_password_done_btn);
        // A valid pair changes the stored password and closes the screen.
        assertEquals("Brighter-Day-7", host.backend.accountByKey("acct-jane").get("password").getAsString());
        assertFalse(host.current() instanceof NewPasswordActivity);
    }

    /** A confirmation that differs only in letter case is refused. */
    @Test
    public void newPasswordRefusesAConfirmationInAnotherCase() {
        host.logIn();
        host.launch(NewPasswordActivity.makeIntent(host.app, "jane.doe", "Sunny-Day-42", false));
        host.type(R.id.new_password, "Brighter-Day-7");
        host.type(R.id.confirm_new_password, "brighter-day-7");
        host.click(R.id.new_password_done_btn);
        // The case difference is caught by the screen itself: the stored password stays unchanged
        // and the error sits on the confirmation field.
        assertEquals("Sunny-Day-42", host.backend.accountByKey("acct-jane").get("password").getAsString());
        assertEquals("The passwords do not match.", ((EditText) host.find(R.id.confirm_new_password)).getError().toString());
    }

    @Test
    public void matchmakerIntroStartsTheVisitForTheSpecialty() {
        host.logIn();
        // The specialty is built from JSON in the same shape as the backend's ids, with
        // encryptedId and persistentId.
        OnDemandSpecialty specialty = new Gson().fromJson(
                "{\"id\": {\"encryptedId\": \"enc-ods-urgent\", \"persistentId\": \"ods-urgent\"}, \"name\": \"Urgent care\"}", OnDemandSpecialty.class);
        host.launch(MatchmakerIntroActivity.makeIntent(host.app, specialty));
        assertTrue(host.shows("Urgent care"));
        // Video visits need Wi-Fi.
        host.click(R.id.matchmaker_intro_button);
        assertTrue(host.shows("A Wi-Fi connection is required for video visits."));
        host.clickText("OK");
        host.wifi(true);
        host.click(R.id.matchmaker_intro_button);
        // The next screen is checked by name through host.screens rather than by its class.
        assertTrue(host.screens.contains("StartVisitActivity"));
    }

    @Test
    public void appointmentReminderStartsTheAppointment() {
        FragmentActivity home = (FragmentActivity) host.logIn();
        // The scheduled start is 300000 ms, or five minutes, from now.
        AppointmentReminder reminder = new Gson().fromJson("{\"engagementId\": {\"encryptedId\": \"enc-engagement-jane-2\", \"persistentId\": \"engagement-jane-2\"},"
                + " \"scheduledStartTimestamp\": " + (System.currentTimeMillis() + 300000) + "}", AppointmentReminder.class);
        AppointmentReminderDialogFragment.newInstance(reminder).show(home.getSupportFragmentManager(), "reminder");
        // settle lets the fragment show before its text is checked.
        host.settle();
        assertTrue(host.shows("Do you want to start it now?"));
        host.clickText("Start appointment");
        // Start appointment moves on to the appointment screen, checked by name.
        assertTrue(host.screens.contains("StartAppointmentActivity"));
    }
}
