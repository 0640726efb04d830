/*
 * Part of the backend stand-in: a practice's providers (available now, scheduling, search), a provider's
 * details with appointment times, Speed Pass (eligibility from a recent visit, the copied visit), the
 * engagement builder, and another parent's requests to share dependents. Providers come from the seed's
 * "providers" with their availability; appointment times are computed from each provider's "schedule"
 * (days from today, times of day in the member's time zone) against the clock when answering, less those that
 * can't be booked any more (AppointmentsApi.refusal).
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ProvidersApi {

    /** The app's ISO date-time form, e.g. "2016-05-02T15:30:00-0400". */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx", Locale.US);
    /** How many days ahead the schedule is searched for the first day with open times. */
    private static final int SCHEDULE_DAYS = 14;
    /** How recent a visit must be for Speed Pass. */
    private static final int SPEED_PASS_DAYS = 7;
    private static final String[] PROVIDER_FIELDS = {"id", "firstName", "lastName", "fullName", "specialty", "mobileAvailability",
            "waitingRoomCount", "canPrescribe", "supportsMobile"};

    private final Backend backend;
    private final MemberApi members;

    ProvidersApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        backend.route("GET", "/restws/mem/entities/providers/practice/([^/]+)", call -> members.withAccount(call, a -> practiceProviders(call, a)));
        backend.route("GET", "/restws/mem/entities/provider/([^/]+)/info", call -> members.withAccount(call, a -> providerInfo(call, a)));
        backend.route("GET", "/restws/mem/entities/vidyoEngagement/speedPassEligibility", call -> members.withAccount(call, a -> speedPass(call, a)));
        backend.route("POST", "/restws/mem/entities/vidyoEngagement/speedPassCopyEngagement", call -> members.withAccount(call, a -> copyVisit(call, a)));
        backend.route("GET", "/restws/mem/entities/dependents/getUnsharedDependents", call -> members.withAccount(call, this::unsharedDependents));
        backend.route("POST", "/restws/mem/entities/dependents/(grant|deny)ShareRequest", call -> members.withAccount(call, a -> answerShareRequest(call, a)));
    }

    // ---- providers ----------------------------------------------------------------------------------

    private Reply practiceProviders(Call call, JsonObject account) {
        JsonObject practice = byEncryptedId(backend.data.getAsJsonArray("practices"), call.group(1));
        if (practice == null) {
            return Reply.error(404, "VALIDATION_REQ_ENTITY_NOT_FOUND", "No such practice");
        }
        String practiceId = practice.getAsJsonObject("id").get("persistentId").getAsString();
        String search = call.param("searchText");
        ZoneId zone = zone(call, account);
        JsonArray online = new JsonArray();
        JsonArray offline = new JsonArray();
        JsonArray searched = new JsonArray();
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject provider : providers(practiceId, call.param("languageSpoken"))) {
            (isOnline(provider) ? online : offline).add(served(provider));
            if (search == null || matches(provider, search)) {
                candidates.add(provider);
                if (search != null) {
                    searched.add(served(provider));
                }
            }
        }
        LocalDate day = requestedDay(call, zone);
        if (day == null) {
            day = firstDayWithTimes(candidates, zone);
        }
        JsonArray scheduled = new JsonArray();
        if (day != null) {
            for (JsonObject provider : candidates) {
                JsonArray times = times(provider, day, zone);
                if (times.size() > 0) {
                    JsonObject row = served(provider);
                    row.add("availableAppointmentTimeSlots", times);
                    scheduled.add(row);
                }
            }
        }
        JsonArray specialties = new JsonArray();
        for (JsonElement specialty : backend.data.getAsJsonArray("onDemandSpecialties")) {
            if (practiceId.equals(specialty.getAsJsonObject().get("practice").getAsString())) {
                specialties.add(specialty);
            }
        }
        JsonObject result = new JsonObject();
        result.add("onlineProviders", online);
        result.add("offlineProviders", offline);
        result.add("onDemandSpecialties", specialties);
        result.add("scheduledProviders", scheduled);
        result.add("searchedProviders", searched);
        result.addProperty("appointmentDate", day == null ? null : ISO.format(day.atStartOfDay(zone)));
        result.addProperty("notifyLinkDependent", hasShareRequest(account));
        return Reply.ok(result);
    }

    private Reply providerInfo(Call call, JsonObject account) {
        JsonObject provider = byEncryptedId(backend.data.getAsJsonArray("providers"), call.group(1));
        if (provider == null) {
            return Reply.error(404, "VALIDATION_REQ_ENTITY_NOT_FOUND", "No such provider");
        }
        JsonObject info = info(provider);
        if ("true".equals(call.param("includeAppointmentAvailability"))) {
            ZoneId zone = zone(call, account);
            LocalDate day = requestedDay(call, zone);
            if (day == null) {
                day = firstDayWithTimes(java.util.Collections.singletonList(provider), zone);
            }
            if (day != null) {
                info.add("availableAppointmentTimeSlots", times(provider, day, zone));
                info.addProperty("requestedAppointmentDate", ISO.format(day.atStartOfDay(zone)));
            }
        }
        return Reply.ok(info);
    }

    /** ProviderInfo: what the details screen and the matchmaker's provider card show. */
    JsonObject info(JsonObject provider) {
        JsonObject info = new JsonObject();
        // A provider no practice list shows (one a visit is transferred to) names its practice by Identity.
        JsonObject practice = provider.has("practice") ? find(backend.data.getAsJsonArray("practices"), provider.get("practice").getAsString())
                : byEncryptedId(backend.data.getAsJsonArray("practices"), provider.getAsJsonObject("practiceId").get("encryptedId").getAsString());
        info.add("practiceName", practice.get("name"));
        info.add("privacyDisclaimer", practice.get("privacyDisclaimer"));
        info.add("legalEntity", practice.get("legalEntity"));
        // Whether the provider can be reached now (a phone provider too): busy with patients waiting, else available; none when offline.
        info.addProperty("availability", !isOnline(provider) ? null
                : "WEB_BUSY".equals(provider.get("mobileAvailability").getAsString()) ? "WEB_BUSY" : "WEB_AVAILABLE");
        info.add("patientsWaiting", provider.get("waitingRoomCount"));
        for (String field : new String[] {"rating", "acceptsSecureMessages", "memberCost", "memberCostValue", "costIsZero", "languages",
                "education", "boardCertificates", "textGreeting", "admittance"}) {
            if (provider.has(field)) {
                info.add(field, provider.get(field));
            }
        }
        // The topics a message to the provider can take: the provider's own as a message contact.
        JsonObject contact = byEncryptedId(backend.data.getAsJsonArray("messageContacts"), provider.getAsJsonObject("id").get("encryptedId").getAsString());
        if (contact != null) {
            info.add("topicTypes", contact.get("topicTypes"));
        }
        return info;
    }

    /** A provider as the lists carry it. */
    static JsonObject served(JsonObject provider) {
        JsonObject served = new JsonObject();
        for (String field : PROVIDER_FIELDS) {
            served.add(field, provider.get(field));
        }
        return served;
    }

    /** Signed in with an availability, and not marked offline ("online": false, as VisitApi has it). */
    static boolean isOnline(JsonObject provider) {
        return !provider.get("mobileAvailability").isJsonNull() && (!provider.has("online") || provider.get("online").getAsBoolean());
    }

    /** The practice's providers, those speaking the language when one is given. */
    List<JsonObject> providers(String practiceId, String language) {
        List<JsonObject> providers = new ArrayList<>();
        for (JsonElement element : backend.data.getAsJsonArray("providers")) {
            JsonObject provider = element.getAsJsonObject();
            if (provider.has("practice") && practiceId.equals(provider.get("practice").getAsString()) && (language == null || speaks(provider, language))) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private static boolean speaks(JsonObject provider, String language) {
        for (JsonElement spoken : provider.getAsJsonArray("languages")) {
            if (language.equals(spoken.getAsJsonObject().get("key").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Search text matches the provider's name or specialty, without regard to case. */
    private static boolean matches(JsonObject provider, String search) {
        String text = (provider.get("fullName").getAsString() + " " + provider.getAsJsonObject("specialty").get("title").getAsString())
                .toLowerCase(Locale.US);
        return text.contains(search.trim().toLowerCase(Locale.US));
    }

    // ---- appointment times --------------------------------------------------------------------------

    /** The member's time zone as the app sends it, else the member's own. */
    private static ZoneId zone(Call call, JsonObject account) {
        String id = call.param("timeZone");
        JsonElement memberZone = account.getAsJsonObject("member").get("timeZoneID");
        if (id == null && memberZone != null && !memberZone.isJsonNull()) {
            id = memberZone.getAsString();
        }
        return id == null ? ZoneId.of("UTC") : ZoneId.of(id);
    }

    /** The day of the appointmentDate param in the member's zone, or null when none was sent. */
    private static LocalDate requestedDay(Call call, ZoneId zone) {
        String date = call.param("appointmentDate");
        if (date == null || date.isEmpty()) {
            return null;
        }
        return OffsetDateTime.parse(date, ISO).atZoneSameInstant(zone).toLocalDate();
    }

    private LocalDate firstDayWithTimes(List<JsonObject> providers, ZoneId zone) {
        LocalDate today = LocalDate.now(zone);
        for (int i = 0; i < SCHEDULE_DAYS; i++) {
            for (JsonObject provider : providers) {
                if (times(provider, today.plusDays(i), zone).size() > 0) {
                    return today.plusDays(i);
                }
            }
        }
        return null;
    }

    /** The provider's open times on a day that an appointment can still be booked at: ISO date-times in the member's zone. */
    JsonArray times(JsonObject provider, LocalDate day, ZoneId zone) {
        JsonArray times = new JsonArray();
        JsonObject schedule = provider.getAsJsonObject("schedule");
        if (schedule == null) {
            return times;
        }
        long offset = day.toEpochDay() - LocalDate.now(zone).toEpochDay();
        boolean works = false;
        for (JsonElement d : schedule.getAsJsonArray("days")) {
            works |= d.getAsLong() == offset;
        }
        if (works) {
            String providerId = provider.getAsJsonObject("id").get("persistentId").getAsString();
            for (JsonElement time : schedule.getAsJsonArray("times")) {
                ZonedDateTime start = day.atTime(LocalTime.parse(time.getAsString())).atZone(zone);
                if (AppointmentsApi.refusal(backend, providerId, start.toInstant().toEpochMilli()) == null) {
                    times.add(ISO.format(start));
                }
            }
        }
        return times;
    }

    // ---- Speed Pass -----------------------------------------------------------------------------------

    /** Eligible when the member had a visit in the same practice in the last days; 204 when there is none. */
    private Reply speedPass(Call call, JsonObject account) {
        String practice = null;
        if (call.param("providerId") != null) {
            JsonObject provider = byEncryptedId(backend.data.getAsJsonArray("providers"), call.param("providerId"));
            practice = provider == null ? null : provider.get("practice").getAsString();
        } else if (call.param("onDemandSpecialtyId") != null) {
            JsonObject specialty = byEncryptedId(backend.data.getAsJsonArray("onDemandSpecialties"), call.param("onDemandSpecialtyId"));
            practice = specialty == null ? null : specialty.get("practice").getAsString();
        }
        if (practice == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "providerId or onDemandSpecialtyId required");
        }
        JsonObject visit = recentVisit(account, practice);
        if (visit == null) {
            return Reply.empty(204);
        }
        JsonObject speedPass = new JsonObject();
        speedPass.add("engagementId", visit.get("id"));
        speedPass.addProperty("isSpeedPassEligible", true);
        speedPass.add("isCancelled", visit.get("cancelled"));
        speedPass.add("isWaived", visit.get("waived"));
        JsonArray dependents = account.getAsJsonArray("dependents");
        speedPass.addProperty("hasDependents", dependents != null && dependents.size() > 0);
        if (visit.has("dependent")) {
            speedPass.add("dependent", find(dependents, visit.get("dependent").getAsString()));
        }
        return Reply.ok(speedPass);
    }

    private static JsonObject recentVisit(JsonObject account, String practice) {
        JsonObject recent = null;
        if (account.has("pastVisits")) {
            for (JsonElement element : account.getAsJsonArray("pastVisits")) {
                JsonObject visit = element.getAsJsonObject();
                if (practice.equals(visit.get("practice").getAsString()) && visit.get("daysAgo").getAsInt() <= SPEED_PASS_DAYS
                        && (recent == null || visit.get("daysAgo").getAsInt() < recent.get("daysAgo").getAsInt())) {
                    recent = visit;
                }
            }
        }
        return recent;
    }

    /**
     * A new visit with the provider that copies the earlier visit's information (who it was for, its topics
     * and history): kept with the other visits (VisitApi). A provider who is not online refuses it.
     */
    private Reply copyVisit(Call call, JsonObject account) {
        JsonObject previous = find(account.getAsJsonArray("pastVisits"), call.param("prevEngagementId"), "encryptedId");
        if (previous == null) {
            return Reply.error(410, "ENG_EXPIRED", "No such visit to copy");
        }
        JsonObject provider = byEncryptedId(backend.data.getAsJsonArray("providers"), call.param("providerId"));
        if (provider == null || !isOnline(provider) || "PHONE_AVAILABLE".equals(provider.get("mobileAvailability").getAsString())) {
            return Reply.error(400, "PROVIDER_OFFLINE", "The provider is not available");
        }
        JsonObject dependent = previous.has("dependent") ? find(account.getAsJsonArray("dependents"), previous.get("dependent").getAsString()) : null;
        VisitApi visits = new VisitApi(backend);
        JsonObject visit = visits.copied(account, provider, dependent, previous.get("id"));
        account.remove("matchmakerRequest");
        // Its cost as an intake's: the plan's check, the residency check and deferred billing.
        JsonObject reply = visits.costInfo(account, visit);
        reply.add("engagementId", visit.get("id"));
        reply.add("accountKey", visit.get("accountKey"));
        if (dependent != null) {
            reply.add("dependentId", dependent.get("id"));
        }
        return Reply.json(201, reply);
    }

    // ---- sharing dependents with another parent -----------------------------------------------------

    private static boolean hasShareRequest(JsonObject account) {
        return account.has("linkDependentRequests") && account.getAsJsonArray("linkDependentRequests").size() > 0;
    }

    /** The first pending request: who asks, and the member's dependents not yet shared with that parent. */
    private Reply unsharedDependents(JsonObject account) {
        JsonObject answer = new JsonObject();
        if (hasShareRequest(account)) {
            JsonObject request = account.getAsJsonArray("linkDependentRequests").get(0).getAsJsonObject();
            JsonObject requestor = backend.accountByKey(request.get("requestor").getAsString()).getAsJsonObject("member");
            JsonObject who = new JsonObject();
            for (String field : new String[] {"id", "firstName", "middleInitial", "lastName", "gender"}) {
                who.add(field, requestor.has(field) ? requestor.get(field) : new JsonPrimitive(""));
            }
            answer.add("id", request.get("id"));
            answer.add("requestor", who);
            JsonArray unshared = new JsonArray();
            for (JsonElement dependent : account.getAsJsonArray("dependents")) {
                JsonElement shared = dependent.getAsJsonObject().get("sharedWith");
                if (shared == null || !shared.getAsJsonArray().contains(request.get("requestor"))) {
                    unshared.add(dependent);
                }
            }
            answer.add("existing", unshared);
        }
        return Reply.ok(answer);
    }

    /**
     * Grant: the requesting parent gets the chosen dependents (they appear among that parent's dependents and
     * the dependent records the access); deny: nothing is shared. Either way the request is answered and gone.
     */
    private Reply answerShareRequest(Call call, JsonObject account) {
        JsonArray requests = account.getAsJsonArray("linkDependentRequests");
        JsonObject request = find(requests, call.param("notificationId"), "encryptedId");
        JsonObject other = backend.accountByKey(request == null ? "" : request.get("requestor").getAsString());
        if (request == null || other == null
                || !other.getAsJsonObject("member").getAsJsonObject("id").get("encryptedId").getAsString().equals(call.param("requestorId"))) {
            return Reply.error(404, "VALIDATION_REQ_ENTITY_NOT_FOUND", "No such share request");
        }
        if ("grant".equals(call.group(1))) {
            List<JsonObject> chosen = new ArrayList<>();
            for (String id : call.params("dependentIds")) {
                JsonObject dependent = find(account.getAsJsonArray("dependents"), id, "encryptedId");
                if (dependent == null) {
                    return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No such dependent");
                }
                chosen.add(dependent);
            }
            if (chosen.isEmpty()) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "dependentIds required");
            }
            for (JsonObject dependent : chosen) {
                if (!dependent.has("sharedWith")) {
                    dependent.add("sharedWith", new JsonArray());
                }
                dependent.getAsJsonArray("sharedWith").add(other.get("accountKey"));
                JsonObject shared = dependent.deepCopy();
                shared.remove("sharedWith");
                other.getAsJsonArray("dependents").add(shared);
            }
        }
        requests.remove(request);
        return Reply.empty(200);
    }

    // ---- lookups -------------------------------------------------------------------------------------

    static JsonObject byEncryptedId(JsonArray items, String encryptedId) {
        return find(items, encryptedId, "encryptedId");
    }

    /** The item whose id has this persistent id. */
    static JsonObject find(JsonArray items, String persistentId) {
        return find(items, persistentId, "persistentId");
    }

    static JsonObject find(JsonArray items, String value, String idField) {
        if (items != null && value != null) {
            for (JsonElement item : items) {
                JsonElement id = item.getAsJsonObject().get("id");
                if (id != null && id.isJsonObject() && value.equals(id.getAsJsonObject().get(idField).getAsString())) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
