/*
 * Part of the backend stand-in: starting a visit (engagement). The intake a visit is built from, creating or
 * updating the visit, its cost and eligibility check, coupons, the member's card, starting it (the health
 * plan reviewed before it is HealthPlanApi's), and the pharmacies (near a place, or by city and state or ZIP; the member's own).
 * Times are on the stand-in's clock (Backend.clock, the device's clock under the host).
 *
 * Visits are kept in the top-level "engagements" array of the data, one record each:
 *   id                 Identity {encryptedId, persistentId}; requests name the visit by its encryptedId.
 *   accountKey         the member account the visit belongs to.
 *   providerId         persistentId of the provider (top-level "providers": Provider JSON plus the stand-in's
 *                      practiceId, visitCost (the price without a plan; else the intake's visitCost) and
 *                      online (false: refused as offline)).
 *   dependentId        persistentId of the dependent the visit is for; absent for the member.
 *   status             SCHEDULED (an appointment's visit before its intake, made with the appointment: once the
 *                      appointment is late (AppointmentsApi) the intake is refused with ENG_EXPIRED), CREATED (intake
 *                      sent, not yet started), STARTED (paid and started: the member is in the waiting room). The visit
 *                      itself (waiting room, video, end) moves it on from STARTED.
 *   cost, extensionCost, zeroCost   what the visit costs now (after the eligibility check and coupon).
 *   costStatus         PROCESSING while the eligibility check runs (until costReadyAt), then costResult: FINISHED,
 *                      or FAILED when the payer never answers; eligRequestStatus and eligRequestError tell how the
 *                      check went.
 *   couponCode         the coupon applied, if any (one per visit).
 *   callback, shareHealthSummary, otherTopic, triageIntakeId, triageAnswers, language, and topicIds and
 *   disclaimerIds (persistentIds)   what the member gave in the intake.
 *   inviteEmails, otherProvidersAvailable, location {address1, city, state, zipCode, country}, startedAt
 *                      what the start added (location: where the device was, when known); the start answers with
 *                      the visit's analytics data (its cost, free or paid).
 * The member's card is kept on the account ("billing": {creditCardResource, lastDigits, month (from 0),
 * year, zip, address1, address2, city, state, country, declined}); the member's pharmacy as
 * "primaryPharmacy" (a pharmacyId of the top-level "pharmacies"; one marked "closed" is found no more and
 * is offered to the member as end-dated).
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class VisitApi {

    private final Backend backend;
    private final MemberApi members;

    VisitApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        backend.route("GET", "/restws/mem/entities/engagementbuilder/buildengagement", call -> members.withAccount(call, a -> build(call, a)));
        backend.route("POST", "/restws/mem/entities/vidyoEngagement/", call -> members.withAccount(call, a -> create(call, a)));
        backend.route("POST", "/restws/mem/entities/vidyoEngagement/([^/]+)/updateEngagement", call -> withVisit(call, (a, v) -> update(call, a, v)));
        backend.route("GET", "/restws/mem/entities/engagement/([^/]+)/ediCheck", call -> withVisit(call, (a, v) -> Reply.ok(costInfo(a, v))));
        backend.route("PUT", "/restws/mem/entities/engagement/([^/]+)/ediCheckCancel", call -> withVisit(call, this::cancelCheck));
        backend.route("GET", "/restws/mem/entities/engagement/([^/]+)/engagementCost", call -> withVisit(call, this::recheckCost));
        backend.route("PUT", "/restws/mem/entities/engagement/([^/]+)/applyAndroidCoupon", call -> withVisit(call, (a, v) -> coupon(call, v)));
        backend.route("PUT", "/restws/mem/entities/engagement/([^/]+)/updateMemberBilling", call -> withVisit(call, (a, v) -> billing(call, a)));
        backend.route("PUT", "/restws/mem/entities/vidyoEngagement/([^/]+)/startEngagement", call -> withVisit(call, (a, v) -> start(call, a, v)));
        backend.route("GET", "/restws/anon/entities/pharmacy/nearMe", call -> anon(call, this::pharmaciesNearMe));
        backend.route("GET", "/restws/anon/entities/pharmacy", call -> anon(call, this::pharmaciesIn));
        backend.route("PUT", "/restws/mem/entities/member/primaryPharmacy", call -> members.withAccount(call, a -> primaryPharmacy(call, a)));
    }

    interface VisitHandler {
        Reply handle(JsonObject account, JsonObject visit) throws Exception;
    }

    /** Runs the handler for the member's own visit named by the path's first group; 404 ENG_NOT_FOUND otherwise. */
    private Reply withVisit(Call call, VisitHandler handler) throws Exception {
        return members.withAccount(call, account -> {
            JsonObject visit = visit(call.group(1));
            if (visit == null || !visit.get("accountKey").equals(account.get("accountKey"))) {
                return Reply.error(404, "ENG_NOT_FOUND", "No visit " + call.group(1));
            }
            return handler.handle(account, visit);
        });
    }

    private Reply anon(Call call, Backend.Handler handler) throws Exception {
        return backend.isAnonymous(call) ? handler.handle(call) : Reply.error(401, null, "Bad credentials");
    }

    private JsonObject intake() {
        return backend.data.getAsJsonObject("visitIntake");
    }

    JsonObject visit(String encryptedId) {
        return ProvidersApi.byEncryptedId(engagements(), encryptedId);
    }

    JsonArray engagements() {
        if (!backend.data.has("engagements")) {
            backend.data.add("engagements", new JsonArray());
        }
        return backend.data.getAsJsonArray("engagements");
    }

    private JsonObject provider(String id, boolean encrypted) {
        for (JsonElement provider : backend.data.getAsJsonArray("providers")) {
            JsonObject providerId = provider.getAsJsonObject().getAsJsonObject("id");
            if (providerId.get(encrypted ? "encryptedId" : "persistentId").getAsString().equals(id)) {
                return provider.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean online(JsonObject provider) {
        return !provider.has("online") || provider.get("online").getAsBoolean();
    }

    /** The provider's price for a visit without a health plan (a listed provider's memberCostValue; 0 for a free one). */
    double visitCost(JsonObject provider) {
        if (flag(provider, "costIsZero")) {
            return 0;
        }
        if (provider.has("memberCostValue")) {
            return provider.get("memberCostValue").getAsDouble();
        }
        return (provider.has("visitCost") ? provider : intake()).get("visitCost").getAsDouble();
    }

    /** The practice of a provider (its practiceId, or the persistentId a listed provider names) or of an on demand specialty. */
    private JsonObject practice(JsonObject providerOrSpecialty) {
        JsonArray practices = backend.data.getAsJsonArray("practices");
        if (providerOrSpecialty.has("practiceId")) {
            return ProvidersApi.byEncryptedId(practices, providerOrSpecialty.getAsJsonObject("practiceId").get("encryptedId").getAsString());
        }
        for (JsonElement practice : practices) {
            if (practice.getAsJsonObject().getAsJsonObject("id").get("persistentId").equals(providerOrSpecialty.get("practice"))) {
                return practice.getAsJsonObject();
            }
        }
        return null;
    }

    /** A visit that copies an earlier one (Speed Pass): made with its patient, its cost checked as an intake's is. */
    JsonObject copied(JsonObject account, JsonObject provider, JsonObject dependent, JsonElement copiedFrom) {
        JsonObject visit = new JsonObject();
        visit.add("id", backend.newIdentity("eng"));
        visit.add("accountKey", account.get("accountKey"));
        visit.add("providerId", provider.getAsJsonObject("id").get("persistentId"));
        if (dependent != null) {
            visit.add("dependentId", dependent.getAsJsonObject("id").get("persistentId"));
        }
        visit.add("copiedFrom", copiedFrom);
        visit.addProperty("status", "CREATED");
        startCostCheck(account, visit);
        engagements().add(visit);
        return visit;
    }

    /** The member's PIN for a phone visit's call: made from the account's key the first time, then kept as "phonePin". */
    static String phonePin(JsonObject account) {
        if (!account.has("phonePin")) {
            account.addProperty("phonePin", String.format("%04d", Math.floorMod(account.get("accountKey").getAsString().hashCode(), 10000)));
        }
        return account.get("phonePin").getAsString();
    }

    /** The account's dependent with this encrypted id, or null. */
    static JsonObject dependent(JsonObject account, String encryptedId) {
        return encryptedId == null || !account.has("dependents") ? null : ProvidersApi.byEncryptedId(account.getAsJsonArray("dependents"), encryptedId);
    }

    private static boolean flag(JsonObject object, String field) {
        return object.has(field) && object.get(field).getAsBoolean();
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    // ---- the intake -----------------------------------------------------------------------------

    /** The EngagementResource the intake screens are built from, for the member or one of the dependents. */
    private Reply build(Call call, JsonObject account) {
        JsonObject provider = call.param("providerId") == null ? null : provider(call.param("providerId"), true);
        JsonObject specialty = call.param("onDemandSpecialtyId") == null ? null
                : ProvidersApi.byEncryptedId(backend.data.getAsJsonArray("onDemandSpecialties"), call.param("onDemandSpecialtyId"));
        if (provider == null && specialty == null) {
            return Reply.error(404, "PROVIDER_NOT_FOUND", "No provider " + call.param("providerId"));
        }
        JsonObject dependent = dependent(account, call.param("dependentId"));
        if (call.param("dependentId") != null && dependent == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No dependent " + call.param("dependentId"));
        }
        JsonObject intake = intake();
        JsonObject resource = new JsonObject();
        for (String field : new String[] {"topics", "triageIntake", "privacyDisclaimer", "legalEntity",
                "conditionsEnabled", "allergiesEnabled", "medicationsEnabled", "vitalsEnabled"}) {
            if (intake.has(field)) {
                resource.add(field, intake.get(field).deepCopy());
            }
        }
        resource.add("practice", practice(provider != null ? provider : specialty));
        resource.addProperty("providerCanPrescribe", provider == null || flag(provider, "canPrescribe"));
        if (provider != null && provider.has("admittance")) {
            resource.add("admittance", provider.get("admittance"));
        }
        // The feedback question (the phone visit asks it), until the member has answered it on a visit.
        JsonObject feedback = backend.data.getAsJsonObject("visitRoom").getAsJsonObject("feedback");
        boolean answered = false;
        for (JsonElement visit : engagements()) {
            answered |= visit.getAsJsonObject().get("accountKey").equals(account.get("accountKey")) && visit.getAsJsonObject().has("feedback");
        }
        resource.addProperty("feedbackShown", !answered);
        resource.add("feedbackQuestion", feedback.get("question"));
        resource.add("feedbackResponses", feedback.get("responses"));
        // The member's PIN for a phone visit's call (VisitRoomApi).
        resource.addProperty("pin", phonePin(account));
        if (dependent != null) {
            resource.addProperty("dependentId", dependent.getAsJsonObject("id").get("encryptedId").getAsString());
        }
        JsonObject health = HealthSummaryApi.health(account, dependent);
        resource.add("conditions", history(backend.data.getAsJsonArray("conditions"), health.getAsJsonArray("conditions")));
        resource.add("allergies", history(backend.data.getAsJsonArray("allergies"), health.getAsJsonArray("allergies")));
        JsonArray medications = new JsonArray();
        for (JsonObject medication : HealthSummaryApi.medications(backend, health)) {
            JsonObject item = new JsonObject();
            item.add("id", medication.get("id"));
            item.add("name", medication.get("name"));
            medications.add(item);
        }
        resource.add("medications", medications);
        if (health.has("vitals")) {
            resource.add("vitals", health.get("vitals").deepCopy());
        }
        JsonObject pharmacy = account.has("primaryPharmacy") ? pharmacy(account.get("primaryPharmacy").getAsString()) : null;
        if (pharmacy != null && flag(pharmacy, "closed")) {
            resource.addProperty("hasEndDatedPharmacy", true);
        } else if (pharmacy != null) {
            resource.add("pharmacy", pharmacy.deepCopy());
        }
        return Reply.ok(resource);
    }

    /** The whole list of terms, each marked selected when the patient's record has it. */
    private static JsonArray history(JsonArray terms, JsonArray chosen) {
        JsonArray items = new JsonArray();
        for (JsonElement term : terms) {
            JsonObject item = term.getAsJsonObject().deepCopy();
            item.addProperty("selected", chosen != null && chosen.contains(item.get("termId")));
            items.add(item);
        }
        return items;
    }

    // ---- creating and updating the visit --------------------------------------------------------

    private Reply create(Call call, JsonObject account) {
        JsonObject provider = call.param("providerId") == null ? null : provider(call.param("providerId"), true);
        if (provider == null) {
            return Reply.error(400, "PROVIDER_NOT_FOUND", "No provider " + call.param("providerId"));
        }
        if (!online(provider)) {
            return Reply.error(400, "PROVIDER_OFFLINE", provider.get("fullName").getAsString() + " is offline");
        }
        JsonObject dependent = dependent(account, call.param("dependentId"));
        if (call.param("dependentId") != null && dependent == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No dependent " + call.param("dependentId"));
        }
        JsonObject visit = new JsonObject();
        visit.add("id", backend.newIdentity("eng"));
        visit.add("accountKey", account.get("accountKey"));
        visit.add("providerId", provider.getAsJsonObject("id").get("persistentId"));
        if (dependent != null) {
            visit.add("dependentId", dependent.getAsJsonObject("id").get("persistentId"));
        }
        // A visit the member makes after a transfer, linked as VisitRoomApi.transfer links a quick one.
        JsonObject from = call.param("transferFromEngagementId") == null ? null : visit(call.param("transferFromEngagementId"));
        if (from != null && from.get("accountKey").equals(account.get("accountKey"))) {
            visit.add("transferFrom", from.getAsJsonObject("id").get("encryptedId"));
            from.add("transferredTo", visit.getAsJsonObject("id").get("encryptedId"));
        }
        engagements().add(visit);
        // The member goes on with the provider the first-available search found: the search is over.
        JsonObject search = account.getAsJsonObject("matchmakerRequest");
        if (search != null && provider.get("id").equals(search.get("provider"))) {
            account.remove("matchmakerRequest");
        }
        return intakeGiven(call, account, visit, 201);
    }

    /** An appointment's visit gets its intake: only a SCHEDULED visit whose appointment is not late takes it. */
    private Reply update(Call call, JsonObject account, JsonObject visit) {
        if (!"SCHEDULED".equals(text(visit, "status"))) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        JsonObject appointment = AppointmentsApi.byEngagement(account, visit.getAsJsonObject("id").get("encryptedId").getAsString());
        if (appointment == null || "LATE".equals(AppointmentsApi.answer(appointment).get("checkInStatus").getAsString())) {
            return Reply.error(410, "ENG_EXPIRED", "The appointment has expired");
        }
        return intakeGiven(call, account, visit, 200);
    }

    /** Keeps the intake on the visit, starts its cost, and answers the EngagementInfo. */
    private Reply intakeGiven(Call call, JsonObject account, JsonObject visit, int status) {
        if (call.param("callback") != null && !call.param("callback").isEmpty()) {
            account.getAsJsonObject("member").addProperty("phoneNumber", call.param("callback"));
        }
        visit.addProperty("status", "CREATED");
        visit.addProperty("callback", call.param("callback"));
        visit.addProperty("shareHealthSummary", "true".equals(call.param("shareHealthSummary")));
        visit.addProperty("confirmedRelationship", "true".equals(call.param("confirmedRelationship")));
        visit.addProperty("otherTopic", call.param("engagementTopic"));
        visit.add("topicIds", persistentIds(call.params("engagementTopicIds"), intake().getAsJsonArray("topics")));
        visit.addProperty("triageIntakeId", call.param("triageIntakeId"));
        visit.add("triageAnswers", strings(call.params("triageIntakeAnswers")));
        JsonArray disclaimers = new JsonArray();
        disclaimers.add(intake().get("privacyDisclaimer"));
        visit.add("disclaimerIds", persistentIds(call.params("disclaimerIds"), disclaimers));
        visit.addProperty("language", call.param("engagementLanguage"));
        startCostCheck(account, visit);
        JsonObject info = costInfo(account, visit);
        info.add("engagementId", visit.get("id"));
        info.add("accountKey", visit.get("accountKey"));
        info.add("provider", provider(visit.get("providerId").getAsString(), false));
        JsonObject dependent = patientDependent(account, visit);
        if (dependent != null) {
            info.add("dependentId", dependent.get("id"));
        }
        return Reply.json(status, info);
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /** The persistent ids of the items named by these encrypted ids (unknown ones left out). */
    private static JsonArray persistentIds(List<String> encryptedIds, JsonArray items) {
        JsonArray ids = new JsonArray();
        for (String encryptedId : encryptedIds) {
            JsonObject item = ProvidersApi.byEncryptedId(items, encryptedId);
            if (item != null) {
                ids.add(item.getAsJsonObject("id").get("persistentId"));
            }
        }
        return ids;
    }

    private static JsonObject patientDependent(JsonObject account, JsonObject visit) {
        if (!visit.has("dependentId")) {
            return null;
        }
        for (JsonElement dependent : account.getAsJsonArray("dependents")) {
            if (dependent.getAsJsonObject().getAsJsonObject("id").get("persistentId").equals(visit.get("dependentId"))) {
                return dependent.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- cost and eligibility -------------------------------------------------------------------

    /**
     * The visit costs the provider's price. A patient with a health plan has it checked with the payer:
     * the check runs for the installation's eligibilityCheckMillis, and the payer answers as it does for plan
     * changes (HealthPlanApi.payerAnswer): for a subscriber it finds eligible the plan's copay is the cost; a
     * subscriber it does not list has the details rejected; when it never answers the cost can't be worked out.
     */
    private void startCostCheck(JsonObject account, JsonObject visit) {
        JsonObject provider = provider(visit.get("providerId").getAsString(), false);
        JsonObject dependent = patientDependent(account, visit);
        JsonObject subscription = subscription(account, visit);
        JsonObject plan = subscription == null ? null : plan(subscription.getAsJsonObject("healthPlanId"));
        double cost = visitCost(provider);
        visit.remove("eligRequestStatus");
        visit.remove("eligRequestError");
        if (plan == null) {
            visit.addProperty("costStatus", "FINISHED");
        } else {
            visit.addProperty("costStatus", "PROCESSING");
            visit.addProperty("costReadyAt", backend.clock.getAsLong() + intake().get("eligibilityCheckMillis").getAsLong());
            String answer = new HealthPlanApi(backend).payerAnswer(plan, text(subscription, "subscriberId"));
            visit.addProperty("costResult", "unanswered".equals(answer) ? "FAILED" : "FINISHED");
            if ("eligible".equals(answer) || "delayed".equals(answer)) {
                // The plan's copay, unless the provider is free.
                cost = cost > 0 ? plan.get("copay").getAsDouble() : cost;
            } else if (!"unanswered".equals(answer)) {
                visit.addProperty("eligRequestStatus", "REQUEST_VALIDATION_RESPONSE");
                visit.addProperty("eligRequestError", dependent != null ? "INACCURATE_DEPENDENT_SUBSCRIBER_INFO" : "INACCURATE_PRIMARY_SUBSCRIBER_INFO");
            }
        }
        visit.remove("couponCode");
        setCost(visit, cost);
    }

    private static void setCost(JsonObject visit, double cost) {
        visit.addProperty("cost", cost);
        visit.addProperty("extensionCost", 0.0);
        visit.addProperty("zeroCost", cost <= 0);
    }

    /** The subscription of the visit's patient (the dependent, else the member), or null. */
    private static JsonObject subscription(JsonObject account, JsonObject visit) {
        JsonObject dependent = patientDependent(account, visit);
        return (dependent != null ? dependent : account.getAsJsonObject("member")).getAsJsonObject("subscription");
    }

    private JsonObject plan(JsonObject healthPlanId) {
        if (healthPlanId == null) {
            return null;
        }
        JsonArray plans = backend.data.getAsJsonObject("installationConfig").getAsJsonArray("healthPlans");
        return ProvidersApi.byEncryptedId(plans, healthPlanId.get("encryptedId").getAsString());
    }

    /** The EngagementCostInfo of the visit as it stands on the clock now. */
    JsonObject costInfo(JsonObject account, JsonObject visit) {
        if ("PROCESSING".equals(text(visit, "costStatus")) && backend.clock.getAsLong() >= visit.get("costReadyAt").getAsLong()) {
            visit.add("costStatus", visit.get("costResult"));
        }
        JsonObject info = new JsonObject();
        info.add("costCalculationStatus", visit.get("costStatus"));
        if ("FINISHED".equals(text(visit, "costStatus"))) {
            info.add("engagementCost", visit.get("cost"));
            info.add("engagementExtensionCost", visit.get("extensionCost"));
            info.add("zeroCostEngagement", visit.get("zeroCost"));
            info.add("eligRequestStatus", visit.get("eligRequestStatus"));
            info.add("eligRequestError", visit.get("eligRequestError"));
        }
        // A visit made by a transfer tells whether it costs other than the visit it came from.
        JsonObject from = visit.has("transferFrom") ? visit(visit.get("transferFrom").getAsString()) : null;
        info.addProperty("transferCostChanged", from != null && !from.get("cost").equals(visit.get("cost")));
        // Coupons as the provider's practice takes them, the residency check as the installation has it, and deferred
        // billing as the patient's plan has it.
        info.add("allowCouponCode", practice(provider(visit.get("providerId").getAsString(), false)).get("allowCouponCode"));
        info.add("residencyCheckRequired", backend.data.getAsJsonObject("installationConfig").get("residencyCheckRequired"));
        JsonObject subscription = subscription(account, visit);
        JsonObject plan = subscription == null ? null : plan(subscription.getAsJsonObject("healthPlanId"));
        info.addProperty("hasDeferredBillingEnabled", plan != null && flag(plan, "hasDeferredBillingEnabled"));
        if (plan != null && flag(plan, "hasDeferredBillingEnabled")) {
            info.add("deferredBillingText", plan.get("deferredBillingText"));
            info.add("deferredBillingWrapUpText", plan.get("deferredBillingWrapUpText"));
        }
        info.add("creditCards", intake().get("creditCards"));
        if (account.has("billing")) {
            JsonObject paymentMethod = new JsonObject();
            paymentMethod.add("creditCardResource", account.getAsJsonObject("billing").get("creditCardResource"));
            paymentMethod.add("lastDigits", account.getAsJsonObject("billing").get("lastDigits"));
            info.add("paymentMethod", paymentMethod);
        }
        return info;
    }

    /** The member gave up waiting for the payer: the visit costs the provider's price, the check is cancelled. */
    private Reply cancelCheck(JsonObject account, JsonObject visit) {
        if (!"PROCESSING".equals(text(visit, "costStatus"))) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No eligibility check is running");
        }
        visit.addProperty("costStatus", "FINISHED");
        visit.addProperty("eligRequestStatus", "CANCELLED");
        visit.remove("eligRequestError");
        setCost(visit, visitCost(provider(visit.get("providerId").getAsString(), false)));
        return Reply.empty(200);
    }

    /** After the member reviewed the health plan, the cost is worked out again with it. */
    private Reply recheckCost(JsonObject account, JsonObject visit) {
        if (!"CREATED".equals(text(visit, "status"))) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        if (!online(provider(visit.get("providerId").getAsString(), false))) {
            return Reply.error(400, "PROVIDER_OFFLINE", "The provider is offline");
        }
        startCostCheck(account, visit);
        return Reply.ok(costInfo(account, visit));
    }

    private Reply coupon(Call call, JsonObject visit) {
        String code = call.param("couponCode") == null ? "" : call.param("couponCode").trim();
        for (JsonElement element : intake().getAsJsonArray("coupons")) {
            JsonObject coupon = element.getAsJsonObject();
            if (coupon.get("couponCode").getAsString().equalsIgnoreCase(code) && !visit.has("couponCode")) {
                double cost = Math.max(0, visit.get("cost").getAsDouble() - coupon.get("discount").getAsDouble());
                setCost(visit, cost);
                visit.add("couponCode", coupon.get("couponCode"));
                JsonObject reply = new JsonObject();
                reply.add("couponCode", coupon.get("couponCode"));
                reply.addProperty("newCost", cost);
                reply.add("newExtensionCopay", visit.get("extensionCost"));
                reply.addProperty("newZeroCostEngagement", cost <= 0);
                // A visit made by a transfer tells whether, with the coupon, it costs other than the visit it came from.
                JsonObject from = visit.has("transferFrom") ? visit(visit.get("transferFrom").getAsString()) : null;
                reply.addProperty("transferCostChanged", from != null && !from.get("cost").equals(visit.get("cost")));
                reply.addProperty("residencyOverride", false);
                return Reply.ok(reply);
            }
        }
        return Reply.error(400, "VALIDATION_INVALID_COUPON", "Coupon " + code + " is not valid for this visit");
    }

    // ---- paying and starting --------------------------------------------------------------------

    /** Keeps the member's card after checking it as a card processor would: kind, number, security code, expiry, address. */
    private Reply billing(Call call, JsonObject account) {
        String number = call.param("creditCardNumber");
        JsonObject kind = null;
        for (JsonElement card : intake().getAsJsonArray("creditCards")) {
            if (card.getAsJsonObject().get("resourceName").getAsString().equals(call.param("creditCardResource"))) {
                kind = card.getAsJsonObject();
            }
        }
        Calendar now = Calendar.getInstance();
        int month = Integer.parseInt(call.param("creditCardMonth"));
        int year = Integer.parseInt(call.param("creditCardYear"));
        String cvv = call.param("cvvCode");
        if (kind == null || number == null || !number.matches(kind.get("regex").getAsString()) || !luhn(number)) {
            return Reply.error(400, "CREDIT_CARD_VALIDATION_ERROR", "The card number is not valid");
        }
        if (cvv == null || cvv.length() != kind.get("cvvLength").getAsInt()) {
            return Reply.error(400, "CREDIT_CARD_INCORRECT_CVV", "The security code is not valid");
        }
        // The month is sent from 0 (January).
        if (month < 0 || month > 11 || year < now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH)) {
            return Reply.error(400, "CREDIT_CARD_VALIDATION_ERROR", "The card has expired");
        }
        String zip = call.param("creditCardZip");
        if (zip == null || !zip.matches("[0-9]{5}")) {
            return Reply.error(400, "CREDIT_CARD_INVALID_ZIP", "The ZIP code is not valid");
        }
        JsonObject billing = new JsonObject();
        billing.addProperty("creditCardResource", kind.get("resourceName").getAsString());
        billing.addProperty("lastDigits", number.substring(number.length() - 4));
        billing.addProperty("month", month);
        billing.addProperty("year", year);
        billing.addProperty("zip", zip);
        for (String field : new String[] {"address1", "address2", "city", "state", "country"}) {
            billing.addProperty(field, call.param(field));
        }
        billing.addProperty("declined", intake().getAsJsonArray("declinedCardNumbers").contains(new JsonPrimitive(number)));
        account.add("billing", billing);
        JsonObject paymentMethod = new JsonObject();
        paymentMethod.add("creditCardResource", billing.get("creditCardResource"));
        paymentMethod.add("lastDigits", billing.get("lastDigits"));
        return Reply.ok(paymentMethod);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Charges the card (unless the visit is free) and puts the member in the provider's waiting room. */
    private Reply start(Call call, JsonObject account, JsonObject visit) {
        if (!"CREATED".equals(text(visit, "status"))) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        if ("PROCESSING".equals(text(visit, "costStatus"))) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "The cost is not known yet");
        }
        if (!visit.get("zeroCost").getAsBoolean()) {
            JsonObject billing = account.getAsJsonObject("billing");
            if (billing == null) {
                return Reply.error(400, "CREDIT_CARD_VALIDATION_ERROR", "No card on file");
            }
            if (billing.get("declined").getAsBoolean()) {
                return Reply.error(400, "CREDIT_CARD_DECLINED_ERROR", "The card was declined");
            }
        }
        JsonObject provider = provider(visit.get("providerId").getAsString(), false);
        if (!online(provider)) {
            return Reply.error(409, "PROVIDER_OFFLINE", "The provider is offline");
        }
        visit.addProperty("status", "STARTED");
        visit.addProperty("startedAt", backend.clock.getAsLong());
        visit.addProperty("shareHealthSummary", "true".equals(call.param("shareHealthSummary")));
        visit.addProperty("otherProvidersAvailable", "true".equals(call.param("isOtherProvidersAvailable")));
        visit.add("inviteEmails", strings(call.params("inviteEmails")));
        if (call.param("locationAddressState") != null) {
            JsonObject location = new JsonObject();
            location.addProperty("address1", call.param("locationAddress1"));
            location.addProperty("city", call.param("locationCity"));
            location.addProperty("state", call.param("locationAddressState"));
            location.addProperty("zipCode", call.param("locationZipCode"));
            location.addProperty("country", call.param("locationAddressCountry"));
            visit.add("location", location);
        }
        // The visit's analytics data: what it costs, free or paid.
        return Reply.ok(analytics("Visit Cost", visit.get("zeroCost").getAsBoolean() ? "Free" : "Paid", Math.round(visit.get("cost").getAsDouble())));
    }

    /** AnalyticsData with one event. */
    static JsonObject analytics(String action, String label, long value) {
        JsonObject event = new JsonObject();
        event.addProperty("action", action);
        event.addProperty("label", label);
        event.addProperty("value", value);
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject data = new JsonObject();
        data.add("analyticsData", events);
        return data;
    }

    // ---- pharmacies -------------------------------------------------------------------------------

    private JsonObject pharmacy(String pharmacyId) {
        for (JsonElement pharmacy : backend.data.getAsJsonArray("pharmacies")) {
            if (pharmacy.getAsJsonObject().get("pharmacyId").getAsString().equals(pharmacyId)) {
                return pharmacy.getAsJsonObject();
            }
        }
        return null;
    }

    /** Retail pharmacies within 25 miles of the place, nearest first, then the mail-order ones. */
    private Reply pharmaciesNearMe(Call call) {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(call.param("latitude"));
            longitude = Double.parseDouble(call.param("longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            return Reply.error(400, "VALIDATION_BAD_COORDINATE_FORMAT", "Bad coordinates");
        }
        double radius = call.param("radius") == null ? 25 : Double.parseDouble(call.param("radius"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : backend.data.getAsJsonArray("pharmacies")) {
            JsonObject pharmacy = element.getAsJsonObject();
            if (!flag(pharmacy, "mailOrder") && !flag(pharmacy, "closed")) {
                double distance = miles(latitude, longitude, pharmacy.get("latitude").getAsDouble(), pharmacy.get("longitude").getAsDouble());
                if (distance <= radius) {
                    JsonObject item = pharmacy.deepCopy();
                    item.addProperty("distance", Math.round(distance * 10) / 10.0);
                    found.add(item);
                }
            }
        }
        found.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
        return pharmacies(found, call);
    }

    /** Retail pharmacies in the city and state, or in the ZIP code, then the mail-order ones. */
    private Reply pharmaciesIn(Call call) {
        String city = call.param("city");
        String state = call.param("state");
        String zipCode = call.param("zipCode");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : backend.data.getAsJsonArray("pharmacies")) {
            JsonObject pharmacy = element.getAsJsonObject();
            boolean inCity = city != null && state != null && city.trim().equalsIgnoreCase(text(pharmacy, "city"))
                    && state.trim().equalsIgnoreCase(text(pharmacy, "state"));
            if (!flag(pharmacy, "mailOrder") && !flag(pharmacy, "closed") && (inCity || zipCode != null && zipCode.trim().equals(text(pharmacy, "zipCode")))) {
                found.add(pharmacy.deepCopy());
            }
        }
        return pharmacies(found, call);
    }

    /** No retail pharmacy found is an empty answer; mail-order ones are added unless excluded. */
    private Reply pharmacies(List<JsonObject> found, Call call) {
        JsonArray pharmacies = new JsonArray();
        for (JsonObject pharmacy : found) {
            pharmacies.add(pharmacy);
        }
        if (!found.isEmpty() && !"true".equals(call.param("excludeMailOrder"))) {
            for (JsonElement pharmacy : backend.data.getAsJsonArray("pharmacies")) {
                if (flag(pharmacy.getAsJsonObject(), "mailOrder")) {
                    pharmacies.add(pharmacy.deepCopy());
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("pharmacies", pharmacies);
        return Reply.ok(reply);
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The member's pharmacy from now on; a mail-order one ships to the address given, else to home. */
    private Reply primaryPharmacy(Call call, JsonObject account) {
        JsonObject pharmacy = call.param("pharmacyId") == null ? null : pharmacy(call.param("pharmacyId"));
        if (pharmacy == null || flag(pharmacy, "closed")) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No pharmacy " + call.param("pharmacyId"));
        }
        JsonObject member = account.getAsJsonObject("member");
        if (call.param("address1") != null) {
            JsonObject state = MemberApi.find(backend.data.getAsJsonObject("installationConfig").getAsJsonArray("countries")
                    .get(0).getAsJsonObject().getAsJsonArray("states"), call.param("state"));
            if (state == null || call.param("city") == null || call.param("zipCode") == null || !call.param("zipCode").matches("[0-9]{5}")) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Incomplete shipping address");
            }
            member.addProperty("alternateAddress1", call.param("address1"));
            member.addProperty("alternateAddress2", call.param("address2"));
            member.addProperty("alternateCity", call.param("city"));
            member.add("alternateAddressState", state.deepCopy());
            member.addProperty("alternateZipCode", call.param("zipCode"));
            member.addProperty("useAlternateAddress", true);
        } else if (flag(pharmacy, "mailOrder")) {
            member.addProperty("useAlternateAddress", false);
        }
        account.addProperty("primaryPharmacy", pharmacy.get("pharmacyId").getAsString());
        return Reply.empty(200);
    }
}
