/*
 * Runs sign-up from the tutorial's sign-up button through the form, the eligibility check and its
 * outcomes, checking screens, field errors and what lands in the host's backend data and request
 * log. setUp starts a host, launches the app and opens the form, so each test begins on
 * TellUsAboutYourselfActivity; tearDown stops the host. fillForm and name enter a person's
 * details, plan picks a health plan and subscriber ID, and account and count look up results in
 * backend data and the request log. Eligibility checks are moved forward by advancing the host's
 * clock in 20- or 40-second steps.
 */
package com.taldavo.android.member;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.setup.AccountNotFoundBecauseNoDTCActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanErrorBestEffortActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.ExistingAccountMobileEnrolledActivity;
import com.taldavo.android.member.activity.setup.ExistingAccountWebEnrolledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.activity.setup.MultipleMatchActivity;
import com.taldavo.android.member.activity.setup.PartialMatchActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.host.Host;
import com.tune.Tune;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldavo.android.member.TrackingTest.fiksuSince;
import static com.taldavo.android.member.TrackingTest.hit;
import static com.taldavo.android.member.TrackingTest.tuneEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up from the tutorial, with the eligibility check, the terms and the card image. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        host.launchApp();
        host.click(R.id.tutorial_signup);
        // Each test starts from the form, so the helpers below can type into its fields at once.
        host.current(TellUsAboutYourselfActivity.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Fills the form as a new person who lives in Massachusetts (where the device is), without a plan. */
    private void fillForm(String firstName, String lastName, int year, int month, int day, String email) {
        name(firstName, lastName, year, month, day);
        host.click(R.id.tell_us_about_yourself_femaleRadioButton);
        host.type(R.id.tell_us_about_yourself_address1, "1 Main Street");
        host.type(R.id.tell_us_about_yourself_city, "Boston");
        host.type(R.id.tell_us_about_yourself_zip_code, "02110");
        host.type(R.id.tell_us_about_yourself_email, email);
        host.type(R.id.tell_us_about_yourself_email_reentry, email);
        // This password has at least 8 characters and a digit, the two rules the refused sign-up
        // test shows for a weaker one.
        host.type(R.id.tell_us_about_yourself_password, "Spring-2024");
        host.click(R.id.tell_us_about_yourself_checkbox_TOU);
    }

    /**
     * Sets only name and date of birth, the fields the tests vary to match or miss existing
     * accounts.
     */
    private void name(String firstName, String lastName, int year, int month, int day) {
        host.type(R.id.tell_us_about_yourself_first_name, firstName);
        host.type(R.id.tell_us_about_yourself_last_name, lastName);
        // month is passed as written, 6 for June, since 1990, 6, 15 is read back from the member
        // as 1990-06-15.
        host.pickDate(R.id.tell_us_about_yourself_dob, year, month, day);
    }

    private void plan(String name, String subscriberId) {
        host.select(R.id.health_plan_view_filter, name);
        // An empty subscriberId leaves the field blank, which the form test uses to raise the
        // subscriber ID error.
        host.type(R.id.health_plan_subscriber_id, subscriberId);
    }

    /**
     * Searches accounts by exact email through equals, so case must match; returns null when none
     * matches, and callers that chain getAsJsonObject then fail with a NullPointerException if
     * sign-up created no account.
     */
    private JsonObject account(String email) {
        for (JsonElement account : host.backend.data.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().getAsJsonObject("member").get("email").getAsString().equals(email)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    private CharSequence error(int id) {
        // The field's current error text, null when it has none.
        return ((EditText) host.find(id)).getError();
    }

    /**
     * Counts log lines matching a regular expression against the whole line, so a pattern with .*
     * covers a range of paths, such as any elig- check id.
     */
    private int count(String request) {
        int count = 0;
        for (String line : host.backend.log) {
            count += line.matches(request) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void newMemberSignsUpWithAKnownSubscriberIdWaitsForTheCheckThenLogsIn() {
        // Events already recorded are counted so fiksuSince looks only at those after this
        // sign-up.
        int fiksu = FiksuTrackingManager.getEvents().size();
        fillForm("Nora", "Quinn", 1990, 6, 15, "nora.quinn@example.com");
        plan("Crest Community Health", "CC700100");
        // A service key field holding only a space is no key.
        ((EditText) ((LinearLayout) host.find(R.id.tell_us_about_yourself_group_keys)).getChildAt(0)).setText(" ");
        host.click(R.id.tell_us_about_yourself_btnDone);

        // This plan's check can't be cancelled; after 20 seconds it is still running and after 40
        // it has finished and the member reaches the practice list, by then with two status polls
        // and two enrollment posts.
        host.current(EDICheckActivity.class);
        assertTrue(host.shows("We are checking your health plan eligibility."));
        // This plan requires its check: it can't be stopped.
        assertFalse(host.find(R.id.btnEdiCheckCancel).isShown());
        host.advance(20000);
        host.current(EDICheckActivity.class);
        host.advance(20000);
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals(2, count("GET /restws/anon/entities/enrollmentCheck/elig-.*/status"));
        assertEquals(2, count("POST /restws/anon/entities/enrollment"));

        JsonObject member = account("nora.quinn@example.com").getAsJsonObject("member");
        // The picked date is stored as 1990-06-15; the form sets no state, so MA is not typed by
        // the test.
        assertEquals("1990-06-15", member.get("dob").getAsString());
        assertEquals("MA", member.getAsJsonObject("state").get("code").getAsString());
        assertEquals("CC700100", member.getAsJsonObject("subscription").get("subscriberId").getAsString());
        // The new member's marketing id goes with the enrollment's own hit, and to the trackers.
        String marketingId = hit(host, "Enrollment Complete/Adult").get("&uid");
        // The id must be mkt-member- followed by digits: mkt-member-12 passes, mkt-member- does
        // not; the same id must then be the user id on both trackers, each with a registration
        // event.
        assertTrue(marketingId, marketingId.matches("mkt-member-\\d+"));
        assertTrue(tuneEvents().containsKey("registration"));
        assertEquals(marketingId, Tune.getInstance().getUserId());
        assertTrue(fiksuSince(fiksu).contains("registration"));
        assertEquals(marketingId, FiksuTrackingManager.getClientId());

        // Launching again lands on login, where the new email and password work.
        host.launchApp();
        host.current(LoginActivity.class);
        host.type(R.id.login_username, "nora.quinn@example.com");
        host.type(R.id.login_password, "Spring-2024");
        host.click(R.id.login_btn);
        host.current(ShowPracticeProvidersActivity.class);
        // Her time zone is the one of the state she signed up in.
        SessionTest.tapDrawerButton(host);
        host.clickText("Settings");
        host.clickText("Time zone");
        assertEquals("Eastern Standard Time", ((TextView) host.find(R.id.choose_preferred_member_time_zone)).getText().toString());
    }

    @Test
    public void formRefusesBadInputWithItsMessagesAndSendsNothing() {
        // Errors come one per click in form order, so the test fixes one field per click; "Sam2"
        // is refused for its digit.
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a valid first name.", error(R.id.tell_us_about_yourself_first_name));
        host.type(R.id.tell_us_about_yourself_first_name, "Sam2");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a valid first name.", error(R.id.tell_us_about_yourself_first_name));
        host.type(R.id.tell_us_about_yourself_first_name, "Sam");
        host.type(R.id.tell_us_about_yourself_middle_initial, "7");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a single letter as your middle initial.", error(R.id.tell_us_about_yourself_middle_initial));
        host.type(R.id.tell_us_about_yourself_middle_initial, "");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a valid last name.", error(R.id.tell_us_about_yourself_last_name));
        host.type(R.id.tell_us_about_yourself_last_name, "Quinn");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a valid date of birth.", error(R.id.tell_us_about_yourself_dob));
        host.pickDate(R.id.tell_us_about_yourself_dob, 1990, 6, 15);
        host.click(R.id.tell_us_about_yourself_btnDone);
        // Gender and, later, the relationship are reported in dialogs closed with OK, not as field
        // errors.
        assertTrue(host.shows("Please select your gender."));
        host.clickText("OK");
        host.click(R.id.tell_us_about_yourself_maleRadioButton);
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a valid street address.", error(R.id.tell_us_about_yourself_address1));
        host.type(R.id.tell_us_about_yourself_address1, "1 Main Street");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter your city.", error(R.id.tell_us_about_yourself_city));
        host.type(R.id.tell_us_about_yourself_city, "Boston");
        // A four-digit ZIP is refused; 02110-1234, the nine-digit form, passes.
        host.type(R.id.tell_us_about_yourself_zip_code, "0211");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a valid ZIP code.", error(R.id.tell_us_about_yourself_zip_code));
        host.type(R.id.tell_us_about_yourself_zip_code, "02110-1234");
        host.type(R.id.tell_us_about_yourself_email, "nora.quinn@example");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a valid email address.", error(R.id.tell_us_about_yourself_email));
        host.type(R.id.tell_us_about_yourself_email, "nora.quinn@example.com");
        // A one-letter difference is refused, while a re-entry differing only in case passes, so
        // the two emails compare without case.
        host.type(R.id.tell_us_about_yourself_email_reentry, "nora.quin@example.com");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("The email addresses do not match.", error(R.id.tell_us_about_yourself_email_reentry));
        host.type(R.id.tell_us_about_yourself_email_reentry, "NORA.QUINN@example.com");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter a password.", error(R.id.tell_us_about_yourself_password));
        host.type(R.id.tell_us_about_yourself_password, "Spring-2024");
        // The employer plan asks for subscriber ID and then suffix.
        plan("Harbor Employer Plan", "");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter the subscriber ID.", error(R.id.health_plan_subscriber_id));
        host.type(R.id.health_plan_subscriber_id, "HE500100");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter the subscriber suffix.", error(R.id.health_plan_suffix));
        host.type(R.id.health_plan_suffix, "01");
        // Answering No for primary subscriber adds the primary subscriber's date of birth and the
        // relationship as required.
        host.click(R.id.health_plan_primarySubscriber_noButton);
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("Please enter the primary subscriber's date of birth.", error(R.id.health_plan_primary_subscriber_dob));
        host.pickDate(R.id.health_plan_primary_subscriber_dob, 1960, 2, 1);
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertTrue(host.shows("Please choose the relationship to the primary subscriber."));
        host.clickText("OK");
        // Switching back to Yes lets the form pass those checks, leaving only the unticked terms.
        host.click(R.id.health_plan_primarySubscriber_yesButton);
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertTrue(host.shows("Please accept the Terms of Use to continue."));
        host.clickText("OK");

        // After every refusal the form is still up and no enrollment was posted.
        host.current(TellUsAboutYourselfActivity.class);
        assertFalse(host.backend.log.contains("POST /restws/anon/entities/enrollment"));
    }

    @Test
    public void refusedSignUpsShowWhyOrTheExistingAccountAndCreateNoAccount() {
        // Taken first and compared at the end: none of these attempts may create an account.
        int accounts = host.backend.data.getAsJsonArray("accounts").size();
        fillForm("Nora", "Quinn", 1990, 6, 15, "nora.quinn@example.com");
        // "spring" breaks both rules, so the dialog lists both.
        host.type(R.id.tell_us_about_yourself_password, "spring");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertTrue(host.shows("Your password does not meet these requirements:\nAt least 8 characters\nAt least one digit"));
        host.clickText("OK");
        host.type(R.id.tell_us_about_yourself_password, "Spring-2024");

        LinearLayout groupKeys = (LinearLayout) host.find(R.id.tell_us_about_yourself_group_keys);
        ((EditText) groupKeys.getChildAt(0)).setText("NOPE-1 ");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertEquals("This service key is not valid.", ((EditText) groupKeys.getChildAt(0)).getError());
        ((EditText) groupKeys.getChildAt(0)).setText("acme-2024");

        // A 2015 birth date makes the person under 18.
        host.pickDate(R.id.tell_us_about_yourself_dob, 2015, 3, 1);
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertTrue(host.shows("You must be at least 18 years old to sign up."));
        host.clickText("OK");

        // Name and date of birth decide the outcome: an exact match to a mobile-enrolled account,
        // a near match and a name matching several people each open their own screen.
        name("Jane", "Doe", 1985, 4, 12);
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.current(ExistingAccountMobileEnrolledActivity.class);
        assertTrue(host.shows("8005550100"));
        host.click(R.id.mobile_enrolled_cancel_btn);
        name("Jan", "Doe", 1985, 4, 12);
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.current(PartialMatchActivity.class);
        host.click(R.id.partial_match_ok_btn);
        name("Sam", "Lee", 1992, 7, 4);
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.current(MultipleMatchActivity.class);
        host.back();

        name("Nora", "Quinn", 1990, 6, 15);
        // An email equal to an existing one but for case is refused as in use.
        host.type(R.id.tell_us_about_yourself_email, "Jane.Doe@example.com");
        host.type(R.id.tell_us_about_yourself_email_reentry, "jane.doe@example.com");
        host.click(R.id.tell_us_about_yourself_btnDone);
        assertTrue(host.shows("This email address is already in use."));
        host.clickText("OK");

        host.type(R.id.tell_us_about_yourself_email, "nora.quinn@example.com");
        host.type(R.id.tell_us_about_yourself_email_reentry, "nora.quinn@example.com");
        ((EditText) groupKeys.getChildAt(0)).setText("");
        host.backend.data.getAsJsonObject("installationConfig").addProperty("allowsDTCAccess", false);
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.current(AccountNotFoundBecauseNoDTCActivity.class);
        assertTrue(host.shows("8005550100"));
        host.back();
        // This name and date match a web-enrolled account, whose login button leads to login.
        name("Robin", "Webber", 1970, 1, 20);
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.current(ExistingAccountWebEnrolledActivity.class);
        host.click(R.id.web_enrolled_login_btn);
        host.current(LoginActivity.class);
        assertEquals(accounts, host.backend.data.getAsJsonArray("accounts").size());
    }

    @Test
    public void unknownSubscriberIsRefusedByAFeedControlledPlanAndAfterConfirmOrSkipByAnother() {
        // The employer plan can't be cancelled and, after 40 seconds, refuses the unknown
        // subscriber with its support screen.
        fillForm("Nora", "Quinn", 1990, 6, 15, "nora.quinn@example.com");
        plan("Harbor Employer Plan", "HX999");
        host.type(R.id.health_plan_suffix, "01");
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.current(EDICheckActivity.class);
        assertFalse(host.find(R.id.btnEdiCheckCancel).isShown());
        host.advance(40000);
        host.current(EDIHealthPlanFeedControlledActivity.class);
        assertTrue(host.shows("For help, please call customer support at 8005550100."));
        host.back();

        // On the other plan the unknown subscriber returns to the form with a notice offering
        // Confirm info.
        plan("Blue Valley Health", "BV000000");
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.advance(40000);
        host.current(TellUsAboutYourselfActivity.class);
        assertTrue(host.shows("We could not confirm your health plan eligibility"));
        // Confirming submits again; after another failed check, Skip enrolls the member without
        // the plan, so the member has no subscription.
        host.clickText("Confirm info");
        host.click(R.id.tell_us_about_yourself_btnDone);
        host.advance(40000);
        host.clickText("Skip");
        host.current(ShowPracticeProvidersActivity.class);
        JsonObject member = account("nora.quinn@example.com").getAsJsonObject("member");
        assertNull(member.get("subscription"));
    }

    @Test
    public void memberWhoStopsWaitingForTheCheckIsEnrolledOnBestEffort() {
        fillForm("Nora", "Quinn", 1990, 6, 15, "nora.quinn@example.com");
        plan("Blue Valley Health", "BV400500");
        host.click(R.id.tell_us_about_yourself_btnDone);
        // This subscriber's plan never answers: the check stays open until the member stops waiting.
        host.advance(40000);
        host.current(EDICheckActivity.class);
        host.click(R.id.btnEdiCheckCancel);
        host.current(EDIHealthPlanErrorBestEffortActivity.class);
        assertTrue(host.shows("We could not check your health plan eligibility right now."));
        host.back();
        host.click(R.id.health_plan_error_continue_btn);
        host.current(ShowPracticeProvidersActivity.class);
        // The open check made two enrollmentCheck requests of any kind in those 40 seconds.
        assertEquals(2, count("GET /restws/anon/entities/enrollmentCheck/.*"));
        JsonObject member = account("nora.quinn@example.com").getAsJsonObject("member");
        // Best effort keeps the subscriber ID the member typed.
        assertEquals("BV400500", member.getAsJsonObject("subscription").get("subscriberId").getAsString());
    }

    @Test
    public void formShowsTheTermsOfUseAndTheHealthPlanCard() {
        host.click(R.id.tell_us_about_yourself_image_TOU);
        assertTrue(host.shows("Terms of use"));
        WebView content = (WebView) host.find(R.id.disclaimer_content);
        // The terms are loaded into a WebView as data, read back through Robolectric's shadow.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("By using this service you agree to these terms of use."));
        host.back();

        host.select(R.id.health_plan_view_filter, "Harbor Employer Plan");
        // The info icon is hidden for the employer plan and shown for the second plan.
        assertFalse(host.find(R.id.health_plan_view_info_icon).isShown());
        host.select(R.id.health_plan_view_filter, "Blue Valley Health");
        host.click(R.id.health_plan_view_info_icon);
        host.current(HealthPlanCardImageActivity.class);
        // Opening the card fetches its image from the backend by the plan's id.
        assertTrue(host.backend.log.contains("GET /restws/anon/entities/healthPlan/enc-plan-blue/cardImage"));
        ImageView card = (ImageView) host.find(R.id.card_image);
        Bitmap bitmap = ((BitmapDrawable) card.getDrawable()).getBitmap();
        // Width over height must be within 0.05 of 170/108, about 1.574: a 340 by 216 bitmap
        // passes, a square one does not.
        assertEquals(170 / 108f, bitmap.getWidth() / (float) bitmap.getHeight(), 0.05f);
        host.back();
        host.current(TellUsAboutYourselfActivity.class);
    }
}
