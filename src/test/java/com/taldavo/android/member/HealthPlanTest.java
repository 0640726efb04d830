/*
 * Robolectric tests of the health plan screens, each working through the Host started in setUp.
 * Before every test, setUp logs in as jane.doe and opens Settings' "My health plan", so every test
 * begins on MyHealthPlanActivity showing subscriber ID BV123456. The tests drive the form through
 * the Host (click, type, choose, pickDate) and then check two things: what the screen shows, and
 * what the backend stored, which they read through subscription(). Eligibility outcomes depend on
 * the subscriber ID typed: BV000000 fails the check, BV400500 leaves the check waiting, and Harbor
 * Employer Plan goes to a feed-controlled screen.
 */
package com.taldavo.android.member;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.taldavo.android.member.activity.healthplan.MyHealthPlanActivity;
import com.taldavo.android.member.activity.healthplan.UpdateHealthPlanActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldavo.android.member.DependentsTest.error;
import static com.taldavo.android.member.DependentsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The member's health plan, reached from Settings' "My health plan": shown, removed, added and changed with its eligibility check, its card. */
@RunWith(RobolectricTestRunner.class)
public class HealthPlanTest {

    /**
     * Replaced for each test by setUp and stopped by tearDown.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The host has to run before openSettings, which logs in and navigates through it.
        host = Host.start();
        openSettings(host, "jane.doe", "Sunny-Day-42", "My health plan");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns a JsonElement rather than an object because removing the plan leaves the property as
     * JSON null; callers test isJsonNull() or call getAsJsonObject().
     */
    private JsonElement subscription() {
        return host.backend.accountByKey("acct-jane").getAsJsonObject("member").get("subscription");
    }

    @Test
    public void showsMyHealthPlan() {
        host.current(MyHealthPlanActivity.class);
        assertTrue(host.shows("Health plan\nBlue Valley Health\nSubscriber ID\nBV123456\nEdit health plan"));
    }

    @Test
    public void removesAddsAndChangesMyHealthPlan() {
        // Pressing Done with nothing changed still sends updateHealthPlan and returns to the same
        // plan.
        host.clickText("Edit health plan");
        host.click(R.id.update_health_plan_btnDone);
        host.current(MyHealthPlanActivity.class);
        assertTrue(host.backend.log.contains("PUT /restws/mem/entities/member/updateHealthPlan"));
        assertTrue(host.shows("BV123456"));
        host.clickText("Edit health plan");
        // The blank row: no health plan.
        host.choose(R.id.health_plan_view_filter, "");
        // The blank row removes the plan: the screen offers "Add health plan", and subscription()
        // is then present but JSON null.
        host.click(R.id.update_health_plan_btnDone);
        host.current(MyHealthPlanActivity.class);
        assertTrue(host.shows("You have no health plan on file.\nAdd health plan"));
        assertTrue(subscription().isJsonNull());

        host.clickText("Add health plan");
        host.choose(R.id.health_plan_view_filter, "Blue Valley Health");
        host.type(R.id.health_plan_subscriber_id, "BV300301");
        host.click(R.id.update_health_plan_btnDone);
        host.current(MyHealthPlanActivity.class);
        // The new ID shows on screen and is also the stored subscriberId.
        assertTrue(host.shows("Blue Valley Health\nSubscriber ID\nBV300301"));
        assertEquals("BV300301", subscription().getAsJsonObject().get("subscriberId").getAsString());
    }

