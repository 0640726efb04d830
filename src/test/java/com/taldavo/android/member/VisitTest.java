/*
 * Robolectric tests that drive the member app through a full visit start. The path runs from "Talk
 * now" through the intake screens, the insurance review and cost check, and payment to the waiting
 * room, with pharmacy and mail-order choices along the way. Each test works through a `Host` made
 * in `setUp`, which clicks, types, advances time and exposes the fake backend's records and
 * request log. Assertions check screen text, field errors, the request log and the stored records.
 * The private helpers are meant to be chained in screen order: `startVisit` first, then
 * `describeVisit`, `confirmHealth` or `toPayment`. `tearDown` stops the host and resets the device
 * location so the next test starts from the same place.
 */
package com.taldavo.android.member;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.engagement.AddCreditCardActivity;
import com.taldavo.android.member.activity.engagement.ChoosePharmacyActivity;
import com.taldavo.android.member.activity.engagement.CostCheckBeforeEngagementActivity;
import com.taldavo.android.member.activity.engagement.MedicationsListActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ReviewInsuranceActivity;
import com.taldavo.android.member.activity.engagement.SecurityCodesActivity;
import com.taldavo.android.member.activity.engagement.ShowHealthSummaryActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.engagement.StateFormulariesActivity;
import com.taldavo.android.member.activity.engagement.VisitEndedActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.host.Host;
import com.taldavo.android.member.host.HostLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting a visit, from "talk now" through the intake (with the health summary and photos), cost, payment and pharmacy to the waiting room. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    /**
     * Provider id that most tests start their visit with; two tests flip this provider's backend
     * record to offline to test refusal.
     */
    private static final String ANN_LEE = "prov-ann";

    /**
     * Fresh per test: created in `setUp` and stopped in `tearDown`, so backend edits made by one
     * test do not carry into the next.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Must run before any helper, since every helper and test reads or clicks through this
        // host.
        host = Host.start();
        // The street address the visit later reports as its location and the pharmacy search
        // prefills its city and state from.
        HostLocation.setStreetAddress("1 Court Street", "Boston", "MA", "02108");
    }

    @After
    public void tearDown() {
        host.stop();
        // Restores the device location, which `startVisitAsSam` and the geocoder test overwrite,
        // so a test that moved the device does not leak its place into the next.
        HostLocation.set(42.3601, -71.0589, "Massachusetts", "US");
    }

    /** From the app's start, logged in, to the visit's first screen. */
    private void startVisit(String username, String password, String providerId) throws Exception {
        // Logs in before navigating, so `talkNow` finds the providers list as the current screen.
        host.logIn(username, password);
        talkNow(providerId);
    }

    private void startVisit() throws Exception {
        // The default member; the tests that read `acct-jane` records assume this login.
        startVisit("jane.doe", "Sunny-Day-42", ANN_LEE);
    }

    /** Sam Nguyen, at home in New York, starts a visit. */
    private void startVisitAsSam() throws Exception {
        // Moves the device before login so state-based screens, such as the formulary notice, see
        // the New York location.
        HostLocation.set(40.7190, -74.0089, "New York", "US");
        HostLocation.setStreetAddress("40 Hudson Street", "New York", "NY", "10013");
        startVisit("sam.nguyen", "Blue-Sky-77", ANN_LEE);
    }

    /** "Talk now" on the provider's details, reached from home as the member does: the practice, then the provider. */
    private void talkNow(String providerId) {
        // The provider's backend record supplies both the practice id and the display name used to
        // find the rows to click.
        JsonObject record = host.record("providers", providerId);
        // The walk through practice and provider happens only when the providers list is current;
        // otherwise "Talk now" is clicked on whatever screen is shown, so callers must already be
        // on the provider's details.
        if (host.current() instanceof ShowPracticeProvidersActivity) {
            // Looks up the practice record by the id stored on the provider, then clicks its name
            // in the list.
            host.clickText(host.record("practices", record.get("practice").getAsString()).get("name").getAsString());
            // The provider row is found by first and last name joined with one space.
            host.clickText(record.get("firstName").getAsString() + " " + record.get("lastName").getAsString());
        }
        // Wi-Fi is switched on before every "Talk now" click made through this helper.
        host.wifi(true);
        host.clickText("Talk now");
    }

    private JsonObject health(String accountKey, String patient) {
        // Walks account, then its "health" object, then the entry keyed by patient id; the tests
        // pass "member-jane" for the member's own record.
        return host.backend.accountByKey(accountKey).getAsJsonObject("health").getAsJsonObject(patient);
    }

    private void assertShows(String text) {
        // Passes `host.describe()` as the failure message so a miss reports what the screen held.
        assertTrue(host.describe(), host.shows(text));
    }

    private String error(int id) {
        // Reads the inline error set on the field, so it only works for ids whose views are
        // `TextView`s.
        CharSequence error = ((TextView) host.find(id)).getError();
        // Null means the field carries no error; otherwise the text is turned into a `String` so
        // `assertEquals` can compare it with a literal.
        return error == null ? null : error.toString();
    }

    /** Your visit: the privacy notice read, on without a pharmacy. */
    private void describeVisit() {
        // The checkbox must be ticked before Continue; without it the privacy-notice dialog blocks
        // the step, as the description test shows.
        host.click(R.id.your_visit_disclaimer_checkbox);
        host.click(R.id.your_visit_continue_btn);
        host.clickText("No");
    }

    /** Medical history, medications and vitals as they are. */
    private void confirmHealth() {
        // Three screens in order, each Continue leading to the next; the vitals step ends on the
        // insurance review.
        host.click(R.id.medical_history_continue_btn);
        host.click(R.id.medications_continue_btn);
        host.click(R.id.vitals_continue_btn);
    }

    /** From the visit's first screen, with nothing changed, to the payment screen. */
    private void toPayment() {
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        confirmHealth();
        // Continuing from the insurance review starts the cost check, so its screen must be
        // current next.
        host.click(R.id.review_insurance_btnContinue);
        host.current(CostCheckBeforeEngagementActivity.class);
        // The cost check screen gives way to payment only after the host is advanced, here by
        // 10000.
        host.advance(10000);
        host.current(PaymentInfoActivity.class);
    }

    private void addCard(String number, String securityCode) {
        host.click(R.id.addCreditCard);
        host.type(R.id.creditCardNumber, number);
        host.select(R.id.ccMonthSpinner, "December");
        // The year chosen is two past the calendar's current year, so a December expiry is always
        // in the future whenever the test runs.
        host.select(R.id.ccYearSpinner, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        host.type(R.id.ccSecCode, securityCode);
        host.type(R.id.ccAddress1, "12 Elm Street");
        host.type(R.id.ccCity, "Boston");
        host.select(R.id.ccStateFilter, "Massachusetts");
        host.type(R.id.ccZipCode, "02110");
        // All other fields take fixed valid values, so only the number and security code decide
        // whether the card passes.
        host.click(R.id.btnContinue);
    }

    // ---- the jobs -------------------------------------------------------------------------------

    @Test
    public void visitForADependentTakesTheCallbackNumberAndGuestsThatPassTheirChecks() throws Exception {
        startVisitAsSam();
        // The patient picker lists the member ("Me") and the dependent with the date of birth.
        assertShows("Me\nLily Nguyen\nDate of birth: 6/2/15");
        host.clickText("Lily Nguyen");
        host.type(R.id.get_started_phone_number_text, "555 01");
        host.click(R.id.get_started_ContinueBtn);
        // "555 01" has only 5 digits, so Continue is refused with this error on the field.
        assertEquals("Please enter a valid phone number with 10 digits.", error(R.id.get_started_phone_number_text));
        // Dashes are allowed; the digits "2125550188" are what the visit and the member record
        // keep, as asserted at the end.
        host.type(R.id.get_started_phone_number_text, "212-555-0188");

        // Each guest email field is a child of this container, and the test addresses them by each
        // child's id.
        ViewGroup guests = (ViewGroup) host.find(R.id.get_started_invite_guest_emails);
        host.click(R.id.get_started_invite_guest_action);
        host.type(guests.getChildAt(0).getId(), "grandma(at)example.com");
        host.click(R.id.get_started_ContinueBtn);
        // The email checks run on Continue, and the error sits on the first guest field.
        assertEquals("Please enter a valid email address.", error(guests.getChildAt(0).getId()));
        host.type(guests.getChildAt(0).getId(), "grandma@example.com");
        host.click(R.id.get_started_invite_guest_action);
        // Differs from the first only in case and a trailing space, yet it is reported as a
        // duplicate below.
        host.type(guests.getChildAt(1).getId(), "Grandma@example.com ");
        host.click(R.id.get_started_ContinueBtn);
        assertShows("The same guest email address is listed more than once.");
        host.clickText("OK");
        host.click(R.id.get_started_invite_guest_action);
        // Two guest fields exist, so a third add is refused with this limit.
        assertShows("You can invite at most 2 guests.");
        host.clickText("OK");
        // None of the refused checks reached the build-engagement request, so validation happens
        // before the visit is built.
        assertFalse(host.backend.log.contains("GET /restws/mem/entities/engagementbuilder/buildengagement"));
        // Emptying the duplicate field lets Continue pass with one guest.
        host.type(guests.getChildAt(1).getId(), "");

        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        // The dependent wording shows that the intake follows the patient picked on the first
        // screen.
        assertShows("Select any conditions your dependent has.");
        host.click(R.id.medical_history_continue_btn);
        host.click(R.id.medications_continue_btn);
        // The dependent's summary, empty so far, is the one previewed.
        host.click(R.id.share_health_summary_image);
        host.current(ShowHealthSummaryActivity.class);
        // The preview asks for the dependent's summary by the dependent's encrypted id, not the
        // member's summary.
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/dependent/enc-dep-lily/healthSummary"));
        assertShows("No health information yet");
        host.back();
        host.click(R.id.vitals_continue_btn);
        assertShows("Please check the insurance information of your dependent.");
        host.click(R.id.review_insurance_btnContinue);
        // The insurance Continue saves the plan on the dependent, not the member.
        assertTrue(host.backend.log.contains("PUT /restws/mem/entities/dependent/enc-dep-lily/updateHealthPlan"));
        assertShows("Checking the cost of the visit and the insurance of your dependent…");
        // The visit is built for the dependent's id, with the callback kept as digits only.
        assertEquals("dep-lily", host.lastVisit().get("dependentId").getAsString());
        assertEquals("2125550188", host.lastVisit().get("callback").getAsString());
        // The callback number is also written back to the member's own phone number.
        assertEquals("2125550188", host.backend.accountByKey("acct-sam-ny").getAsJsonObject("member").get("phoneNumber").getAsString());
    }

    @Test
    public void visitDescriptionIsCheckedInOrderAndGoesWithTheVisit() throws Exception {
        // Jane has a mail-order pharmacy and no address on file to ship to.
        JsonObject jane = host.backend.accountByKey("acct-jane");
        // Making the mail-order pharmacy primary and removing the address makes the first Continue
        // below ask for a shipping address.
        jane.addProperty("primaryPharmacy", "ph-rxmail");
        jane.getAsJsonObject("member").remove("address1");
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        host.clickText("Rash or skin problem");
        // A typed topic goes with the visit as `otherTopic`, beside the checked topic's id.
        host.type(R.id.your_visit_other_topic_text, "Itchy eyes");
        // The answer fields are numbered by question.
        host.type(0, "Two days");
        host.type(1, "No");

        host.click(R.id.your_visit_continue_btn);
        // The shipping check comes before the privacy check, so the order of refusals here is
        // fixed.
        assertShows("Please enter a shipping address for the mail-order pharmacy.");
        host.clickText("OK");
        host.click(R.id.your_visit_pharmacy_mail_order_section);
        assertShows("Please enter an address.");
        host.type(R.id.shipping_address1, "7 Pine Lane");
        host.type(R.id.shipping_city, "Albany");
        host.select(R.id.shipping_state, "New York");
        host.type(R.id.shipping_zip, "12207");
        host.click(R.id.shipping_address_continue_btn);
        // The pharmacy card shows the pharmacy's own details followed by the shipping address just
        // entered.
        assertShows("RxMail Direct\nMAIL ORDER\n1 Distribution Way\nAustin, TX 73301\n(800) 555-0199\nShipping address\n7 Pine Lane\nAlbany, NY 12207");

        host.click(R.id.your_visit_continue_btn);
        // With shipping resolved, the next refusal is the unticked privacy notice.
        assertShows("Please confirm that you have read the Notice of Privacy Practices.");
        host.clickText("OK");
        // The privacy notice, shown from its info icon.
        host.click(R.id.your_visit_disclaimer_image);
        assertShows("Notice of privacy practices");
        // Robolectric's `WebView` shadow exposes the last `loadDataWithBaseURL` call, so the
        // notice text is checked in the HTML handed to the view.
        assertTrue(shadowOf((android.webkit.WebView) host.find(R.id.disclaimer_content)).getLastLoadDataWithBaseURL().data
                .contains("We protect the health information you share during your visit."));
        host.back();
        host.click(R.id.your_visit_disclaimer_checkbox);
        host.click(R.id.your_visit_continue_btn);
        // Back from Medical history to Your visit, then on: the answers go once.
        host.back();
        host.click(R.id.your_visit_continue_btn);
        // Medical history, medications and vitals unchanged: only medications and vitals are sent again.
        confirmHealth();
        assertFalse(host.backend.log.contains("PUT /restws/mem/entities/healthSummary/updateHealthHistory"));
        assertTrue(host.backend.log.contains("PUT /restws/mem/entities/healthSummary/updateVitals"));
        host.click(R.id.review_insurance_btnContinue);

        // `lastVisit()` returns the visit record, read here after the insurance Continue has built
        // it.
        JsonObject visit = host.lastVisit();
        assertEquals("[\"topic-rash\"]", visit.get("topicIds").toString());
        assertEquals("Itchy eyes", visit.get("otherTopic").getAsString());
        // The triage answers keep the order of their numbered fields.
        assertEquals("[\"Two days\",\"No\"]", visit.get("triageAnswers").toString());
        assertEquals("[\"privacy-3\"]", visit.get("disclaimerIds").toString());
        // No number was typed, so the callback comes from the phone number already on the member's
        // record.
        assertEquals("6175550123", visit.get("callback").getAsString());
        // Built but not started: the status stays `CREATED` until payment succeeds.
        assertEquals("CREATED", visit.get("status").getAsString());
    }

    @Test
    public void healthSummaryPreviewShowsTheRecordKeptAndStoppingToShareIsConfirmed() throws Exception {
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        host.click(R.id.medical_history_continue_btn);
        host.click(R.id.medications_continue_btn);
        host.click(R.id.share_health_summary_image);
        host.current(ShowHealthSummaryActivity.class);
        // For the member, the preview loads from the member's health-summary endpoint, unlike the
        // dependent path.
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/healthSummary"));
        // Each section heading is followed by its entries, in the order of the stored record.
        assertShows("Conditions\nAsthma\nMedications\nAlbuterol inhaler\n2 puffs as needed\nAllergies\nPenicillin"
                + "\nImmunizations\nInfluenza (2023)\nProcedures\nAppendectomy (2009)");
        host.back();

        // Unticking asks for confirmation, and "Keep sharing" leaves the box ticked.
        host.click(R.id.share_health_summary_checkbox);
        assertShows("Without your health summary the provider may not be able to treat you as well.");
        host.clickText("Keep sharing");
        assertTrue(((CheckBox) host.find(R.id.share_health_summary_checkbox)).isChecked());
        host.click(R.id.share_health_summary_checkbox);
        host.clickText("Stop sharing");
        assertFalse(((CheckBox) host.find(R.id.share_health_summary_checkbox)).isChecked());
        host.click(R.id.vitals_continue_btn);
        host.click(R.id.review_insurance_btnContinue);
        // The choice goes with the visit as `shareHealthSummary` false.
        assertFalse(host.lastVisit().get("shareHealthSummary").getAsBoolean());
    }

    @Test
    public void aPictureFromTheGalleryIsAttachedToTheVisitOnce() throws Exception {
        // A picture in the public camera folder that the gallery pick can return.
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "knee.jpg");
        // The folder may not exist in the test file system, so it is created first.
        picture.getParentFile().mkdirs();
        // The file is filled with a short fixed byte array so the pick has real content to attach.
        java.nio.file.Files.write(picture.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9});
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        // The same file is picked twice through the attach-photo flow.
        for (int time = 0; time < 2; time++) {
            host.click(R.id.attach_photo_container);
            host.click(R.id.btn_choose_pic);
            host.pickPicture(picture);
        }
        assertShows("This photo is already attached.");
        // The second pick is refused on the screen, and exactly 1 document upload request is
        // logged.
        assertEquals(1, host.backend.log.stream().filter("POST /restws/mem/entities/healthSummary/documentRecord"::equals).count());
    }

    @Test
    public void medicalHistoryChangesAreKeptAndShownInTheSummary() throws Exception {
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        // Asthma was already on record, so this click removes it, while Diabetes is added.
        host.clickText("Asthma");
        host.clickText("Diabetes");
        ListView list = (ListView) host.find(R.id.medical_history_list);
        // Scrolls to the last row so the allergy entries further down get laid out and can be
        // clicked.
        list.setSelection(list.getCount() - 1);
        // Lets the scroll finish before looking for "Peanuts".
        host.settle();
        host.clickText("Peanuts");
        host.click(R.id.medical_history_continue_btn);
        assertTrue(host.backend.log.contains("PUT /restws/mem/entities/healthSummary/updateHealthHistory"));
        // Only Diabetes remains of the conditions after the toggles above.
        assertEquals("[\"cond-diabetes\"]", health("acct-jane", "member-jane").get("conditions").toString());
        // The new allergy is appended after the one already kept.
        assertEquals("[\"allergy-penicillin\",\"allergy-peanuts\"]", health("acct-jane", "member-jane").get("allergies").toString());
        host.click(R.id.medications_continue_btn);
        host.click(R.id.share_health_summary_image);
        assertShows("Conditions\nDiabetes\nMedications");
        assertShows("Allergies\nPenicillin\nPeanuts");
    }

    @Test
    public void medicationsAreSearchedPickedAndKept() throws Exception {
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        host.click(R.id.medical_history_continue_btn);
        // A name that matches nothing is refused with a dialog and does not open the list.
        host.type(R.id.medications_edit_text, "zzz");
        host.click(R.id.medications_search_btn);
        assertShows("No medications were found with that name.");
        host.clickText("OK");
        host.type(R.id.medications_edit_text, "AM");
        host.click(R.id.medications_search_btn);
        host.current(MedicationsListActivity.class);
        // "AM" lists both medications whose names begin with those letters.
        assertShows("Amoxicillin 500 mg capsule\nAmlodipine 5 mg tablet");
        host.clickText("Amoxicillin 500 mg capsule");
        host.current(StartVisitActivity.class);
        // The picked medication is appended after the one already on record.
        assertShows("Albuterol inhaler\nAmoxicillin 500 mg capsule");
        // Albuterol is no longer taken.
        ((ViewGroup) host.find(R.id.medications_list)).getChildAt(0).findViewById(R.id.medications_list_item_delete).performClick();
        host.settle();
        host.click(R.id.medications_continue_btn);
        // After the delete only the new medication is stored.
        assertEquals("[\"med-amoxicillin\"]", health("acct-jane", "member-jane").get("medications").toString());
        host.click(R.id.share_health_summary_image);
        assertShows("Medications\nAmoxicillin 500 mg capsule\n1 capsule 3 times a day");
    }

    @Test
    public void vitalsOutsideTheirRangesAreRefusedAndTheOthersKept() throws Exception {
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        host.click(R.id.medical_history_continue_btn);
        host.click(R.id.medications_continue_btn);
        // 251 is above the 250 allowed for systolic, 120.5 is above 120 for temperature and 500.1
        // is above 500 for weight.
        host.type(R.id.vitals_systolic_text, "251");
        host.type(R.id.vitals_temperature_text, "120.5");
        host.type(R.id.vitals_weight_text, "500.1");
        host.click(R.id.vitals_continue_btn);
        // Each bad field gets its own error on one Continue.
        assertEquals("Systolic must be a whole number from 0 to 250.", error(R.id.vitals_systolic_text));
        assertEquals("Temperature must be a number from 0 to 120.", error(R.id.vitals_temperature_text));
        assertEquals("Weight must be a number from 0 to 500.", error(R.id.vitals_weight_text));
        host.type(R.id.vitals_systolic_text, "120");
        host.type(R.id.vitals_temperature_text, "98.6");
        host.type(R.id.vitals_weight_text, "150");
        host.click(R.id.vitals_continue_btn);
        // A systolic value alone is refused: the diastolic is required with it.
        assertEquals("Please enter the diastolic value too.", error(R.id.vitals_diastolic_text));
        host.type(R.id.vitals_diastolic_text, "120");
        host.click(R.id.vitals_continue_btn);
        // 120 equals the systolic value, and the diastolic must be strictly lower.
        assertEquals("The diastolic value must be lower than the systolic value.", error(R.id.vitals_diastolic_text));
        // No refused attempt sent the vitals.
        assertFalse(host.backend.log.contains("PUT /restws/mem/entities/healthSummary/updateVitals"));
        host.type(R.id.vitals_diastolic_text, "80");
        host.click(R.id.vitals_continue_btn);
        // Systolic and diastolic are stored as whole numbers, and temperature and weight as
        // decimals, so 150 comes back as 150.0.
        assertEquals("{\"systolic\":120,\"diastolic\":80,\"temperature\":98.6,\"weight\":150.0}",
                health("acct-jane", "member-jane").get("vitals").toString());
        assertShows("Please check your insurance information.");
    }

    @Test
    public void insuranceReviewedAgainAfterTheEligibilityErrorGivesThePlanCost() throws Exception {
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        confirmHealth();
        // The info icon opens the plan card image screen, and back returns to the review.
        host.click(R.id.health_plan_view_info_icon);
        host.current(HealthPlanCardImageActivity.class);
        host.back();
        // A member ID of the plan's kind that the plan does not list.
        host.type(R.id.health_plan_subscriber_id, "BV999999");
        host.click(R.id.review_insurance_btnContinue);
        // The typed subscriber id is saved to the member's subscription before the eligibility
        // check answers.
        assertEquals("BV999999", host.backend.accountByKey("acct-jane").getAsJsonObject("member").getAsJsonObject("subscription").get("subscriberId").getAsString());
        host.advance(10000);
        // The eligibility error appears once the cost check has run, after the advance.
        assertShows("We could not confirm your health plan eligibility with the information you entered.");
        host.clickText("Confirm info");
        host.current(ReviewInsuranceActivity.class);
        host.type(R.id.health_plan_subscriber_id, "BV123456");
        host.click(R.id.review_insurance_btnContinue);
        // The second attempt asks the cost for the same visit, found by its encrypted id, rather
        // than building a new one.
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/engagement/" + host.lastVisit().getAsJsonObject("id").get("encryptedId").getAsString() + "/engagementCost"));
        host.current(CostCheckBeforeEngagementActivity.class);
        host.advance(10000);
        host.current(PaymentInfoActivity.class);
        // With eligibility confirmed, the plan's $10.00 cost is shown, compared with $49.00 when
        // the check is cancelled or there is no plan.
        assertShows("Your cost for this visit:\u00a0$10.00");
    }

    /** A member without a plan on file who says they have insurance can't go on with the plan left blank. */
    @Test
    public void haveInsuranceWithTheHealthPlanLeftBlankIsRefused() throws Exception {
        // This member has no health plan on file.
        startVisitAsSam();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        confirmHealth();
        host.click(R.id.review_insurance_have_insurance_check);
        host.click(R.id.review_insurance_btnContinue);
        assertShows("Please choose a health plan.");
        host.clickText("OK");
        // The refusal keeps the member on the intake screen with the insurance question.
        host.current(StartVisitActivity.class);
        assertShows("Do you have health insurance?");
        // No plan update of any kind was sent.
        assertFalse(host.backend.log.stream().anyMatch(request -> request.endsWith("/updateHealthPlan")));
    }

    @Test
    public void visitWithAnOfflineProviderEndsAndAnAppointmentsVisitIsUpdatedUnlessLate() throws Exception {
        startVisit();
        // The visit count before the attempt, so the test can tell whether a new visit was
        // created.
        int visits = host.backend.data.getAsJsonArray("engagements").size();
        // Ann Lee signs off while the member gives the intake.
        host.record("providers", ANN_LEE).addProperty("online", false);
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        confirmHealth();
        host.click(R.id.review_insurance_btnContinue);
        // An offline provider ends the flow on the visit-ended screen at the insurance Continue.
        host.current(VisitEndedActivity.class);
        // The count is unchanged: no visit was created for the offline provider.
        assertEquals(visits, host.backend.data.getAsJsonArray("engagements").size());
        host.clickText("Find another provider");

        // Jane's appointment with Dr. Singh is due: its start (on a device with a front camera) goes through the same
        // intake and updates its visit.
        shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FRONT, true);
        // The appointment at index 1 of the account's list is the one under test.
        JsonObject appointment = host.backend.accountByKey("acct-jane").getAsJsonArray("appointments").get(1).getAsJsonObject();
        // The original start is kept so it can be restored after the late attempt.
        long start = appointment.get("scheduledStartTimestamp").getAsLong();
        host.openDrawer();
        host.clickText("Appointments");
        // Two passes: the first is made late and refused, and the second runs on time.
        for (int attempt = 0; attempt < 2; attempt++) {
            host.clickText("With Cara Singh, Dermatology");
            host.clickText("Start visit");
            host.click(R.id.get_started_ContinueBtn);
            host.clickText("Rash or skin problem");
            // Dr. Singh does not prescribe: no pharmacy is asked for.
            host.click(R.id.your_visit_disclaimer_checkbox);
            host.click(R.id.your_visit_continue_btn);
            confirmHealth();
            if (attempt == 0) {
                // The intake took so long that the appointment is late now.
                appointment.addProperty("scheduledStartTimestamp", start - 20 * 60000L);
            }
            host.click(R.id.review_insurance_btnContinue);
            if (attempt == 0) {
                assertShows("This visit has expired. Please call the practice at 8005550111.");
                host.clickText("OK");
                assertShows("The start time of this appointment has passed.");
                // The refused attempt leaves the appointment's visit `SCHEDULED`.
                assertEquals("SCHEDULED", host.record("engagements", "engagement-jane-2").get("status").getAsString());
                // Restores the start and goes back so the second pass begins from the appointment.
                appointment.addProperty("scheduledStartTimestamp", start);
                host.back();
            }
        }
        host.current(CostCheckBeforeEngagementActivity.class);
        JsonObject scheduled = host.record("engagements", "engagement-jane-2");
        // The appointment's existing visit is updated in place to `CREATED`, with its provider and
        // the topic chosen.
        assertEquals("CREATED", scheduled.get("status").getAsString());
        assertEquals("prov-cara", scheduled.get("providerId").getAsString());
        assertEquals("[\"topic-rash\"]", scheduled.get("topicIds").toString());
        // Dr. Singh is free: once the plan is checked the visit starts with nothing to pay.
        host.advance(10000);
        host.current(WaitingRoomActivity.class);
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void aProviderWhoseAdmittanceIsConstrainedIsWarnedOfAndTheVisitStopsAtTheIntake() throws Exception {
        host.logIn();
        host.clickText("TaldaVo Urgent Care");
        host.clickText("Gus Hart");
        // The warning shows on the provider's details before "Talk now".
        assertShows("This provider may not be able to see you right away.");
        host.wifi(true);
        host.clickText("Talk now");
        host.click(R.id.get_started_ContinueBtn);
        // The refusal comes at the first intake Continue, not earlier.
        assertShows("This provider cannot see you right now. Please choose another provider.");
        host.clickText("OK");
        host.current(StartVisitActivity.class);
        // No video engagement request was sent, so the visit never started.
        assertFalse(host.backend.log.contains("POST /restws/mem/entities/vidyoEngagement/"));
    }

    @Test
    public void aPracticeThatTakesNoCouponsOffersNoCouponAtPayment() throws Exception {
        // A different provider, whose practice takes no coupons.
        startVisit("jane.doe", "Sunny-Day-42", "prov-dana");
        toPayment();
        assertShows("Your cost for this visit:\u00a0$10.00");
        // The coupon form is present in the layout but not shown.
        assertFalse(host.find(R.id.couponFormSection).isShown());
    }

    @Test
    public void costCheckPollsUntilTheResultAndCancellingItGivesTheFullCost() throws Exception {
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        confirmHealth();
        host.click(R.id.review_insurance_btnContinue);
        host.current(CostCheckBeforeEngagementActivity.class);
        // Right after the insurance Continue the cost is still `PROCESSING`.
        assertEquals("PROCESSING", host.lastVisit().get("costStatus").getAsString());
        // An advance of 3000, shorter than the 10000 the other tests wait, leaves the check
        // unfinished so Cancel can interrupt it.
        host.advance(3000);
        host.click(R.id.btnEdiCheckCancel);
        // Cancel marks the eligibility request `CANCELLED` while the cost screen stays current.
        assertEquals("CANCELLED", host.lastVisit().get("eligRequestStatus").getAsString());
        host.current(CostCheckBeforeEngagementActivity.class);
        host.advance(10000);
        host.current(PaymentInfoActivity.class);
        // Without the check, the full cost of $49.00 is shown in place of the plan's $10.00.
        assertShows("We could not check your insurance. The full cost of the visit is shown.\nYour cost for this visit:\u00a0$49.00");
    }

    @Test
    public void aCostThePayerNeverAnswersForCantBeWorkedOutAndTheVisitStops() throws Exception {
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        describeVisit();
        confirmHealth();
        // With this subscriber id the payer never answers in the fake backend, so the cost stays
        // unknown.
        host.type(R.id.health_plan_subscriber_id, "BV400500");
        host.click(R.id.review_insurance_btnContinue);
        host.current(CostCheckBeforeEngagementActivity.class);
        host.advance(10000);
        assertShows("We could not work out the cost of your visit. Please try again, or call customer support at 8005550100.");
        host.clickText("OK");
        // After the dialog the member is sent back to the providers list.
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("FAILED", host.lastVisit().get("costStatus").getAsString());
    }

    @Test
    public void paymentTakesACouponAndTheCardThenStartsTheVisitOnceThePermissionsAreAllowed() throws Exception {
        startVisit();
        // This guest email is typed in mixed case; the visit stores it in lower case.
        host.click(R.id.get_started_invite_guest_action);
        host.type(((ViewGroup) host.find(R.id.get_started_invite_guest_emails)).getChildAt(0).getId(), "Friend@Example.com");
        toPayment();
        assertShows("Your cost for this visit:\u00a0$10.00");
        host.type(R.id.couponTextField, "SAVE50");
        host.click(R.id.btnApplyCoupon);
        // An unknown code is refused when applied.
        assertShows("This coupon code is not valid. Please check the code and try again.");
        host.clickText("OK");
        host.click(R.id.btnContinue);
        // Continue with no card on file is refused before anything else.
        assertShows("Please add a credit card before you continue.");
        host.clickText("OK");
        // A code left in the field unapplied is offered at Continue; "Yes" applies it, taking
        // $10.00 down to $5.00.
        host.type(R.id.couponTextField, "save5");
        host.click(R.id.btnContinue);
        host.clickText("Yes");
        assertShows("Your cost for this visit:\u00a0$5.00\nCoupon applied");
        assertEquals(5.0, host.lastVisit().get("cost").getAsDouble(), 0);

        addCard("4000000000000002", "123");
        host.current(PaymentInfoActivity.class);
        // Makes the host deny the permission request, so the camera refusal path runs.
        host.allowPermissions = false;
        host.click(R.id.btnContinue);
        assertShows("A video visit needs the camera. Please allow camera access in Settings.");
        host.clickText("Settings");
        // "Settings" sends the app-details settings intent, read as the last intent in
        // `host.outside`.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        // Refused permissions leave the visit `CREATED`.
        assertEquals("CREATED", host.lastVisit().get("status").getAsString());
        host.allowPermissions = true;
        host.click(R.id.btnContinue);
        // The backend declines this first card, and the visit is not started.
        assertShows("Your credit card was declined. Please use a different card.");
        host.clickText("OK");
        addCard("5555555555554444", "321");
        host.click(R.id.btnContinue);
        host.current(WaitingRoomActivity.class);
        // Starting the visit has granted the audio permission along with the camera.
        assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        JsonObject visit = host.lastVisit();
        assertEquals("STARTED", visit.get("status").getAsString());
        // The code typed as "save5" is stored upper-cased.
        assertEquals("SAVE5", visit.get("couponCode").getAsString());
        assertEquals("[\"friend@example.com\"]", visit.get("inviteEmails").toString());
        // The location sent is the street address set in `setUp`, with the country added.
        assertEquals("{\"address1\":\"1 Court Street\",\"city\":\"Boston\",\"state\":\"MA\",\"zipCode\":\"02108\",\"country\":\"US\"}",
                visit.get("location").toString());
    }

    @Test
    public void freeVisitStartsWithoutACardOnceItsProviderIsBackOnline() throws Exception {
        startVisit();
        toPayment();
        host.type(R.id.couponTextField, "FREEVISIT");
        host.click(R.id.btnApplyCoupon);
        // This code brings the cost to $0.00.
        assertShows("Your cost for this visit:\u00a0$0.00\nCoupon applied");
        // At zero cost the card section is hidden, so no card is needed.
        assertFalse(host.find(R.id.ccInfoLayout).isShown());
        host.record("providers", ANN_LEE).addProperty("online", false);
        host.click(R.id.btnContinue);
        // The provider's availability is checked at the final Continue, even after payment has
        // been settled.
        assertShows("Ann Lee is no longer available. Please choose another provider.");
        host.clickText("OK");
        // The refused start leaves the visit `CREATED`, so the same visit can still be started.
        assertEquals("CREATED", host.lastVisit().get("status").getAsString());
        host.record("providers", ANN_LEE).addProperty("online", true);
        host.click(R.id.btnContinue);
        host.current(WaitingRoomActivity.class);
        assertEquals("STARTED", host.lastVisit().get("status").getAsString());
        // No billing was stored, since no card was ever entered.
        assertFalse(host.backend.accountByKey("acct-jane").has("billing"));
    }

    @Test
    public void cardChecksRefuseBadInputAndTheCardIsKeptForTheNextVisit() throws Exception {
        startVisit();
        toPayment();
        host.click(R.id.addCreditCard);
        host.current(AddCreditCardActivity.class);
        // The security-code icon opens the help screen, and back returns to the form.
        host.click(R.id.paymentInfo_secCode_img);
        host.current(SecurityCodesActivity.class);
        host.back();

        host.type(R.id.creditCardNumber, "6011000990139424");
        // This number is refused with an inline error on the number field.
        host.click(R.id.btnContinue);
        assertEquals("Please enter a valid credit card number.", error(R.id.creditCardNumber));
        host.type(R.id.creditCardNumber, "371449635398431");
        host.type(R.id.ccSecCode, "123");
        // Errors come one per Continue, in field order: street address, city, ZIP, then security
        // code.
        host.click(R.id.btnContinue);
        assertEquals("Please enter a valid street address.", error(R.id.ccAddress1));
        host.type(R.id.ccAddress1, "12 Elm Street");
        host.click(R.id.btnContinue);
        assertEquals("Please enter your city.", error(R.id.ccCity));
        host.type(R.id.ccCity, "Boston");
        host.type(R.id.ccZipCode, "0211");
        host.click(R.id.btnContinue);
        assertEquals("Please enter a 5-digit ZIP code.", error(R.id.ccZipCode));
        host.type(R.id.ccZipCode, "02110");
        host.click(R.id.btnContinue);
        // This card kind needs 4 digits, so the 3-digit code is refused.
        assertEquals("The security code of a American Express card has 4 digits.", error(R.id.ccSecCode));
        host.type(R.id.ccSecCode, "1234");
        host.click(R.id.btnContinue);
        // The state and expiry are checked by dialogs after the inline field errors.
        assertShows("Please select the state of your address.");
        host.clickText("OK");
        host.select(R.id.ccStateFilter, "Massachusetts");
        host.click(R.id.btnContinue);
        assertShows("Please choose the expiration month and year.");
        host.clickText("OK");
        host.select(R.id.ccMonthSpinner, "March");
        host.select(R.id.ccYearSpinner, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        // A number of the right kind that no card has.
        host.type(R.id.creditCardNumber, "371449635398432");
        host.click(R.id.btnContinue);
        assertShows("Please enter a valid credit card number.");
        host.clickText("OK");
        // After this refusal the number field is emptied, and nothing is saved to the account.
        assertEquals("", ((TextView) host.find(R.id.creditCardNumber)).getText().toString());
        assertFalse(host.backend.accountByKey("acct-jane").has("billing"));

        host.type(R.id.creditCardNumber, "371449635398431");
        host.click(R.id.btnContinue);
        host.current(PaymentInfoActivity.class);
        // The saved card is shown by its kind and last four digits, 8431.
        assertShows("American Express - 8431");
        JsonObject billing = host.backend.accountByKey("acct-jane").getAsJsonObject("billing");
        assertEquals("amex", billing.get("creditCardResource").getAsString());
        // The month goes as from 0: March is 2.
        assertEquals(2, billing.get("month").getAsInt());

        host.back();
        // Leaves the visit so the next one can show the card kept on the account.
        host.clickText("Cancel request");
        talkNow(ANN_LEE);
        toPayment();
        // The kept card is offered at the next visit, with a choice of another card.
        assertShows("American Express - 8431\nUse a different credit card");
    }

    @Test
    public void pharmacyIsChosenOnTheMapOrTheListAndBecomesTheMembers() throws Exception {
        // Jane's pharmacy has closed since her last visit.
        host.backend.accountByKey("acct-jane").addProperty("primaryPharmacy", "ph-old-corner");
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        // A primary pharmacy that is no longer available is flagged at the first intake Continue.
        assertShows("Your pharmacy is no longer available. Please choose another one.");
        host.clickText("OK");
        host.click(R.id.your_visit_choose_pharmacy);
        host.current(ChoosePharmacyActivity.class);
        // Near the device (the search names where it is), on the map.
        assertEquals("Boston, MA", ((TextView) host.find(R.id.choose_pharmacy_search_text)).getText().toString());
        host.click(R.id.choose_pharmacy_searchBtn);
        assertTrue(host.backend.log.contains("GET /restws/anon/entities/pharmacy/nearMe"));
        // Choosing on the map before any marker is tapped is refused.
        visiblePage().findViewById(R.id.select_pharmacy_button).performClick();
        host.settle();
        assertShows("Please choose a pharmacy first.");
        host.clickText("OK");
        tapMarker("Beacon Hill Apothecary");
        // Tapping the marker shows that pharmacy's details page, with its number in the list and
        // its distance.
        assertShows("2.\nBeacon Hill Apothecary\n.6 mi\nRETAIL\n23 Charles Street\nBoston, MA 02114\n(617) 555-0160");
        visiblePage().findViewById(R.id.select_pharmacy_button).performClick();
        host.settle();
        host.current(StartVisitActivity.class);
        assertShows("Beacon Hill Apothecary\nRETAIL\n23 Charles Street\nBoston, MA 02114\n(617) 555-0160\nrx@beaconhill.example.com");
        // The pharmacy chosen becomes the account's primary pharmacy at once.
        assertEquals("ph-beacon", host.backend.accountByKey("acct-jane").get("primaryPharmacy").getAsString());

        // By city and state or ZIP code, in the list.
        host.click(R.id.your_visit_pharmacy_info);
        // A search of only whitespace counts as empty and is refused.
        host.type(R.id.choose_pharmacy_search_text, " ");
        host.click(R.id.choose_pharmacy_searchBtn);
        assertShows("Please enter a city and state, or a ZIP code.");
        host.clickText("OK");
        host.type(R.id.choose_pharmacy_search_text, "99999");
        host.click(R.id.choose_pharmacy_searchBtn);
        assertShows("No pharmacies were found. Please try another location.");
        host.clickText("OK");
        host.type(R.id.choose_pharmacy_search_text, "New York, NY");
        host.click(R.id.choose_pharmacy_searchBtn);
        // Switches the results from the map to the list.
        host.clickMenu(R.id.pharmacy_list_toggle);
        host.clickText("Hudson Pharmacy");
        visiblePage().findViewById(R.id.choose_pharmacy_list_btn).performClick();
        host.settle();
        assertShows("Hudson Pharmacy\nRETAIL\n12 Hudson Street\nNew York, NY 10013");
        assertEquals("ph-hudson", host.backend.accountByKey("acct-jane").get("primaryPharmacy").getAsString());
        // The member's pharmacy comes with the next visit: back out of this one, then Talk now again.
        while (host.current() instanceof StartVisitActivity) {
            host.back();
        }
        talkNow(ANN_LEE);
        host.click(R.id.get_started_ContinueBtn);
        // The next visit starts with the pharmacy chosen last.
        assertShows("Hudson Pharmacy");
    }

    @Test
    public void pharmacySearchStartsEmptyWhenTheGeocoderWordsTheDevicesPlaceInOneLine() throws Exception {
        // Setting the location after `setUp` replaces the street address set there, and the search
        // box then starts empty.
        HostLocation.set(42.3601, -71.0589, "Massachusetts", "US");
        startVisit();
        host.click(R.id.get_started_ContinueBtn);
        host.click(R.id.your_visit_choose_pharmacy);
        assertEquals("", ((TextView) host.find(R.id.choose_pharmacy_search_text)).getText().toString());
        host.type(R.id.choose_pharmacy_search_text, "Boston, MA");
        host.click(R.id.choose_pharmacy_searchBtn);
        host.clickMenu(R.id.pharmacy_list_toggle);
        assertShows("Harbor Street Pharmacy\nRETAIL\n100 Harbor Street\nBoston, MA 02110");
    }

    @Test
    public void mailOrderShipsToTheAddressGivenAndTheStateFormularyNoticeShows() throws Exception {
        startVisitAsSam();
        host.click(R.id.get_started_ContinueBtn);
        host.click(R.id.your_visit_choose_pharmacy);
        // The notice appears because the device is in New York.
        assertShows("Some medications may not be covered in NY. Tap the icon to learn more.");
        host.click(R.id.choose_pharmacy_formularies_image);
        host.current(StateFormulariesActivity.class);
        assertShows("Formulary notice for NY");
        assertShows("New York has a state formulary: your provider may prescribe only medications on it.");
        host.back();

        host.click(R.id.choose_pharmacy_searchBtn);
        host.clickMenu(R.id.pharmacy_list_toggle);
        host.clickText("Mail order");
        host.clickText("RxMail Direct");
        visiblePage().findViewById(R.id.choose_pharmacy_list_btn).performClick();
        host.settle();
        // Choosing a mail-order pharmacy asks where to ship.
        assertShows("Where should the mail-order pharmacy ship your prescriptions?");
        host.click(R.id.shipping_address_another_section);
        host.click(R.id.shipping_address_continue_btn);
        // A shipping address with no street is refused at Continue.
        assertEquals("Please enter a valid street address.", error(R.id.shipping_address1));
        host.type(R.id.shipping_address1, "7 Pine Lane");
        host.type(R.id.shipping_city, "Albany");
        host.click(R.id.shipping_address_continue_btn);
        // The state is checked by a dialog, then the ZIP inline: "1220" has only 4 digits.
        assertShows("Please select the state of your address.");
        host.clickText("OK");
        host.select(R.id.shipping_state, "New York");
        host.type(R.id.shipping_zip, "1220");
        host.click(R.id.shipping_address_continue_btn);
        assertEquals("Please enter a 5-digit ZIP code.", error(R.id.shipping_zip));
        host.type(R.id.shipping_zip, "12207");
        host.click(R.id.shipping_address_continue_btn);

        host.current(StartVisitActivity.class);
        assertShows("RxMail Direct\nMAIL ORDER");
        assertShows("7 Pine Lane\nAlbany, NY 12207");
        JsonObject member = host.backend.accountByKey("acct-sam-ny").getAsJsonObject("member");
        assertEquals("ph-rxmail", host.backend.accountByKey("acct-sam-ny").get("primaryPharmacy").getAsString());
        // The shipping address is stored as the member's alternate address and marked in use.
        assertEquals("7 Pine Lane", member.get("alternateAddress1").getAsString());
        assertTrue(member.get("useAlternateAddress").getAsBoolean());

        // Without a health plan on file, one of the insurance options is chosen; without a plan the cost is known at once.
        host.click(R.id.your_visit_disclaimer_checkbox);
        host.click(R.id.your_visit_continue_btn);
        confirmHealth();
        host.click(R.id.review_insurance_btnContinue);
        // With no plan on file, Continue without an insurance choice is refused.
        assertShows("Please choose one of the options.");
        host.clickText("OK");
        host.click(R.id.review_insurance_no_insurance_check);
        host.click(R.id.review_insurance_btnContinue);
        // With no insurance there is no eligibility wait, so payment follows at once with the full
        // $49.00.
        host.current(PaymentInfoActivity.class);
        assertShows("Your cost for this visit:\u00a0$49.00");
    }

    // ---- the pharmacy pages ---------------------------------------------------------------------

    /** The page of the pharmacy pager the user sees. */
    private View visiblePage() {
        // The pager lays its pages side by side.
        ViewGroup pager = (ViewGroup) host.find(R.id.pharmacy_details);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the one whose left edge equals the pager's horizontal scroll;
            // with 1080-wide pages and a scroll of 1080, that is the second page.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Fails when no page lines up with the scroll position, for example during a swipe.
        throw new AssertionError("no pharmacy page shown");
    }

    /** Taps the map marker of this pharmacy on the page shown. */
    private void tapMarker(String pharmacy) {
        // Markers are child views of the map on the page in view, each named by its content
        // description.
        ViewGroup map = (ViewGroup) visiblePage().findViewById(R.id.select_pharmacy_map_view);
        for (int i = 0; i < map.getChildCount(); i++) {
            // Every child whose content description matches the pharmacy name is clicked.
            if (pharmacy.contentEquals(map.getChildAt(i).getContentDescription())) {
                map.getChildAt(i).performClick();
            }
        }
        // Lets the click's effects finish before the caller reads the screen.
        host.settle();
    }
}
