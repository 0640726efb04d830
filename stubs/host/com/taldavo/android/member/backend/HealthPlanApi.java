/*
 * Part of the backend stand-in: health plans and their eligibility. Changing the member's (or a
 * dependent's) plan (PUT .../updateHealthPlan), a plan's sample card image
 * (GET /restws/anon/entities/healthPlan/{id}/cardImage) and the status of an eligibility check
 * (GET /restws/anon/entities/enrollmentCheck/{id}/status, also for sign-up's checks). The payer's answers come from the seed's
 * "eligibility" lists: per plan, subscriber id to "eligible" (answered at once), "delayed" (answered
 * when the check is asked about) or "unanswered"; an id not listed is refused. A visit's cost check asks the
 * payer the same way (payerAnswer).
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.util.Objects;

class HealthPlanApi {

    /** What may be done once a subscription's eligibility is settled; the reply it gives. */
    interface Keep {
        Reply keep(String eligibilityError) throws Exception;
    }

    private final Backend backend;
    private final MemberApi members;

    HealthPlanApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        backend.route("PUT", "/restws/mem/entities/member/updateHealthPlan", call -> members.withAccount(call, account ->
                update(call, account.getAsJsonObject("member"), false)));
        backend.route("PUT", "/restws/mem/entities/dependent/([^/]+)/updateHealthPlan", call -> members.withAccount(call, account -> {
            JsonObject dependent = DependentsApi.find(account, call.group(1));
            return dependent == null ? Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No such dependent") : update(call, dependent, true);
        }));
        backend.route("GET", "/restws/anon/entities/healthPlan/([^/]+)/cardImage", this::cardImage);
        backend.route("GET", "/restws/anon/entities/enrollmentCheck/([^/]+)/status", this::checkStatus);
    }

    /** Keeps the plan the call names on the member or a dependent: 200, 304 when nothing changed. */
    private Reply update(Call call, JsonObject person, boolean dependent) throws Exception {
        JsonObject plan = plan(call.param("healthPlanId"));
        if (plan == null && !isEmpty(call.param("healthPlanId"))) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No such health plan");
        }
        JsonObject subscription = subscription(call, plan, dependent);
        if (key(subscription).equals(key(person.get("subscription")))) {
            return Reply.empty(304);
        }
        if (plan != null && plan.get("usesSuffix").getAsBoolean() && isEmpty(call.param("subscriberSuffix"))) {
            return Reply.error(400, "VALIDATION_ENROLLMENT_ERROR", plan.get("name").getAsString() + " needs the suffix of your member ID.");
        }
        return checkEligibility(call, plan, dependent, eligibilityError -> {
            person.add("subscription", plan == null && !dependent ? JsonNull.INSTANCE : subscription);
            return Reply.empty(200);
        });
    }

    /**
     * The subscription a call's params describe (healthPlanId, subscriberId, subscriberSuffix,
     * relToPrimSubscriber, primSubscriberFirstName/LastName/Dob), as the entity's JSON; with the plan
     * itself too when asked (a dependent's subscription is read without the member's lookup).
     */
    JsonObject subscription(Call call, JsonObject plan, boolean withPlan) {
        JsonObject subscription = new JsonObject();
        if (plan == null) {
            return subscription;
        }
        subscription.add("healthPlanId", plan.get("id").deepCopy());
        if (withPlan) {
            subscription.add("healthPlan", plan.deepCopy());
        }
        String relationship = call.param("relToPrimSubscriber");
        boolean primary = isEmpty(relationship);
        subscription.addProperty("primarySubscriber", primary);
        if (!primary) {
            subscription.addProperty("subscriberRelationship", Integer.valueOf(relationship));
        }
        String[][] fields = {{"subscriberId", "subscriberId"}, {"suffix", "subscriberSuffix"}, {"subscriberFirstName", "primSubscriberFirstName"},
                {"subscriberLastName", "primSubscriberLastName"}, {"subscriberDateOfBirth", "primSubscriberDob"}};
        for (String[] field : fields) {
            if (!isEmpty(call.param(field[1])) && (!primary || !field[1].startsWith("prim"))) {
                subscription.addProperty(field[0], call.param(field[1]));
            }
        }
        return subscription;
    }

    /** What tells two subscriptions apart: plan, ids and, when not the primary subscriber's, who is. */
    private static String key(JsonElement subscription) {
        StringBuilder key = new StringBuilder();
        if (subscription != null && subscription.isJsonObject() && subscription.getAsJsonObject().has("healthPlanId")) {
            JsonObject s = subscription.getAsJsonObject();
            boolean primary = !s.has("primarySubscriber") || s.get("primarySubscriber").getAsBoolean();
            key.append(s.getAsJsonObject("healthPlanId").get("persistentId").getAsString()).append(primary);
            String[] fields = primary ? new String[] {"subscriberId", "suffix"} : new String[] {"subscriberId", "suffix",
                    "subscriberRelationship", "subscriberFirstName", "subscriberLastName", "subscriberDateOfBirth"};
            for (String field : fields) {
                if (s.has(field) && !s.get(field).isJsonNull()) {
                    key.append('|').append(field).append('=').append(s.get(field).getAsString());
                }
            }
        }
        return key.toString();
    }

    /**
     * Settles the eligibility of a subscription with this plan: a feed-controlled plan is refused; with
     * ignoreEligibility or no plan it is kept; with eligibilityRequestId the check's answer decides;
     * otherwise the payer's list does: kept, refused (VALIDATION_BAD_ELIG_INFO) or a check to wait for (202).
     */
    Reply checkEligibility(Call call, JsonObject plan, boolean forDependent, Keep keep) throws Exception {
        if (plan == null) {
            return keep.keep(null);
        }
        if (plan.get("feedControlled").getAsBoolean()) {
            return Reply.error(400, "VALIDATION_HP_FEED_CONTROLLED", plan.get("name").getAsString() + " is kept by your employer");
        }
        if ("true".equals(call.param("ignoreEligibility"))) {
            return keep.keep(null);
        }
        String requestId = call.param("eligibilityRequestId");
        String answer;
        if (requestId != null) {
            JsonObject request = request(requestId);
            if (request == null || !request.has("answer")) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No such eligibility request");
            }
            answer = request.get("answered").getAsBoolean() ? request.get("answer").getAsString() : "unanswered";
        } else {
            answer = payerAnswer(plan, call.param("subscriberId"));
        }
        switch (answer) {
            case "eligible":
                return keep.keep(null);
            case "unanswered":
                if (requestId != null) {
                    return keep.keep("VALIDATION_ELIG_EXCEPTION");
                }
                return Reply.json(202, newRequest(plan, "unanswered", forDependent));
            case "delayed":
                return Reply.json(202, newRequest(plan, "eligible", forDependent));
            default:
                return Reply.error(400, "VALIDATION_BAD_ELIG_INFO", "The health plan did not find this subscriber");
        }
    }

    /** The payer's answer for a subscriber of the plan, from the seed's "eligibility" lists: eligible, delayed, unanswered or refused. */
    String payerAnswer(JsonObject plan, String subscriberId) {
        JsonObject list = backend.data.getAsJsonObject("eligibility").getAsJsonObject(plan.getAsJsonObject("id").get("persistentId").getAsString());
        JsonElement listed = list == null || subscriberId == null ? null : list.get(subscriberId);
        return listed == null ? "refused" : listed.getAsString();
    }

    /** Records a check the payer answers later, and gives the EligibilityRequest the app waits on. */
    private JsonObject newRequest(JsonObject plan, String answer, boolean forDependent) {
        JsonObject request = newRequest();
        request.addProperty("answer", answer);
        request.addProperty("answered", false);
        return eligibilityRequest(request, plan, forDependent);
    }

    /** The EligibilityRequest the app waits on for a kept request (or may stop, unless the plan requires its check). */
    static JsonObject eligibilityRequest(JsonObject request, JsonObject plan, boolean forDependent) {
        JsonObject reply = new JsonObject();
        reply.add("eligibilityRequestId", request.get("eligibilityRequestId"));
        reply.add("eligibilityCheckRequired", plan.get("eligibilityCheckRequired"));
        reply.addProperty("forDependent", forDependent);
        return reply;
    }

    /** A new request kept in the data's "eligibilityRequests", by its eligibilityRequestId. */
    JsonObject newRequest() {
        if (!backend.data.has("eligibilityRequests")) {
            backend.data.add("eligibilityRequests", new JsonArray());
        }
        JsonObject request = new JsonObject();
        request.addProperty("eligibilityRequestId", backend.newIdentity("elig").get("persistentId").getAsString());
        backend.data.getAsJsonArray("eligibilityRequests").add(request);
        return request;
    }

    JsonObject request(String id) {
        if (backend.data.has("eligibilityRequests")) {
            for (JsonElement request : backend.data.getAsJsonArray("eligibilityRequests")) {
                if (id.equals(request.getAsJsonObject().get("eligibilityRequestId").getAsString())) {
                    return request.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** 200 once the payer has answered (a delayed check is answered when asked about), 204 while not. */
    private Reply checkStatus(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject request = request(call.group(1));
        if (request != null && request.has("polls")) {
            return EnrollmentApi.checkStatus(backend, request);
        }
        if (request == null || !request.has("answer")) {
            return Reply.error(404, null, "No such eligibility request");
        }
        if ("unanswered".equals(request.get("answer").getAsString())) {
            return Reply.empty(204);
        }
        request.addProperty("answered", true);
        return Reply.empty(200);
    }

    private Reply cardImage(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject plan = plan(call.group(1));
        JsonElement image = plan == null ? null : backend.data.getAsJsonObject("healthPlanCardImages").get(plan.getAsJsonObject("id").get("persistentId").getAsString());
        if (image == null || !plan.get("imageAvailable").getAsBoolean()) {
            return Reply.error(404, null, "No card image");
        }
        JsonObject reply = plan.deepCopy();
        reply.add("cardImage", image);
        return Reply.ok(reply);
    }

    /** The installation's health plan with this encrypted id, or null. */
    JsonObject plan(String encryptedId) {
        for (JsonElement plan : backend.data.getAsJsonObject("installationConfig").getAsJsonArray("healthPlans")) {
            if (Objects.equals(encryptedId, plan.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString())) {
                return plan.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
