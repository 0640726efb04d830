/*
 * Part of the backend stand-in: signing up (/restws/anon/entities/enrollment, with the health plan eligibility
 * check it may ask for, whose status HealthPlanApi serves), the terms of use shown while signing up, and the
 * recovery of a forgotten e-mail or password (/restws/anon/entities/auth/recoverEmail, resetPassword).
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Handler;
import com.taldavo.android.member.backend.Backend.Reply;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class EnrollmentApi {

    /** The youngest age at which a person signs up on their own. */
    private static final int MINIMUM_AGE = 18;
    /** Hours a password reset link stays valid. */
    private static final int RESET_LINK_HOURS = 24;

    private final Backend backend;
    /** Keeps the eligibility checks asked of the health plans ({healthPlanId, subscriberId, polls, result}). */
    private final HealthPlanApi healthPlans;

    EnrollmentApi(Backend backend) {
        this.backend = backend;
        this.healthPlans = new HealthPlanApi(backend);
    }

    void register() {
        backend.route("POST", "/restws/anon/entities/enrollment", anonymous(this::enroll));
        backend.route("GET", "/restws/anon/entities/enrollment/mem/disclaimer", anonymous(call -> Reply.ok(backend.data.get("memberDisclaimer"))));
        backend.route("GET", "/restws/anon/entities/auth/recoverEmail", anonymous(this::recoverEmail));
        backend.route("PUT", "/restws/anon/entities/auth/resetPassword", anonymous(this::resetPassword));
    }

    /** Serves the call only with the installation's anonymous credentials. */
    private Handler anonymous(Handler handler) {
        return call -> backend.isAnonymous(call) ? handler.handle(call) : Reply.error(401, null, "Bad credentials");
    }

    // ---- enrollment ---------------------------------------------------------------------------

    /**
     * Refuses a bad password or group key, an under-age person, a person who may have an account already
     * (unless told to ignore that) and an e-mail in use; then enrols without a plan (if the installation
     * allows that), or asks the plan about the subscriber (202) and enrols by its answer.
     */
    private Reply enroll(Call call) {
        Reply refusal = credentialsRefusal(backend, call.param("password"), call.params("groupKeys"));
        if (refusal != null) {
            return refusal;
        }
        LocalDate dob = LocalDate.parse(call.param("dob"));
        if (Period.between(dob, LocalDate.now()).getYears() < MINIMUM_AGE) {
            return Reply.error(400, "VALIDATION_MEMBER_UNDERAGE", String.valueOf(MINIMUM_AGE));
        }
        if (!"true".equals(call.param("ignoreExisting"))) {
            Reply match = existingMember(call.param("firstName"), call.param("lastName"), call.param("dob"));
            if (match != null) {
                return match;
            }
        }
        if (accountByEmail(call.param("email")) != null) {
            return Reply.json(409, errorBody("VALIDATION_EMAIL_IN_USE", "The e-mail address is in use"));
        }
        JsonObject plan = healthPlan(call.param("healthPlanId"));
        if (plan == null) {
            boolean dtc = backend.data.getAsJsonObject("installationConfig").get("allowsDTCAccess").getAsBoolean();
            if (!dtc && call.params("groupKeys").isEmpty()) {
                return Reply.error(403, "AUTH_DTC_NOT_ALLOWED", "Sign-up needs a health plan or a group key");
            }
            return Reply.json(201, createAccount(call, null, null));
        }
        if ("true".equals(call.param("ignoreEligibility"))) {
            // The member skipped the check: the account is made without the health plan.
            return Reply.json(201, createAccount(call, null, null));
        }
        String requestId = call.param("eligibilityRequestId");
        JsonObject request = requestId == null ? null : healthPlans.request(requestId);
        if (request == null || !request.get("healthPlanId").equals(plan.getAsJsonObject("id").get("persistentId"))
                || !request.get("subscriberId").getAsString().equals(call.param("subscriberId").trim())) {
            // Not yet asked about this subscriber of this plan.
            return Reply.json(202, newEligibilityRequest(call, plan));
        }
        String result = request.get("result").getAsString();
        if (result.equals("eligible")) {
            return Reply.json(201, createAccount(call, plan, null));
        } else if (result.equals("pending")) {
            // The member stopped waiting: best effort, the account keeps the plan and is checked later.
            return Reply.json(201, createAccount(call, plan, "VALIDATION_ELIG_EXCEPTION"));
        } else if (plan.get("feedControlled").getAsBoolean()) {
            return Reply.error(400, "VALIDATION_HP_FEED_CONTROLLED", "The plan's members come from its feed");
        }
        return Reply.error(400, "VALIDATION_BAD_ELIG_INFO", "The plan does not know this subscriber");
    }

    /**
     * The refusal of a password that breaks the rules or of group keys the installation does not know, or null:
     * signing up, completing an enrollment and the upgrade to a username check them alike.
     */
    static Reply credentialsRefusal(Backend backend, String password, List<String> groupKeys) {
        List<String> passwordErrors = passwordErrors(password);
        if (!passwordErrors.isEmpty()) {
            JsonObject error = errorBody("VALIDATION_BAD_PASSWORD", "The password does not meet the rules");
            error.add("passwordErrors", Backend.GSON.toJsonTree(passwordErrors));
            return Reply.json(400, error);
        }
        List<String> badGroupKeys = new ArrayList<>();
        for (String key : groupKeys) {
            if (groupKey(backend, key) == null) {
                badGroupKeys.add(key);
            }
        }
        if (!badGroupKeys.isEmpty()) {
            JsonObject error = errorBody("VALIDATION_BAD_GROUP_KEY", "Unknown group key");
            error.add("badGroupKeys", Backend.GSON.toJsonTree(badGroupKeys));
            return Reply.json(400, error);
        }
        return null;
    }

    /** The rules a new password follows, as the messages of those it breaks. */
    private static List<String> passwordErrors(String password) {
        List<String> errors = new ArrayList<>();
        if (password == null || password.length() < 8) {
            errors.add("At least 8 characters");
        }
        if (password == null || !password.matches(".*\\d.*")) {
            errors.add("At least one digit");
        }
        if (password == null || !password.matches(".*\\p{L}.*")) {
            errors.add("At least one letter");
        }
        return errors;
    }

    private static JsonObject groupKey(Backend backend, String key) {
        for (JsonElement known : backend.data.getAsJsonArray("groupKeys")) {
            if (known.getAsJsonObject().get("key").getAsString().equalsIgnoreCase(key.trim())) {
                return known.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The answer for a person who may have an account already: the same name and date of birth is that
     * member (enrolled on mobile, or on the web only); the same last name and date of birth is a partial
     * match, or several. Null when nobody matches.
     */
    private Reply existingMember(String firstName, String lastName, String dob) {
        List<JsonObject> sameLastNameAndDob = new ArrayList<>();
        for (JsonElement element : backend.data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            JsonObject member = account.getAsJsonObject("member");
            if (!member.get("lastName").getAsString().equalsIgnoreCase(lastName.trim()) || !member.get("dob").getAsString().equals(dob)) {
                continue;
            }
            if (member.get("firstName").getAsString().equalsIgnoreCase(firstName.trim())) {
                boolean webOnly = account.has("unenrolled") && account.get("unenrolled").getAsBoolean();
                JsonObject error = errorBody("VALIDATION_MEMBER_ENROLLED", "The member has an account");
                error.addProperty("membershipLevel", webOnly ? "WEB_ENROLLED" : "MOBILE_ENROLLED");
                return Reply.json(409, error);
            }
            sameLastNameAndDob.add(account);
        }
        if (sameLastNameAndDob.size() > 1) {
            return Reply.json(409, errorBody("VALIDATION_MULTIPLE_MATCHES_FOUND", "Several members match"));
        } else if (sameLastNameAndDob.size() == 1) {
            return Reply.json(409, errorBody("VALIDATION_PARTIAL_MATCH_FOUND", "A member partly matches"));
        }
        return null;
    }

    private JsonObject accountByEmail(String email) {
        for (JsonElement account : backend.data.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().getAsJsonObject("member").get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    /** The installation's health plan with this encrypted id, or null. */
    private JsonObject healthPlan(String encryptedId) {
        for (JsonElement plan : backend.data.getAsJsonObject("installationConfig").getAsJsonArray("healthPlans")) {
            if (plan.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString().equals(encryptedId)) {
                return plan.getAsJsonObject();
            }
        }
        return null;
    }

    /** Asks the plan about the subscriber; the answer comes while the app polls. */
    private JsonObject newEligibilityRequest(Call call, JsonObject plan) {
        JsonObject request = healthPlans.newRequest();
        request.addProperty("healthPlanId", plan.getAsJsonObject("id").get("persistentId").getAsString());
        request.addProperty("subscriberId", call.param("subscriberId").trim());
        request.addProperty("polls", 0);
        request.addProperty("result", "pending");
        // The person signing up is checked, not a dependent.
        return HealthPlanApi.eligibilityRequest(request, plan, false);
    }

    /**
     * The status of a sign-up's check (HealthPlanApi serves the request): 204 while the plan has not
     * answered (it answers after one poll; never for a subscriber whose answer is "unanswered"), then 200
     * with the answer kept. Listed ids are known.
     */
    static Reply checkStatus(Backend backend, JsonObject request) {
        int polls = request.get("polls").getAsInt() + 1;
        request.addProperty("polls", polls);
        JsonObject subscribers = backend.data.getAsJsonObject("eligibility").getAsJsonObject(request.get("healthPlanId").getAsString());
        JsonElement answer = subscribers == null ? null : subscribers.get(request.get("subscriberId").getAsString().toUpperCase());
        if (polls < 2 || answer != null && "unanswered".equals(answer.getAsString())) {
            return Reply.empty(204);
        }
        request.addProperty("result", answer != null ? "eligible" : "ineligible");
        return Reply.empty(200);
    }

    /** Adds the new member's account and answers with its EnrolledAccount. */
    private JsonObject createAccount(Call call, JsonObject plan, String eligibilityError) {
        JsonObject member = new JsonObject();
        JsonObject id = backend.newIdentity("member");
        id.addProperty("marketingId", "mkt-" + id.get("persistentId").getAsString());
        member.add("id", id);
        member.addProperty("username", call.param("email").trim());
        for (String field : new String[] {"email", "firstName", "middleInitial", "lastName", "dob", "address1", "address2", "city", "zipCode"}) {
            member.addProperty(field, call.param(field));
        }
        String gender = call.param("gender");
        member.addProperty("gender", "MALE".equals(gender) ? "M" : "FEMALE".equals(gender) ? "F" : null);
        JsonArray countries = backend.data.getAsJsonObject("installationConfig").getAsJsonArray("countries");
        JsonObject country = MemberApi.find(countries, call.param("country"));
        JsonObject countryRef = new JsonObject();
        countryRef.add("code", country.get("code"));
        countryRef.add("name", country.get("name"));
        member.add("country", countryRef);
        member.add("state", MemberApi.find(country.getAsJsonArray("states"), call.param("state")).deepCopy());
        member.add("timeZoneID", member.getAsJsonObject("state").get("timeZoneID"));
        JsonObject addressCountry = MemberApi.find(countries, call.param("addressCountry"));
        JsonObject addressState = addressCountry == null ? null : MemberApi.find(addressCountry.getAsJsonArray("states"), call.param("addressState"));
        member.add("addressState", addressState == null ? null : addressState.deepCopy());
        if (plan != null) {
            JsonObject subscription = new JsonObject();
            subscription.add("healthPlanId", plan.get("id"));
            subscription.addProperty("subscriberId", call.param("subscriberId").trim());
            subscription.addProperty("suffix", call.param("subscriberSuffix"));
            String relationship = call.param("relationship");
            boolean primary = relationship == null || relationship.isEmpty();
            subscription.addProperty("primarySubscriber", primary);
            subscription.addProperty("subscriberRelationship", primary ? 1 : Integer.parseInt(relationship));
            if (!primary) {
                subscription.addProperty("subscriberFirstName", call.param("subFirstName"));
                subscription.addProperty("subscriberLastName", call.param("subLastName"));
                subscription.addProperty("subscriberDateOfBirth", call.param("subDob"));
            }
            member.add("subscription", subscription);
        }
        member.addProperty("hp", false);
        member.addProperty("showDependentsSection", true);
        member.addProperty("passwordExpired", false);

        String accountKey = "acct-" + id.get("persistentId").getAsString();
        JsonObject account = new JsonObject();
        account.addProperty("accountKey", accountKey);
        account.addProperty("password", call.param("password"));
        // The terms were accepted on the sign-up form.
        account.add("acceptedDisclaimer", backend.data.getAsJsonObject("memberDisclaimer").getAsJsonObject("id").get("persistentId"));
        account.add("groupKeys", Backend.GSON.toJsonTree(call.params("groupKeys")));
        account.add("member", member);
        account.add("dependents", new JsonArray());
        backend.data.getAsJsonArray("accounts").add(account);

        JsonObject enrolled = new JsonObject();
        enrolled.addProperty("accountKey", accountKey);
        enrolled.addProperty("deviceToken", backend.issueDeviceToken(accountKey, null));
        enrolled.add("memberID", id);
        enrolled.addProperty("eligibilityError", eligibilityError);
        return enrolled;
    }

    private static JsonObject errorBody(String olcError, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("olcError", olcError);
        error.addProperty("message", message);
        return error;
    }

    // ---- sign-up extras -----------------------------------------------------------------------


    // ---- recovery -----------------------------------------------------------------------------

    /** The one member with this last name and date of birth (only the e-mail is told); 404 otherwise. */
    private Reply recoverEmail(Call call) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement account : backend.data.getAsJsonArray("accounts")) {
            JsonObject member = account.getAsJsonObject().getAsJsonObject("member");
            if (sameLastNameAndDob(member, call)) {
                found.add(member);
            }
        }
        if (found.size() != 1) {
            // Nobody, or several people the data can't tell apart.
            return Reply.error(404, "VALIDATION_MEMBER_NOT_FOUND", "No member found");
        }
        JsonObject reply = new JsonObject();
        reply.add("email", found.get(0).get("email"));
        return Reply.ok(reply);
    }

    /** Sends a reset link to the member whose e-mail, last name and date of birth (and plan, if given) match. */
    private Reply resetPassword(Call call) {
        JsonObject account = accountByEmail(call.param("email"));
        JsonObject member = account == null ? null : account.getAsJsonObject("member");
        if (member == null || !sameLastNameAndDob(member, call) || !samePlan(member, call)) {
            return Reply.error(404, "VALIDATION_MEMBER_NOT_FOUND", "No member found");
        }
        JsonObject link = new JsonObject();
        link.addProperty("token", UUID.randomUUID().toString());
        link.addProperty("hoursToLive", RESET_LINK_HOURS);
        account.add("passwordResetLink", link);
        JsonObject reply = new JsonObject();
        reply.addProperty("linkTimeToLive", String.valueOf(RESET_LINK_HOURS));
        return Reply.ok(reply);
    }

    private static boolean sameLastNameAndDob(JsonObject member, Call call) {
        String lastName = call.param("lastName");
        return lastName != null && member.get("lastName").getAsString().equalsIgnoreCase(lastName.trim())
                && member.get("dob").getAsString().equals(call.param("dob"));
    }

    private static boolean samePlan(JsonObject member, Call call) {
        if (call.param("healthPlanId") == null) {
            return true;
        }
        JsonElement subscription = member.get("subscription");
        return subscription != null && subscription.isJsonObject()
                && subscription.getAsJsonObject().getAsJsonObject("healthPlanId").get("encryptedId").getAsString().equals(call.param("healthPlanId"))
                && subscription.getAsJsonObject().get("subscriberId").getAsString().equalsIgnoreCase(call.param("subscriberId"));
    }
}
