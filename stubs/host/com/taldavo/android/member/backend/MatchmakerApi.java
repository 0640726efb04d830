/*
 * Part of the backend stand-in: the matchmaker, which finds the first available provider of an on demand
 * specialty. A request is created (one at a time per member), then each poll looks for a provider of that
 * specialty who is available now; while the specialty's providers are all busy the request holds its place in
 * line (TICKET_ACQUIRED), and when none is online the request ends as exhausted. The member can cancel it or
 * turn a provider down. The open request is kept in the account's "matchmakerRequest".
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

class MatchmakerApi {

    private static final String PATH = "/restws/mem/commands/matchmakerCommand/";

    private final Backend backend;
    private final MemberApi members;
    private final ProvidersApi providers;

    MatchmakerApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
        this.providers = new ProvidersApi(backend);
    }

    void register() {
        backend.route("POST", PATH + "createRequest", call -> members.withAccount(call, a -> create(call, a)));
        backend.route("GET", PATH + "matchmakerStatus", call -> members.withAccount(call, a -> status(call, a)));
        backend.route("PUT", PATH + "cancelMatchmakerTask", call -> members.withAccount(call, a -> cancel(a)));
        backend.route("PUT", PATH + "processPermissionFeedback", call -> members.withAccount(call, a -> feedback(call, a)));
    }

    private static String now() {
        return ProvidersApi.ISO.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    private Reply create(Call call, JsonObject account) {
        if (account.has("matchmakerRequest")) {
            return Reply.error(409, null, "A matchmaker request is already open");
        }
        JsonObject specialty = ProvidersApi.byEncryptedId(backend.data.getAsJsonArray("onDemandSpecialties"), call.param("onDemandSpecialtyId"));
        if (specialty == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No such on demand specialty");
        }
        JsonObject request = new JsonObject();
        request.add("onDemandSpecialty", specialty.get("id"));
        request.addProperty("matchingMode", call.param("matchingMode"));
        request.addProperty("languageSpoken", call.param("languageSpoken"));
        request.addProperty("dependentId", call.param("dependentId"));
        request.addProperty("firstAvailSearchStartTm", now());
        request.add("declined", new JsonArray());
        request.addProperty("askCount", 0);
        account.add("matchmakerRequest", request);
        JsonObject status = new JsonObject();
        status.addProperty("matchmakerStatus", "CREATED");
        status.add("firstAvailSearchStartTm", request.get("firstAvailSearchStartTm"));
        return Reply.ok(status);
    }

    /** 410 when the member has no open request; else the provider found, or the end of the list. */
    private Reply status(Call call, JsonObject account) {
        JsonObject request = account.getAsJsonObject("matchmakerRequest");
        if (request == null || !request.get("onDemandSpecialty").getAsJsonObject().get("encryptedId").getAsString()
                .equals(call.param("onDemandSpecialtyId"))) {
            return Reply.error(410, "MATCHMAKER_NO_TICKET_AVAILABLE", "No open matchmaker request");
        }
        JsonObject provider = first(request, "WEB_AVAILABLE");
        JsonObject status = new JsonObject();
        status.addProperty("firstAvailSearchStartTm", request.get("firstAvailSearchStartTm").getAsString());
        if (provider == null && first(request, "WEB_BUSY") != null) {
            status.addProperty("matchmakerStatus", "TICKET_ACQUIRED");
            return Reply.ok(status);
        }
        status.addProperty("firstAvailSearchEndTm", now());
        if (provider == null) {
            account.remove("matchmakerRequest");
            status.addProperty("matchmakerStatus", "PROVIDER_LIST_EXHAUSTED");
            status.add("firstAvailProvAskCount", request.get("askCount"));
            return Reply.ok(status);
        }
        if (!provider.get("id").equals(request.get("provider"))) {
            request.add("provider", provider.get("id"));
            request.addProperty("askCount", request.get("askCount").getAsInt() + 1);
        }
        status.addProperty("matchmakerStatus", "PROVIDER_AVAILABLE");
        status.add("provider", ProvidersApi.served(provider));
        status.add("providerInfo", providers.info(provider));
        status.addProperty("providerSearchType", "FIRST_AVAILABLE");
        status.add("firstAvailProvAskCount", request.get("askCount"));
        return Reply.ok(status);
    }

    /** The first provider of the request's specialty with this availability who was not turned down. */
    private JsonObject first(JsonObject request, String availability) {
        JsonObject specialty = ProvidersApi.find(backend.data.getAsJsonArray("onDemandSpecialties"),
                request.getAsJsonObject("onDemandSpecialty").get("persistentId").getAsString());
        JsonElement language = request.get("languageSpoken");
        for (JsonObject provider : providers.providers(specialty.get("practice").getAsString(), language.isJsonNull() ? null : language.getAsString())) {
            if (specialty.get("specialty").getAsString().equals(provider.getAsJsonObject("specialty").get("key").getAsString())
                    && ("\"" + availability + "\"").equals(provider.get("mobileAvailability").toString())
                    && provider.get("supportsMobile").getAsBoolean()
                    && !request.getAsJsonArray("declined").contains(provider.get("id"))) {
                return provider;
            }
        }
        return null;
    }

    private Reply cancel(JsonObject account) {
        if (account.remove("matchmakerRequest") == null) {
            return Reply.error(410, "MATCHMAKER_NO_TICKET_AVAILABLE", "No open matchmaker request");
        }
        return Reply.empty(200);
    }

    /** The member's answer about a provider: one turned down is not offered again. */
    private Reply feedback(Call call, JsonObject account) {
        JsonObject request = account.getAsJsonObject("matchmakerRequest");
        if (request == null) {
            return Reply.error(410, "MATCHMAKER_NO_TICKET_AVAILABLE", "No open matchmaker request");
        }
        JsonObject provider = ProvidersApi.byEncryptedId(backend.data.getAsJsonArray("providers"), call.param("providerId"));
        if (provider == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No such provider");
        }
        if (!Boolean.parseBoolean(call.param("approved"))) {
            request.getAsJsonArray("declined").add(provider.get("id"));
            request.remove("provider");
        }
        return Reply.empty(200);
    }
}