    @Test
    public void changeChecksAndEligibilityAnswers() {
        host.clickText("Edit health plan");
        // With an empty subscriber ID, that field's error comes first, before any primary
        // subscriber check.
        host.type(R.id.health_plan_subscriber_id, "");
        host.click(R.id.update_health_plan_btnDone);
        assertEquals("Please enter the subscriber ID.", String.valueOf(error(host, R.id.health_plan_subscriber_id)));
        host.type(R.id.health_plan_subscriber_id, "BV000000");
        // Answering No makes the primary subscriber's details required. Done reports them one at a
        // time: date of birth, then relationship, then first name.
        host.click(R.id.health_plan_primarySubscriber_noButton);
        host.click(R.id.update_health_plan_btnDone);
        assertEquals("Please enter the primary subscriber's date of birth.", String.valueOf(error(host, R.id.health_plan_primary_subscriber_dob)));
        host.pickDate(R.id.health_plan_primary_subscriber_dob, 1980, 3, 5);
        host.choose(R.id.health_plan_primary_subscriber_relationship_view_filter, "");
        host.click(R.id.update_health_plan_btnDone);
        // Unlike the other checks, a missing relationship appears as a message dismissed with OK,
        // not as an error on the field.
        assertTrue(host.shows("Please choose the relationship to the primary subscriber."));
        host.clickText("OK");
        host.choose(R.id.health_plan_primary_subscriber_relationship_view_filter, "Spouse");
        host.click(R.id.update_health_plan_btnDone);
        assertEquals("Please enter the primary subscriber's first name.", String.valueOf(error(host, R.id.health_plan_primary_subscriber_first_name)));
        // Switching back to Yes drops the primary subscriber requirements, so the first name is
        // never entered and the next error concerns the suffix.
        host.click(R.id.health_plan_primarySubscriber_yesButton);

        host.choose(R.id.health_plan_view_filter, "Harbor Employer Plan");
        host.type(R.id.health_plan_subscriber_id, "HE5500");
        host.click(R.id.update_health_plan_btnDone);
        // Choosing this plan adds a required suffix field.
        assertEquals("Please enter the subscriber suffix.", String.valueOf(error(host, R.id.health_plan_suffix)));
        host.type(R.id.health_plan_suffix, "01");
        host.click(R.id.update_health_plan_btnDone);
        // A valid Harbor Employer Plan entry leads to the feed-controlled screen rather than
        // saving; back returns to the form.
        host.current(EDIHealthPlanFeedControlledActivity.class);
        host.back();

        host.choose(R.id.health_plan_view_filter, "Blue Valley Health");
        host.type(R.id.health_plan_subscriber_id, "BV000000");
        host.click(R.id.update_health_plan_btnDone);
        // BV000000 fails the eligibility check, and the member is offered Confirm info or Skip.
        assertTrue(host.shows("We could not confirm your health plan eligibility with the information you entered."));
        host.clickText("Confirm info");
        host.current(UpdateHealthPlanActivity.class);
        // Confirm info returns to the form without saving, so the stored ID is still BV123456.
        assertEquals("BV123456", subscription().getAsJsonObject().get("subscriberId").getAsString());
        host.click(R.id.update_health_plan_btnDone);
        // Skip saves the unconfirmed ID anyway.
        host.clickText("Skip");
        host.current(MyHealthPlanActivity.class);
        assertTrue(host.shows("BV000000"));
        assertEquals("BV000000", subscription().getAsJsonObject().get("subscriberId").getAsString());
    }

    @Test
    public void changeWaitsForTheEligibilityCheck() {
        host.clickText("Edit health plan");
        host.type(R.id.health_plan_subscriber_id, "BV400500");
        host.click(R.id.update_health_plan_btnDone);
        // BV400500 leaves the check screen waiting; Cancel still keeps the new ID, both on screen
        // and stored.
        host.current(EDICheckActivity.class);
        assertTrue(host.shows("We are checking your health plan eligibility."));
        host.clickText("Cancel");
        host.current(MyHealthPlanActivity.class);
        assertTrue(host.shows("BV400500"));
        assertEquals("BV400500", subscription().getAsJsonObject().get("subscriberId").getAsString());
    }

    @Test
    public void showsThePlansCardImage() {
        host.clickText("Edit health plan");
        host.click(R.id.health_plan_view_info_icon);
        host.current(HealthPlanCardImageActivity.class);
        ImageView card = (ImageView) host.find(R.id.card_image);
        assertNotNull(((BitmapDrawable) card.getDrawable()).getBitmap());
        // The card is fetched for plan enc-plan-blue through the anonymous endpoint, and a decoded
        // bitmap must be present on the image view.
        assertTrue(host.backend.log.contains("GET /restws/anon/entities/healthPlan/enc-plan-blue/cardImage"));
    }
}
