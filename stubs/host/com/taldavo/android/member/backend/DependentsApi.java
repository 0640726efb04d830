/*
 * Part of the backend stand-in: adding (POST) and editing (PUT) the member's dependents under
 * /restws/mem/entities/dependents, and asking another parent for access to a child they registered
 * (POST /restws/mem/entities/dependents/accessRequest). The list itself is MemberApi's GET. A new
 * dependent is first looked up among the other accounts' dependents (a match is offered for linking),
 * then its health plan's eligibility is settled as HealthPlanApi does for the member.
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;

class DependentsApi {

    private final Backend backend;
    private final MemberApi members;
    private final HealthPlanApi healthPlans;

    DependentsApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
        this.healthPlans = new HealthPlanApi(backend);
    }

    void register() {
        backend.route("POST", "/restws/mem/entities/dependents", call -> members.withAccount(call, account -> add(call, account)));
        backend.route("PUT", "/restws/mem/entities/dependents", call -> members.withAccount(call, account -> edit(call, account)));
        backend.route("POST", "/restws/mem/entities/dependents/accessRequest", call -> members.withAccount(call, account -> accessRequest(call, account)));
    }

    /** The account's own dependent with this encrypted id, or null. */
    static JsonObject find(JsonObject account, String encryptedId) {
        return ProvidersApi.byEncryptedId(dependents(account), encryptedId);
    }

    private static JsonArray dependents(JsonObject account) {
        if (!account.has("dependents")) {
            account.add("dependents", new JsonArray());
        }
        return account.getAsJsonArray("dependents");
    }

    /** 201 {dependent: id} once added; 200 {matchFound} when another parent registered the child; 202 to check eligibility. */
    private Reply add(Call call, JsonObject account) throws Exception {
        Reply refused = refusePerson(call, account, null);
        if (refused != null) {
            return refused;
        }
        String requestId = call.param("eligibilityRequestId");
        JsonObject request = requestId == null ? null : healthPlans.request(requestId);
        if (request != null && request.has("match")) {
            // the member saw the match and adds the child without linking: the check starts afresh
            call.params.remove("eligibilityRequestId");
        } else if ("true".equals(call.param("performLookup")) && requestId == null) {
            for (JsonElement other : backend.data.getAsJsonArray("accounts")) {
                if (other != account && samePerson(call, dependents(other.getAsJsonObject()), null) != null) {
                    JsonObject match = healthPlans.newRequest();
                    match.addProperty("match", other.getAsJsonObject().get("accountKey").getAsString());
                    JsonObject reply = new JsonObject();
                    reply.addProperty("matchFound", true);
                    reply.add("eligibilityRequestId", match.get("eligibilityRequestId"));
                    return Reply.ok(reply);
                }
            }
        }
        JsonObject plan = healthPlans.plan(call.param("healthPlanId"));
        return healthPlans.checkEligibility(call, plan, true, eligibilityError -> {
            JsonObject dependent = new JsonObject();
            dependent.add("id", backend.newIdentity("dependent"));
            fill(dependent, call, plan);
            dependent.addProperty("canEditDependent", true);
            dependents(account).add(dependent);
            JsonObject reply = new JsonObject();
            reply.add("dependent", dependent.get("id"));
            if (eligibilityError != null) {
                reply.addProperty("eligibilityError", eligibilityError);
            }
            return Reply.json(201, reply);
        });
    }

    /** 200 once the dependent is changed (an unchanged plan is not checked again); 202 to check eligibility. */
    private Reply edit(Call call, JsonObject account) throws Exception {
        JsonObject dependent = find(account, call.param("dependentId"));
        if (dependent == null || !dependent.get("canEditDependent").getAsBoolean()) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No such dependent");
        }
        Reply refused = refusePerson(call, account, dependent);
        if (refused != null) {
            return refused;
        }
        JsonObject plan = healthPlans.plan(call.param("healthPlanId"));
        JsonObject subscription = dependent.getAsJsonObject("subscription");
        HealthPlanApi.Keep keep = eligibilityError -> {
            fill(dependent, call, plan);
            JsonObject reply = new JsonObject();
            if (eligibilityError != null) {
                reply.addProperty("eligibilityError", eligibilityError);
            }
            return Reply.ok(reply);
        };
        if (plan != null && plan.get("id").equals(subscription.get("healthPlanId"))
                && call.param("subscriberId").equals(subscription.get("subscriberId").getAsString())) {
            return keep.keep(null);
        }
        return healthPlans.checkEligibility(call, plan, true, keep);
    }

    /** The checks on the person: all of name, birth date and gender given, under age, not already a dependent, access allowed. */
    private Reply refusePerson(Call call, JsonObject account, JsonObject self) {
        for (String field : new String[] {"firstName", "lastName", "dob", "gender"}) {
            if (HealthPlanApi.isEmpty(call.param(field))) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", field + " is required");
            }
        }
        int maxAge = backend.data.get("dependentMaxAge").getAsInt();
        try {
            if (Period.between(LocalDate.parse(call.param("dob")), LocalDate.now()).getYears() >= maxAge) {
                return Reply.error(400, "VALIDATION_DEPENDENT_OVERAGE", String.valueOf(maxAge));
            }
        } catch (DateTimeParseException e) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "dob is not yyyy-MM-dd");
        }
        if (samePerson(call, dependents(account), self) != null) {
            return Reply.error(400, "VALIDATION_ENROLLMENT_ERROR",
                    call.param("firstName") + " " + call.param("lastName") + " is already one of your dependents.");
        }
        if (HealthPlanApi.isEmpty(call.param("healthPlanId"))
                && !backend.data.getAsJsonObject("installationConfig").get("allowsDTCAccess").getAsBoolean()) {
            return Reply.error(400, "AUTH_DTC_NOT_ALLOWED", "A health plan is needed for this service");
        }
        return null;
    }

    /** The dependent among these (other than self) with the call's first and last name and birth date. */
    private static JsonObject samePerson(Call call, JsonArray dependents, JsonObject self) {
        for (JsonElement element : dependents) {
            JsonObject dependent = element.getAsJsonObject();
            if (dependent != self && dependent.get("firstName").getAsString().equalsIgnoreCase(call.param("firstName"))
                    && dependent.get("lastName").getAsString().equalsIgnoreCase(call.param("lastName"))
                    && dependent.get("dob").getAsString().equals(call.param("dob"))) {
                return dependent;
            }
        }
        return null;
    }

    private void fill(JsonObject dependent, Call call, JsonObject plan) {
        for (String field : new String[] {"firstName", "middleInitial", "lastName", "dob", "gender"}) {
            dependent.addProperty(field, call.param(field));
        }
        dependent.add("subscription", healthPlans.subscription(call, plan, true));
    }

    /** Asks the parent with this e-mail for access: the request waits in that account. */
    private Reply accessRequest(Call call, JsonObject account) {
        String email = call.param("emailAddress");
        if (HealthPlanApi.isEmpty(email)) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "emailAddress is required");
        }
        JsonObject other = members.findByLogin(email);
        if (other != null && other != account) {
            if (!other.has("linkDependentRequests")) {
                other.add("linkDependentRequests", new JsonArray());
            }
            JsonObject member = account.getAsJsonObject("member");
            JsonObject request = new JsonObject();
            request.addProperty("fromAccountKey", account.get("accountKey").getAsString());
            request.addProperty("fromName", member.get("firstName").getAsString() + " " + member.get("lastName").getAsString());
            other.getAsJsonArray("linkDependentRequests").add(request);
        }
        // the same answer whether or not the address is known, so no one learns who has an account
        return Reply.ok(new JsonObject());
    }
}
