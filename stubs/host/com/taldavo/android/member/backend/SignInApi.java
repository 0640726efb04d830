/*
 * Part of the backend stand-in: the rest of signing in. Completing an enrollment at login, the terms of use
 * (read and accept), the umbrella service's legacy passcode pairing (device id and PIN), upgrading a legacy
 * account to username and password login, and whether an e-mail is free to be a username.
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

class SignInApi {

    private final Backend backend;
    private final MemberApi members;

    SignInApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        // Devices paired before this run keep the device tokens they were given then.
        for (JsonElement account : backend.data.getAsJsonArray("accounts")) {
            JsonObject record = account.getAsJsonObject();
            if (record.has("devices")) {
                for (JsonElement device : record.getAsJsonArray("devices")) {
                    backend.deviceTokens.put(device.getAsJsonObject().get("deviceToken").getAsString(), record.get("accountKey").getAsString());
                }
            }
        }
        backend.route("PUT", "/restws/anon/entities/auth/completeEnrollment", this::completeEnrollment);
        backend.route("PUT", "/restws/mem/entities/member/disclaimer/accept", call -> members.withAccount(call, account -> {
            if (!"true".equals(call.param("acceptedMemberDisclaimer"))) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "The terms of use must be accepted");
            }
            account.add("acceptedDisclaimer", backend.data.getAsJsonObject("memberDisclaimer").getAsJsonObject("id").get("persistentId"));
            return Reply.empty(200);
        }));
        backend.route("GET", "/umbrella/restws/entities/pairedAccounts", this::pairedAccounts);
        backend.route("PUT", "/restws/anon/entities/auth/upgrade", this::upgrade);
        backend.route("GET", "/restws/mem/entities/member/emailAvailable", call -> members.withAccount(call, account -> {
            String email = call.param("email") != null ? call.param("email") : account.getAsJsonObject("member").get("email").getAsString();
            JsonObject other = otherAccountWithLogin(account, email);
            JsonObject answer = new JsonObject();
            answer.addProperty("userExists", other != null);
            // An account whose password never expired may have no such field.
            JsonElement expired = other == null ? null : other.getAsJsonObject("member").get("passwordExpired");
            answer.addProperty("passwordExpired", expired != null && expired.getAsBoolean());
            return Reply.ok(answer);
        }));
    }

    /** The account, other than this one, whose username or e-mail is this login. */
    private JsonObject otherAccountWithLogin(JsonObject account, String login) {
        for (JsonElement element : backend.data.getAsJsonArray("accounts")) {
            JsonObject member = element.getAsJsonObject().getAsJsonObject("member");
            if (element != account && (login.equalsIgnoreCase(member.get("username").getAsString()) || login.equalsIgnoreCase(member.get("email").getAsString()))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The member, given the old credentials, becomes mobile-enrolled with an e-mail login, a new password and a state. */
    private Reply completeEnrollment(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject account = members.findByLogin(call.param("username"));
        if (account == null || !account.has("unenrolled") || !account.get("password").getAsString().equals(call.param("password"))) {
            return Reply.error(403, "AUTH_ACCESS_DENIED", "No enrollment to complete for these credentials");
        }
        Reply refusal = EnrollmentApi.credentialsRefusal(backend, call.param("newPassword"), call.params("groupKeys"));
        if (refusal != null) {
            return refusal;
        }
        String email = call.param("newUsername");
        if (otherAccountWithLogin(account, email) != null) {
            return Reply.error(409, "VALIDATION_EMAIL_IN_USE", "The e-mail address is in use");
        }
        JsonObject country = MemberApi.find(backend.data.getAsJsonObject("installationConfig").getAsJsonArray("countries"), call.param("legalResidencyCountry"));
        JsonObject state = country == null ? null : MemberApi.find(country.getAsJsonArray("states"), call.param("legalResidencyState"));
        if (state == null || !state.get("legalResidence").getAsBoolean()) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Not a state of legal residence");
        }
        JsonObject member = account.getAsJsonObject("member");
        member.addProperty("username", email);
        member.addProperty("email", email);
        JsonObject countryRef = new JsonObject();
        countryRef.add("code", country.get("code"));
        countryRef.add("name", country.get("name"));
        member.add("country", countryRef);
        member.add("state", state.deepCopy());
        account.addProperty("password", call.param("newPassword"));
        account.remove("unenrolled");
        // The terms were accepted on the form, as on the sign-up form.
        account.add("acceptedDisclaimer", backend.data.getAsJsonObject("memberDisclaimer").getAsJsonObject("id").get("persistentId"));
        JsonArray groupKeys = new JsonArray();
        for (String key : call.params("groupKeys")) {
            if (!key.isEmpty()) {
                groupKeys.add(key);
            }
        }
        account.add("groupKeys", groupKeys);
        JsonObject authInfo = new JsonObject();
        authInfo.add("accountKey", account.get("accountKey"));
        return Reply.ok(authInfo);
    }

    /**
     * PairedAccounts for the device id and PIN of a legacy pairing: the accounts paired with the device, less
     * those that can no longer be used with a passcode ("passcodeIncompatible"), which are only told of.
     * 404 for an unknown device, 401 for a wrong PIN.
     */
    private Reply pairedAccounts(Call call) {
        JsonArray pairedAccounts = new JsonArray();
        boolean incompatible = false;
        for (JsonElement element : backend.data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            for (JsonElement device : account.has("devices") ? account.getAsJsonArray("devices") : new JsonArray()) {
                if (device.getAsJsonObject().get("deviceId").getAsString().equals(call.user)) {
                    if (!device.getAsJsonObject().get("pin").getAsString().equals(call.password)) {
                        return Reply.error(401, "AUTH_ACCESS_DENIED", "Wrong passcode");
                    }
                    if (account.has("passcodeIncompatible") && account.get("passcodeIncompatible").getAsBoolean()) {
                        incompatible = true;
                    } else {
                        JsonObject paired = new JsonObject();
                        paired.add("accountKey", account.get("accountKey"));
                        pairedAccounts.add(paired);
                    }
                }
            }
        }
        if (pairedAccounts.size() == 0 && !incompatible) {
            return Reply.error(404, "AUTH_DEVICE_NOT_FOUND", "Unknown device");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("hasIncompatibleAccount", incompatible);
        answer.add("pairedAccounts", pairedAccounts);
        return Reply.ok(answer);
    }

    /** A legacy account moves to username and password login: its pairings end and the device gets a device token. */
    private Reply upgrade(Call call) {
        if (!backend.data.get("umbrellaUser").getAsString().equals(call.user) || !backend.data.get("umbrellaPassword").getAsString().equals(call.password)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject account = call.param("accountKey") == null ? null : backend.accountByKey(call.param("accountKey"));
        if (account == null || !account.getAsJsonObject("member").getAsJsonObject("id").get("encryptedId").getAsString().equals(call.param("accountId"))) {
            return Reply.error(404, "AUTH_INFO_MISSING", "No such account");
        }
        JsonObject member = account.getAsJsonObject("member");
        String username = call.param("username");
        if (username != null) {
            if (otherAccountWithLogin(account, username) != null) {
                return Reply.error(409, "VALIDATION_EMAIL_IN_USE", "The e-mail address is in use");
            }
            Reply refusal = EnrollmentApi.credentialsRefusal(backend, call.param("password"), call.params("groupKeys"));
            if (refusal != null) {
                return refusal;
            }
            member.addProperty("username", username);
            member.addProperty("email", username);
            account.addProperty("password", call.param("password"));
            member.addProperty("passwordExpired", false);
        }
        for (JsonElement device : account.has("devices") ? account.getAsJsonArray("devices") : new JsonArray()) {
            backend.deviceTokens.remove(device.getAsJsonObject().get("deviceToken").getAsString());
        }
        account.remove("devices");
        JsonObject authInfo = new JsonObject();
        authInfo.add("accountKey", account.get("accountKey"));
        authInfo.addProperty("deviceToken", backend.issueDeviceToken(account.get("accountKey").getAsString(), null));
        return Reply.ok(authInfo);
    }
}
