/*
 * Part of the backend stand-in: signing in (/restws/anon/entities/auth) and the member's own requests under
 * /restws/mem/entities/member (account, updates, state of residence, practices, dependents, push token).
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

class MemberApi {

    private final Backend backend;

    MemberApi(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("POST", "/restws/anon/entities/auth", this::authenticate);
        backend.route("GET", "/restws/mem/entities/member/", call -> withAccount(call, a -> Reply.ok(a.get("member"))));
        backend.route("POST", "/restws/mem/entities/push_notification_token/", this::pushToken);
        backend.route("GET", "/restws/mem/entities/member/checkForUpdates", call -> withAccount(call, a -> updates(call, a)));
        backend.route("PUT", "/restws/mem/entities/member/updateState", this::updateState);
        backend.route("GET", "/restws/mem/entities/member/practices", call -> withAccount(call, a -> {
            JsonObject practices = new JsonObject();
            practices.add("practices", backend.data.get("practices"));
            practices.addProperty("notifyLinkDependent", a.has("linkDependentRequests") && a.getAsJsonArray("linkDependentRequests").size() > 0);
            return Reply.ok(practices);
        }));
        backend.route("GET", "/restws/mem/entities/dependents", call -> withAccount(call, this::dependents));
    }

    interface AccountHandler {
        Reply handle(JsonObject account) throws Exception;
    }

    /** Runs the handler for the account whose member credentials the call carries; 401 without them. */
    Reply withAccount(Call call, AccountHandler handler) throws Exception {
        JsonObject account = backend.account(call);
        if (account == null) {
            return Reply.error(401, "AUTH_REQUIRED", "Member credentials required");
        }
        return handler.handle(account);
    }

    private Reply authenticate(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        String username = call.param("username");
        String password = call.param("password");
        JsonObject account = findByLogin(username);
        if (account == null || password == null || !password.equals(account.get("password").getAsString())) {
            return Reply.error(401, "AUTH_ACCESS_DENIED", "Invalid username or password");
        }
        Reply refusal = backend.accountRefusal(account);
        if (refusal != null) {
            return refusal;
        }
        JsonObject member = account.getAsJsonObject("member");
        String accountKey = account.get("accountKey").getAsString();
        JsonObject authInfo = new JsonObject();
        authInfo.addProperty("deviceToken", backend.issueDeviceToken(accountKey, call.param("deviceToken")));
        if (account.has("unenrolled") && account.get("unenrolled").getAsBoolean()) {
            authInfo.addProperty("completeEnrollment", true);
            JsonObject unenrolled = new JsonObject();
            for (String field : new String[] {"firstName", "middleInitial", "lastName", "dob", "email"}) {
                unenrolled.add(field, member.get(field));
            }
            authInfo.add("member", unenrolled);
        } else {
            authInfo.addProperty("accountKey", accountKey);
        }
        authInfo.addProperty("missingLegalResidency", member.get("state") == null || member.get("state").isJsonNull());
        JsonObject disclaimer = backend.data.getAsJsonObject("memberDisclaimer");
        String accepted = account.has("acceptedDisclaimer") ? account.get("acceptedDisclaimer").getAsString() : null;
        if (!disclaimer.getAsJsonObject("id").get("persistentId").getAsString().equals(accepted)) {
            authInfo.addProperty("updatedDisclaimer", true);
            authInfo.add("memberDisclaimer", disclaimer);
        }
        return Reply.ok(authInfo);
    }

    /** The account whose username or e-mail is this login (e-mails compared without case). */
    JsonObject findByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (JsonElement element : backend.data.getAsJsonArray("accounts")) {
            JsonObject member = element.getAsJsonObject().getAsJsonObject("member");
            if (login.equals(member.get("username").getAsString()) || login.equalsIgnoreCase(member.get("email").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply pushToken(Call call) throws Exception {
        return withAccount(call, account -> {
            if (call.param("registrationId") == null) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "registrationId is required");
            }
            account.addProperty("pushRegistrationId", call.param("registrationId"));
            return Reply.empty(200);
        });
    }

    /** MemberUpdates: the unread count, the appointments and the reminders of those about to start. */
    private Reply updates(Call call, JsonObject account) {
        JsonObject updates = new JsonObject();
        JsonObject inbox = new JsonObject();
        inbox.addProperty("unreadCount", unreadCount(account));
        updates.add("inbox", inbox);
        JsonArray appointments = account.has("appointments") ? account.getAsJsonArray("appointments") : new JsonArray();
        updates.addProperty("appointmentCount", appointments.size());
        updates.add("appointmentReminders", AppointmentsApi.reminders(account));
        long timestamp = account.has("appointmentsTimestamp") ? account.get("appointmentsTimestamp").getAsLong() : 0L;
        updates.addProperty("appointmentsTimestamp", timestamp);
        updates.addProperty("appointmentsModified", call.param("appointmentsSince") != null && Long.parseLong(call.param("appointmentsSince")) < timestamp);
        return Reply.ok(updates);
    }

    static int unreadCount(JsonObject account) {
        int unread = 0;
        if (account.has("inbox")) {
            for (JsonElement message : account.getAsJsonArray("inbox")) {
                if (message.getAsJsonObject().get("unread").getAsBoolean()) {
                    unread++;
                }
            }
        }
        return unread;
    }

    private Reply updateState(Call call) throws Exception {
        return withAccount(call, account -> {
            JsonObject country = find(backend.data.getAsJsonObject("installationConfig").getAsJsonArray("countries"), call.param("country"));
            JsonObject state = country == null ? null : find(country.getAsJsonArray("states"), call.param("state"));
            if (state == null || !state.get("legalResidence").getAsBoolean()) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Not a state of legal residence");
            }
            JsonObject member = account.getAsJsonObject("member");
            JsonObject countryRef = new JsonObject();
            countryRef.addProperty("code", country.get("code").getAsString());
            countryRef.addProperty("name", country.get("name").getAsString());
            member.add("country", countryRef);
            member.add("state", state.deepCopy());
            return Reply.empty(200);
        });
    }

    static JsonObject find(JsonArray items, String code) {
        if (items != null && code != null) {
            for (JsonElement item : items) {
                if (code.equals(item.getAsJsonObject().get("code").getAsString())) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private Reply dependents(JsonObject account) {
        JsonObject dependents = new JsonObject();
        JsonObject member = account.getAsJsonObject("member");
        JsonObject self = new JsonObject();
        for (String field : new String[] {"id", "firstName", "middleInitial", "lastName", "dob", "gender", "subscription"}) {
            if (member.has(field)) {
                self.add(field, member.get(field));
            }
        }
        dependents.add("member", self);
        dependents.add("existing", account.has("dependents") ? account.get("dependents") : new JsonArray());
        // An account may add dependents unless it is set not to.
        dependents.addProperty("canAddDependents", !account.has("canAddDependents") || account.get("canAddDependents").getAsBoolean());
        return Reply.ok(dependents);
    }
}
