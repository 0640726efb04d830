/*
 * Part of the backend stand-in: the member's appointments (list, one by engagement id, a requested
 * appointment), signing in from an appointment's e-mail link (/restws/anon/entities/auth/engagement),
 * and the reminders of the appointments that are due, which the member-updates answer carries.
 * Seeded appointments give their start as minutes from the stand-in's start ("startsInMinutes"). Each appointment,
 * seeded or requested, names a provider of the seed's "providers" and has its visit (VisitApi's record, SCHEDULED)
 * under its engagementId.
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class AppointmentsApi {

    /** How long after its start an appointment can still be started before it counts as late. */
    static final long LATE_AFTER_MILLIS = 15 * 60 * 1000L;
    /** Minutes before its start that a requested appointment can be started. */
    static final String DEFAULT_START_MARGIN = "10";

    private final Backend backend;

    AppointmentsApi(Backend backend) {
        this.backend = backend;
    }

    void register() {
        long now = System.currentTimeMillis();
        for (JsonElement account : backend.data.getAsJsonArray("accounts")) {
            for (JsonObject appointment : records(account.getAsJsonObject())) {
                if (appointment.has("startsInMinutes")) {
                    appointment.addProperty("scheduledStartTimestamp", now + appointment.remove("startsInMinutes").getAsLong() * 60000L);
                }
                scheduleVisit(account.getAsJsonObject(), appointment);
            }
        }
        backend.route("GET", "/restws/mem/entities/appointments/", call -> withAccount(call, this::appointments));
        backend.route("GET", "/restws/mem/entities/appointment/([^/]+)", call -> withAccount(call, a -> appointment(call, a)));
        backend.route("POST", "/restws/mem/entities/selfSchedule/createAppointment", call -> withAccount(call, a -> create(call, a)));
        backend.route("POST", "/restws/anon/entities/auth/engagement", this::authenticateForEngagement);
    }

    private Reply withAccount(Call call, MemberApi.AccountHandler handler) throws Exception {
        JsonObject account = backend.account(call);
        return account == null ? Reply.error(401, "AUTH_REQUIRED", "Member credentials required") : handler.handle(account);
    }

    /** The account's appointment records, soonest first. */
    static List<JsonObject> records(JsonObject account) {
        List<JsonObject> records = new ArrayList<>();
        if (account.has("appointments")) {
            for (JsonElement appointment : account.getAsJsonArray("appointments")) {
                records.add(appointment.getAsJsonObject());
            }
        }
        records.sort(Comparator.comparingLong(a -> a.has("scheduledStartTimestamp") ? a.get("scheduledStartTimestamp").getAsLong() : 0));
        return records;
    }

    /** An Appointment as the app reads it, its check-in status from the clock now. */
    static JsonObject answer(JsonObject record) {
        JsonObject appointment = new JsonObject();
        for (String field : new String[] {"engagementId", "scheduledStartTimestamp", "startMargin", "practiceName",
                "practicePhoneNumber", "dependent", "provider", "specialty", "mobileDisposition"}) {
            if (record.has(field)) {
                appointment.add(field, record.get(field));
            }
        }
        long start = record.get("scheduledStartTimestamp").getAsLong();
        long margin = Long.parseLong(record.get("startMargin").getAsString()) * 60000L;
        long now = System.currentTimeMillis();
        appointment.addProperty("checkInStatus", now < start - margin ? "EARLY" : now > start + LATE_AFTER_MILLIS ? "LATE" : "ON_TIME");
        return appointment;
    }

    /** AppointmentReminders {engagementId, scheduledStartTimestamp} of the scheduled appointments whose reminder time has come. */
    static JsonArray reminders(JsonObject account) {
        JsonArray reminders = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject record : records(account)) {
            long start = record.get("scheduledStartTimestamp").getAsLong();
            int minutes = record.has("minutesBeforeReminder") ? record.get("minutesBeforeReminder").getAsInt() : 0;
            if (minutes > 0 && "SCHEDULED".equals(record.get("mobileDisposition").getAsString())
                    && now >= start - minutes * 60000L && now <= start + LATE_AFTER_MILLIS) {
                JsonObject reminder = new JsonObject();
                reminder.add("engagementId", record.get("engagementId"));
                reminder.addProperty("scheduledStartTimestamp", start);
                reminders.add(reminder);
            }
        }
        return reminders;
    }

    private Reply appointments(JsonObject account) {
        JsonArray appointments = new JsonArray();
        for (JsonObject record : records(account)) {
            appointments.add(answer(record));
        }
        JsonObject answer = new JsonObject();
        answer.add("appointments", appointments);
        answer.addProperty("timestamp", account.has("appointmentsTimestamp") ? account.get("appointmentsTimestamp").getAsLong() : 0L);
        return Reply.ok(answer);
    }

    private Reply appointment(Call call, JsonObject account) {
        JsonObject record = byEngagement(account, call.group(1));
        return record == null ? Reply.error(404, "ENGAGEMENT_NOT_FOUND", "No such appointment") : Reply.ok(answer(record));
    }

    static JsonObject byEngagement(JsonObject account, String encryptedId) {
        for (JsonObject record : records(account)) {
            if (encryptedId.equals(record.getAsJsonObject("engagementId").get("encryptedId").getAsString())) {
                return record;
            }
        }
        return null;
    }

    /** Books the chosen time with the provider for the member or a dependent; the time must still be free. */
    private Reply create(Call call, JsonObject account) {
        for (String required : new String[] {"practiceId", "providerId", "appointmentDate", "phoneNumber", "minutesBeforeReminder"}) {
            if (call.param(required) == null || call.param(required).trim().isEmpty()) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", required + " is required");
            }
        }
        JsonObject practice = ProvidersApi.byEncryptedId(backend.data.getAsJsonArray("practices"), call.param("practiceId"));
        JsonObject provider = provider(call.param("providerId"));
        JsonObject dependent = call.param("dependentId") == null ? null
                : ProvidersApi.byEncryptedId(account.has("dependents") ? account.getAsJsonArray("dependents") : new JsonArray(), call.param("dependentId"));
        long start;
        try {
            start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(call.param("appointmentDate")).getTime();
        } catch (ParseException e) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "appointmentDate is not a date");
        }
        if (practice == null || provider == null || (call.param("dependentId") != null && dependent == null)) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Unknown practice, provider or dependent");
        }
        Reply refused = refusal(backend, provider.getAsJsonObject("id").get("persistentId").getAsString(), start);
        if (refused != null) {
            return refused;
        }
        JsonObject record = new JsonObject();
        record.add("engagementId", backend.newIdentity("engagement"));
        record.addProperty("scheduledStartTimestamp", start);
        record.addProperty("startMargin", DEFAULT_START_MARGIN);
        record.addProperty("practiceName", practice.get("name").getAsString());
        record.add("dependent", dependent);
        record.add("provider", provider);
        record.add("specialty", provider.get("specialty"));
        record.addProperty("mobileDisposition", "SCHEDULED");
        record.addProperty("minutesBeforeReminder", Integer.parseInt(call.param("minutesBeforeReminder")));
        record.addProperty("phoneNumber", call.param("phoneNumber"));
        record.addProperty("appointmentType", call.param("appointmentType"));
        if (!account.has("appointments")) {
            account.add("appointments", new JsonArray());
        }
        account.getAsJsonArray("appointments").add(record);
        account.addProperty("appointmentsTimestamp", System.currentTimeMillis());
        scheduleVisit(account, record);
        return Reply.json(201, answer(record));
    }

    /** Why the provider's time can't be booked (another appointment has it, or it has passed), or null when it can be. */
    static Reply refusal(Backend backend, String providerId, long start) {
        for (JsonElement other : backend.data.getAsJsonArray("accounts")) {
            for (JsonObject booked : records(other.getAsJsonObject())) {
                if (booked.get("scheduledStartTimestamp").getAsLong() == start
                        && providerId.equals(booked.getAsJsonObject("provider").getAsJsonObject("id").get("persistentId").getAsString())) {
                    JsonObject error = new JsonObject();
                    error.addProperty("schedError", "This time is no longer available. Please choose another time.");
                    return Reply.json(409, error);
                }
            }
        }
        if (start < System.currentTimeMillis()) {
            JsonObject error = new JsonObject();
            error.addProperty("schedError", "This time has already passed. Please choose another time.");
            return Reply.json(400, error);
        }
        return null;
    }

    /** The appointment's visit, SCHEDULED until its intake is given (VisitApi), with the appointment's provider and patient. */
    private void scheduleVisit(JsonObject account, JsonObject appointment) {
        JsonObject visit = new JsonObject();
        visit.add("id", appointment.get("engagementId").deepCopy());
        visit.add("accountKey", account.get("accountKey"));
        visit.add("providerId", appointment.getAsJsonObject("provider").getAsJsonObject("id").get("persistentId"));
        JsonElement dependent = appointment.get("dependent");
        if (dependent != null && dependent.isJsonObject()) {
            visit.add("dependentId", dependent.getAsJsonObject().getAsJsonObject("id").get("persistentId"));
        }
        visit.addProperty("status", "SCHEDULED");
        new VisitApi(backend).engagements().add(visit);
    }

    /** The seed's provider with this encrypted id, or null. */
    private JsonObject provider(String encryptedId) {
        return ProvidersApi.byEncryptedId(backend.data.getAsJsonArray("providers"), encryptedId);
    }

    /** Signs the member in whose appointment the link names: AuthInfo {accountKey, deviceToken}; 404 if none. */
    private Reply authenticateForEngagement(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        String engagementId = call.param("engagementId");
        for (JsonElement element : backend.data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (engagementId != null && byEngagement(account, engagementId) != null) {
                String accountKey = account.get("accountKey").getAsString();
                JsonObject authInfo = new JsonObject();
                authInfo.addProperty("accountKey", accountKey);
                authInfo.addProperty("deviceToken", backend.issueDeviceToken(accountKey, call.param("deviceToken")));
                return Reply.ok(authInfo);
            }
        }
        return Reply.error(404, "ENGAGEMENT_NOT_FOUND", "No appointment for this link");
    }
}
