/*
 * Drives the dependents screens under Settings against the Host's backend, asserting both the
 * visible texts and the JSON the backend stored. Each test starts from a fresh host and reaches
 * the list through openSettings, which logs in with the given credentials and opens a Settings
 * item. fillPerson fills the add and edit form, and error reads inline field errors. A failed
 * submit is checked by a missing POST or PUT in host.backend.log or by an unchanged dependent
 * count, and a success by the stored fields and by the tracking helpers imported from
 * TrackingTest.
 */
package com.taldavo.android.member;

import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.activity.dependent.MyDependentActivity;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanErrorBestEffortActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldavo.android.member.TrackingTest.fiksuSince;
import static com.taldavo.android.member.TrackingTest.hitNames;
import static com.taldavo.android.member.TrackingTest.tuneEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The member's dependents, reached from Settings' "My dependents": listed, viewed, edited, added with their plan's check, linked by the other parent. */
@RunWith(RobolectricTestRunner.class)
public class DependentsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in, opens the drawer as the user swipes it, and Settings' item. */
    static void openSettings(Host host, String username, String password, String item) {
        // Static and taking host as a parameter, so other tests in the package can reuse it.
        host.logIn(username, password);
        host.openDrawer();
        host.clickText("Settings");
        host.clickText(item);
    }

    /**
     * Casts to TextView so any text field works; callers wrap the result in String.valueOf, so a
     * missing error, which is null, fails the comparison as the text null instead of throwing.
     */
    static CharSequence error(Host host, int field) {
        return ((TextView) host.find(field)).getError();
    }

    private JsonArray dependents(String accountKey) {
        return host.backend.accountByKey(accountKey).getAsJsonArray("dependents");
    }

    /** Fills the new-profile form: name, date of birth, gender and the subscriber id of the preset plan. */
    private void fillPerson(String first, String last, int year, int month, int day, String subscriberId) {
        host.type(R.id.add_dependent_first_name, first);
        host.type(R.id.add_dependent_last_name, last);
        host.pickDate(R.id.add_dependent_dob, year, month, day);
        // The male radio is clicked on every call, and the plan is left as the form presets it;
        // tests that need another plan choose it with host.choose after this call.
        host.click(R.id.add_dependent_maleRadioButton);
        host.type(R.id.health_plan_subscriber_id, subscriberId);
    }

    @Test
    public void listsViewsAndEditsDependents() {
        openSettings(host, "john.roe", "Rainy-Day-17", "My dependents");
        // The expected text joins consecutive screen texts with newlines: each dependent's name
        // and birth date, with a shared-with line for a dependent linked to another parent.
        assertTrue(host.shows("Mia Roe\nDate of birth: 9/14/18\nShared with: Ann Roe\nSam Roe\nDate of birth: 6/1/15"));
        host.clickText("Mia Roe");
        host.current(MyDependentActivity.class);
        // The shared dependent opens without a visible Edit button, so this account cannot edit
        // it.
        assertFalse(host.find(R.id.myDependent_editBtn).isShown());
        host.back();
        host.clickText("Sam Roe");
        assertTrue(host.shows("Sam Roe\nGender\nMale\nDate of birth\n6/1/15\nHealth plan\nBlue Valley Health\nSubscriber ID\nBV900100\nPrimary subscriber\nJohn Roe"));
        host.clickText("Edit");
        host.type(R.id.add_dependent_first_name, "Samuel");
        host.clickText("Done");
        host.current(MyDependentActivity.class);
        assertTrue(host.shows("Samuel Roe"));
        // The edit reached the backend: the account's first stored dependent now has the new first
        // name.
        assertEquals("Samuel", dependents("acct-john").get(0).getAsJsonObject().get("firstName").getAsString());
        // Back on the list: each dependent once, with the new name.
        host.back();
        host.current(MyDependentsActivity.class);
        assertTrue(host.shows("Shared with: Ann Roe\nSamuel Roe\nDate of birth: 6/1/15\nAdd a dependent"));
        // indexOf equals lastIndexOf only when the name appears once, so returning to the list did
        // not add a duplicate row.
        assertEquals(host.texts().indexOf("Mia Roe"), host.texts().lastIndexOf("Mia Roe"));
        assertTrue(host.backend.log.contains("PUT /restws/mem/entities/dependents"));
    }

    @Test
    public void editAnswersLeadWhereTheCodeSendsThem() {
        openSettings(host, "john.roe", "Rainy-Day-17", "My dependents");
        host.clickText("Sam Roe");
        host.clickText("Edit");
        // A 2001 birth date fails the under-18 rule with a dialog, and the form stays open for
        // correction.
        host.pickDate(R.id.add_dependent_dob, 2001, 1, 1);
        host.clickText("Done");
        assertTrue(host.shows("A dependent must be younger than 18 years."));
        host.clickText("OK");
        host.pickDate(R.id.add_dependent_dob, 2015, 6, 1);
        // An unconfirmed subscriber id brings up the coverage dialog; Skip saves it anyway, as the
        // detail screen then shows.
        host.type(R.id.health_plan_subscriber_id, "BV000000");
        host.clickText("Done");
        assertTrue(host.shows("We could not confirm your dependent's health plan coverage."));
        host.clickText("Skip");
        host.current(MyDependentActivity.class);
        assertTrue(host.shows("Subscriber ID\nBV000000"));

        host.clickText("Edit");
        // This id triggers the eligibility-check screen, and after a cancel the continue button on
        // the best-effort error screen still saves the id into the stored subscription.
        host.type(R.id.health_plan_subscriber_id, "BV400500");
        host.clickText("Done");
        host.current(EDICheckActivity.class);
        host.clickText("Cancel");
        host.current(EDIHealthPlanErrorBestEffortActivity.class);
        host.click(R.id.health_plan_error_continue_btn);
        host.current(MyDependentActivity.class);
        assertTrue(host.shows("Subscriber ID\nBV400500"));
        assertEquals("BV400500", dependents("acct-john").get(0).getAsJsonObject().getAsJsonObject("subscription").get("subscriberId").getAsString());
    }

    @Test
    public void addsADependentWhosePlanAcceptsThem() {
        // Counts the tracking manager's events before the test, so fiksuSince looks only at the
        // events added after this point.
        int fiksu = FiksuTrackingManager.getEvents().size();
        openSettings(host, "jane.doe", "Sunny-Day-42", "My dependents");
        host.click(R.id.my_dependents_none_addMoreBtn);
        host.current(AddDependentActivity.class);
        host.type(R.id.add_dependent_middle_initial, "A");
        fillPerson("Lily", "Doe", 2016, 3, 9, "BV123456");
        // Answering no to primary subscriber shows the relationship and subscriber fields,
        // prefilled with the account owner's name and birth date.
        host.click(R.id.health_plan_primarySubscriber_noButton);
        host.choose(R.id.health_plan_primary_subscriber_relationship_view_filter, "Child");
        assertTrue(host.shows("Child\nJane\nDoe\n4/12/85"));
        // The info icon opens the plan card image screen; after back, the submit below still
        // succeeds, so the form kept its input.
        host.click(R.id.health_plan_view_info_icon);
        host.current(HealthPlanCardImageActivity.class);
        host.back();
        host.click(R.id.add_dependent_btn);
        host.current(MyDependentsActivity.class);
        assertTrue(host.shows("Lily A. Doe\nDate of birth: 3/9/16"));
        JsonObject lily = dependents("acct-jane").get(0).getAsJsonObject();
        // pickDate(2016, 3, 9) is stored as ISO 2016-03-09 while the list shows 3/9/16, and
        // choosing Child stores relationship code 4.
        assertEquals("2016-03-09", lily.get("dob").getAsString());
        assertEquals(4, lily.getAsJsonObject("subscription").get("subscriberRelationship").getAsInt());
        assertEquals("Jane", lily.getAsJsonObject("subscription").get("subscriberFirstName").getAsString());
        assertTrue(hitNames(host).contains("Enrollment Complete/Child"));
        assertTrue(tuneEvents().containsKey("mobile_childenrollment"));
        assertTrue(fiksuSince(fiksu).contains("purchase EVENT4 0.0 USD"));
    }

    /** Once another plan clears the parent's prefilled subscriber, the parent's date of birth no longer counts as given. */
    @Test
    public void anotherPlanClearsTheParentsDateOfBirthFromTheSubscriber() {
        openSettings(host, "jane.doe", "Sunny-Day-42", "My dependents");
        host.click(R.id.my_dependents_none_addMoreBtn);
        fillPerson("Lily", "Doe", 2016, 3, 9, "BV123456");
        host.click(R.id.health_plan_primarySubscriber_noButton);
        assertTrue(host.shows("Jane\nDoe\n4/12/85"));
        // Choosing another plan clears the prefilled subscriber; the test then retypes only the
        // names, so submit stops on the missing date of birth.
        host.choose(R.id.health_plan_view_filter, "Crest Community Health");
        host.type(R.id.health_plan_subscriber_id, "CC700100");
        host.type(R.id.health_plan_primary_subscriber_first_name, "Mark");
        host.type(R.id.health_plan_primary_subscriber_last_name, "Doe");
        host.choose(R.id.health_plan_primary_subscriber_relationship_view_filter, "Child");
        host.click(R.id.add_dependent_btn);
        host.current(AddDependentActivity.class);
        assertEquals("Please enter the primary subscriber's date of birth.", String.valueOf(error(host, R.id.health_plan_primary_subscriber_dob)));
        // No POST was logged, so the refused form sent nothing to the backend.
        assertFalse(host.backend.log.contains("POST /restws/mem/entities/dependents"));
    }

    @Test
    public void addRefusesBadInputWithItsMessages() {
        openSettings(host, "jane.doe", "Sunny-Day-42", "My dependents");
        host.click(R.id.my_dependents_none_addMoreBtn);
        // Each submit reveals the next problem in order: first name, middle initial, last name,
        // date of birth, gender (a dialog, not an inline error), subscriber id, relationship.
        host.click(R.id.add_dependent_btn);
        assertEquals("Please enter a valid first name.", String.valueOf(error(host, R.id.add_dependent_first_name)));
        host.type(R.id.add_dependent_first_name, "Lily");
        host.type(R.id.add_dependent_middle_initial, "7");
        host.click(R.id.add_dependent_btn);
        assertEquals("Please enter one letter for the middle initial.", String.valueOf(error(host, R.id.add_dependent_middle_initial)));
        // After a digit is refused, clearing the middle initial lets validation move on, so the
        // field may be empty.
        host.type(R.id.add_dependent_middle_initial, "");
        host.click(R.id.add_dependent_btn);
        assertEquals("Please enter a valid last name.", String.valueOf(error(host, R.id.add_dependent_last_name)));
        host.type(R.id.add_dependent_last_name, "Doe");
        host.click(R.id.add_dependent_btn);
        assertEquals("Please enter a valid date of birth.", String.valueOf(error(host, R.id.add_dependent_dob)));
        host.pickDate(R.id.add_dependent_dob, 2016, 3, 9);
        host.click(R.id.add_dependent_btn);
        assertTrue(host.shows("Please choose the gender of your dependent."));
        host.clickText("OK");
        host.click(R.id.add_dependent_femaleRadioButton);
        host.click(R.id.add_dependent_btn);
        assertEquals("Please enter the subscriber ID.", String.valueOf(error(host, R.id.health_plan_subscriber_id)));
        host.type(R.id.health_plan_subscriber_id, "BV123456");
        host.click(R.id.health_plan_primarySubscriber_noButton);
        host.click(R.id.add_dependent_btn);
        assertTrue(host.shows("Please choose the relationship to the primary subscriber."));
        host.clickText("OK");
        assertFalse(host.backend.log.contains("POST /restws/mem/entities/dependents"));
    }

    @Test
    public void addAnswersLeadWhereTheCodeSendsThem() {
        openSettings(host, "john.roe", "Rainy-Day-17", "My dependents");
        host.clickText("Add a dependent");
        fillPerson("Sam", "Roe", 2015, 6, 1, "BV900100");
        host.click(R.id.add_dependent_btn);
        // The same name, birth date and subscriber id as an existing dependent of this account is
        // refused as a duplicate.
        assertTrue(host.shows("Sam Roe is already one of your dependents."));
        host.clickText("OK");
        host.type(R.id.add_dependent_first_name, "Max");
        host.pickDate(R.id.add_dependent_dob, 2001, 1, 1);
        host.click(R.id.add_dependent_btn);
        assertTrue(host.shows("A dependent must be younger than 18 years."));
        host.clickText("OK");
        // A 2019 birth date passes the age rule, and the plan chosen here with a suffix leads to
        // the feed-controlled screen.
        host.pickDate(R.id.add_dependent_dob, 2019, 1, 1);
        host.choose(R.id.health_plan_view_filter, "Harbor Employer Plan");
        host.type(R.id.health_plan_suffix, "02");
        host.click(R.id.add_dependent_btn);
        host.current(EDIHealthPlanFeedControlledActivity.class);
        host.back();
        // The blank row: no health plan.
        host.choose(R.id.health_plan_view_filter, "");
        // With no plan chosen and allowsDTCAccess off in the installation config, submit leads to
        // the access-not-enabled screen; the flag is set back to true before going back, so the
        // later steps run with access on.
        host.backend.data.getAsJsonObject("installationConfig").addProperty("allowsDTCAccess", false);
        host.click(R.id.add_dependent_btn);
        host.current(AccessNotEnabledActivity.class);
        host.backend.data.getAsJsonObject("installationConfig").addProperty("allowsDTCAccess", true);
        host.back();
        host.choose(R.id.health_plan_view_filter, "Blue Valley Health");
        host.type(R.id.health_plan_subscriber_id, "BV000000");
        host.click(R.id.add_dependent_btn);
        assertTrue(host.shows("We could not confirm your dependent's health plan coverage. Please check the dependent's insurance information, or call customer support at 8005550100."));
        // Confirm info returns to the form without saving, as the count of 2 shows; the second
        // submit followed by Skip saves the dependent as entry 2.
        host.clickText("Confirm info");
        host.current(AddDependentActivity.class);
        assertEquals(2, dependents("acct-john").size());
        host.click(R.id.add_dependent_btn);
        host.clickText("Skip");
        host.current(MyDependentsActivity.class);
        assertTrue(host.shows("Max Roe"));
        assertEquals("BV000000", dependents("acct-john").get(2).getAsJsonObject().getAsJsonObject("subscription").get("subscriberId").getAsString());
    }

    @Test
    public void eligibilityChecksTheUserWaitsForOrCancels() throws Exception {
        openSettings(host, "jane.doe", "Sunny-Day-42", "My dependents");
        host.click(R.id.my_dependents_none_addMoreBtn);
        fillPerson("Tom", "Doe", 2017, 5, 2, "BV400500");
        host.click(R.id.add_dependent_btn);
        // For this plan the check screen offers Cancel, and cancelling still lets the dependent be
        // added through the best-effort screen.
        host.current(EDICheckActivity.class);
        assertTrue(host.shows("We are checking the health plan eligibility of your dependent."));
        host.clickText("Cancel");
        host.current(EDIHealthPlanErrorBestEffortActivity.class);
        assertTrue(host.shows("We could not check the health plan eligibility of your dependent right now."));
        host.back();
        host.click(R.id.health_plan_error_continue_btn);
        host.current(MyDependentsActivity.class);
        assertTrue(host.shows("Tom Doe"));

        // Crest Community Health requires its check: it can't be stopped.
        host.clickText("Add a dependent");
        fillPerson("Ann", "Doe", 2018, 7, 4, "CC700100");
        host.choose(R.id.health_plan_view_filter, "Crest Community Health");
        host.click(R.id.add_dependent_btn);
        host.current(EDICheckActivity.class);
        // For the plan that requires its check, Cancel is hidden, so only the status poll can end
        // this screen.
        assertFalse(host.find(R.id.btnEdiCheckCancel).isShown());
        // the screen asks for the check's status every 20 s
        host.advance(20000);
        host.current(MyDependentsActivity.class);
        assertTrue(host.shows("Ann Doe"));
        assertEquals(2, dependents("acct-jane").size());
        // The regex accepts any check id in the status path, so this only proves that some status
        // request was made.
        assertTrue(host.backend.log.stream().anyMatch(line -> line.matches("GET /restws/anon/entities/enrollmentCheck/.+/status")));
    }

    @Test
    public void linksAChildByTheOtherParentsEmail() {
        openSettings(host, "jane.doe", "Sunny-Day-42", "My dependents");
        host.click(R.id.my_dependents_none_addMoreBtn);
        host.clickText("Link existing profile");
        // A bare username is refused as an email address before any request is sent.
        host.type(R.id.other_parent_email_item_input, "john.roe");
        host.clickText("Send request");
        assertEquals("Please enter a valid email address.", String.valueOf(error(host, R.id.other_parent_email_item_input)));
        host.type(R.id.other_parent_email_item_input, "john.roe@example.com");
        host.clickText("Send request");
        assertTrue(host.shows("Your request was sent to john.roe@example.com."));
        host.clickText("OK");
        host.current(MyDependentsActivity.class);
        // The link request is stored on the other parent's account, naming the sender.
        JsonArray requests = host.backend.accountByKey("acct-john").getAsJsonArray("linkDependentRequests");
        assertEquals("Jane Doe", requests.get(0).getAsJsonObject().get("fromName").getAsString());

        host.click(R.id.my_dependents_none_addMoreBtn);
        // This child matches one already registered, so a linking prompt appears; continuing
        // without linking adds a separate dependent.
        fillPerson("Sam", "Roe", 2015, 6, 1, "BV123456");
        host.click(R.id.add_dependent_btn);
        assertTrue(host.shows("A child with this information is already registered"));
        host.click(R.id.continue_without_linking_button);
        host.current(MyDependentsActivity.class);
        assertTrue(host.shows("Sam Roe"));
        assertEquals(1, dependents("acct-jane").size());

        host.clickText("Add a dependent");
        // Another matching child, but this time the request is sent from the prompt: it adds a
        // second link request and no dependent.
        fillPerson("Mia", "Roe", 2018, 9, 14, "BV123456");
        host.click(R.id.add_dependent_btn);
        host.type(R.id.link_dependent_email_item_input, "john.roe@example.com");
        host.click(R.id.link_dependent_request_button);
        host.clickText("OK");
        host.current(MyDependentsActivity.class);
        assertEquals(2, requests.size());
        assertEquals(1, dependents("acct-jane").size());
    }
}
