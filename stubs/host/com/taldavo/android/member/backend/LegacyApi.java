/*
 * Part of the backend stand-in: the requests only the app's older screens send. The provider list of a
 * state (/restws/mem/entities/providers/new/{type}), the next available provider of a type
 * (providers/nextAvailable/{type}), the review of a connection to a provider (provider/{id}/reviewConnection),
 * the quick connect branding (its manifest and its zip bundle under /restws/anon/entities/branding), the
 * member declining the provider's suggestion to end a visit (vidyoEngagement/{id}/declineEndEngagement/),
 * a password change with the old password (/restws/anon/entities/auth/update) and the look-up of a member
 * by e-mail (/restws/anon/entities/auth/findMember).
 * Providers are the top-level "providers" (each serves every state), the branding is "branding", visits are
 * the top-level "engagements".
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class LegacyApi {

    private final Backend backend;
    private final MemberApi members;

    LegacyApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        backend.route("GET", "/restws/mem/entities/providers/new/([^/]+)", call -> members.withAccount(call, a -> providers(call)));
        backend.route("GET", "/restws/mem/entities/providers/nextAvailable/([^/]+)", call -> members.withAccount(call, a -> nextAvailable(call)));
        backend.route("GET", "/restws/mem/entities/provider/([^/]+)/reviewConnection", call -> members.withAccount(call, a -> reviewConnection(call, a)));
        backend.route("GET", "/restws/anon/entities/branding/manifest", this::brandingManifest);
        backend.route("GET", "/restws/anon/entities/branding", this::brandingBundle);
        backend.route("PUT", "/restws/mem/entities/vidyoEngagement/([^/]+)/declineEndEngagement/", call -> members.withAccount(call, a -> declineEnd(call, a)));
        backend.route("PUT", "/restws/anon/entities/auth/update", this::updateAuthentication);
        backend.route("POST", "/restws/anon/entities/auth/findMember", this::findMember);
    }

    private JsonArray providerList() {
        return backend.data.has("providers") ? backend.data.getAsJsonArray("providers") : new JsonArray();
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    private static boolean ofType(JsonObject provider, String type) {
        return "all".equals(type) || type.equals(provider.getAsJsonObject("specialty").get("key").getAsString());
    }

    /** Providers: one page (startIndex, maxResults) of the state's providers of a type, with their total. */
    private Reply providers(Call call) {
        if (call.param("state") == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "state is required");
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement provider : providerList()) {
            if (ofType(provider.getAsJsonObject(), call.group(1))) {
                matching.add(provider.getAsJsonObject());
            }
        }
        int start = call.param("startIndex") == null ? 0 : Integer.parseInt(call.param("startIndex"));
        int max = call.param("maxResults") == null ? matching.size() : Integer.parseInt(call.param("maxResults"));
        JsonArray page = new JsonArray();
        for (int i = start; i < matching.size() && i < start + max; i++) {
            page.add(matching.get(i));
        }
        JsonObject providers = new JsonObject();
        providers.add("providers", page);
        providers.addProperty("totalProviderCount", matching.size());
        return Reply.ok(providers);
    }

    /** The first provider of the type who is available for a video visit now; 204 when none is. */
    private Reply nextAvailable(Call call) {
        if (call.param("state") == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "state is required");
        }
        for (JsonElement element : providerList()) {
            JsonObject provider = element.getAsJsonObject();
            if (ofType(provider, call.group(1)) && "WEB_AVAILABLE".equals(text(provider, "mobileAvailability"))) {
                return Reply.ok(provider);
            }
        }
        return Reply.empty(204);
    }

    /**
     * ReviewConnection: what the member (or the dependent) confirms before a visit with the provider: the
     * callback number and PIN, the primary pharmacy, whether the provider may prescribe, and the disclaimer.
     */
    private Reply reviewConnection(Call call, JsonObject account) {
        JsonObject provider = null;
        for (JsonElement element : providerList()) {
            if (call.group(1).equals(element.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString())) {
                provider = element.getAsJsonObject();
            }
        }
        if (provider == null) {
            return Reply.error(404, "PROVIDER_NOT_FOUND", "No provider " + call.group(1));
        }
        String dependentId = call.param("dependentId");
        JsonObject dependent = dependentId == null ? null : DependentsApi.find(account, dependentId);
        if (dependentId != null && dependent == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No dependent " + dependentId);
        }
        JsonObject member = account.getAsJsonObject("member");
        JsonObject review = new JsonObject();
        if (provider.has("admittance")) {
            review.add("admittance", provider.get("admittance"));
        }
        review.addProperty("dependentId", dependentId);
        review.addProperty("phoneNumber", text(member, "phoneNumber"));
        review.addProperty("pin", VisitApi.phonePin(account));
        review.addProperty("providerCanPrescribe", provider.has("canPrescribe") && provider.get("canPrescribe").getAsBoolean());
        String patient = (dependent != null ? dependent : member).getAsJsonObject("id").get("persistentId").getAsString();
        review.addProperty("hasHealthHistory", account.has("health") && account.getAsJsonObject("health").has(patient));
        if (account.has("primaryPharmacy") && backend.data.has("pharmacies")) {
            for (JsonElement pharmacy : backend.data.getAsJsonArray("pharmacies")) {
                if (account.get("primaryPharmacy").getAsString().equals(text(pharmacy.getAsJsonObject(), "pharmacyId"))) {
                    review.add("pharmacyInfo", pharmacy);
                }
            }
        }
        review.addProperty("feedbackShown", false);
        JsonArray disclaimers = new JsonArray();
        disclaimers.add(backend.data.getAsJsonObject("visitIntake").get("privacyDisclaimer"));
        review.add("disclaimers", disclaimers);
        return Reply.ok(review);
    }

    /** True when the call carries the credentials of the umbrella site (Basic auth, or the headers the bundle download sends). */
    private boolean isUmbrellaSite(Call call) {
        String user = call.user != null ? call.user : call.headers.get("com.taldavo.android.restws.extra_http_basicauth_user");
        String password = call.user != null ? call.password : call.headers.get("com.taldavo.android.restws.extra_http_basicauth_password");
        return backend.data.get("umbrellaUser").getAsString().equals(user) && backend.data.get("umbrellaPassword").getAsString().equals(password);
    }

    /** The branding's manifest: when the bundle for the client version set I1.0.0 was last updated. */
    private Reply brandingManifest(Call call) {
        if (!isUmbrellaSite(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject version = new JsonObject();
        version.add("updated", backend.data.getAsJsonObject("branding").get("updated"));
        JsonObject versions = new JsonObject();
        versions.add("I1.0.0", version);
        JsonObject manifest = new JsonObject();
        manifest.add("versions", versions);
        return Reply.ok(manifest);
    }

    /** The branding bundle: a zip holding Branding.xml (settings, quick connect texts and tiles). */
    private Reply brandingBundle(Call call) throws IOException {
        if (!isUmbrellaSite(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject branding = backend.data.getAsJsonObject("branding");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><branding>");
        for (String field : new String[] {"startupView", "anonWrapUpTimeout", "providersListTimeout", "pollingInterval",
                "forceWifiVidyoConnectivity", "openConsumerAccess", "qcHeaderText", "qcSubHeaderText"}) {
            element(xml, field, branding.get(field).getAsString());
        }
        JsonArray tiles = branding.getAsJsonArray("tiles");
        element(xml, "numOfTiles", String.valueOf(tiles.size()));
        xml.append("<tiles>");
        for (int i = 0; i < tiles.size(); i++) {
            JsonObject tile = tiles.get(i).getAsJsonObject();
            xml.append("<tile>");
            element(xml, "number", "qcTile" + (i + 1));
            element(xml, "providerType", tile.get("providerType").getAsString());
            element(xml, "displayName", tile.get("displayName").getAsString());
            xml.append("</tile>");
        }
        xml.append("</tiles></branding>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Branding.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Reply.bytes(bytes.toByteArray(), "application/octet-stream");
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    /** The member declines the provider's suggestion to end the visit: the visit goes on. */
    private Reply declineEnd(Call call, JsonObject account) {
        JsonObject visit = null;
        if (backend.data.has("engagements")) {
            for (JsonElement element : backend.data.getAsJsonArray("engagements")) {
                if (call.group(1).equals(element.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString())) {
                    visit = element.getAsJsonObject();
                }
            }
        }
        if (visit == null || !visit.get("accountKey").equals(account.get("accountKey"))) {
            return Reply.error(404, "ENG_NOT_FOUND", "No visit " + call.group(1));
        }
        visit.addProperty("providerSuggestEnd", false);
        visit.addProperty("endSuggestionDeclined", true);
        return Reply.empty(200);
    }

    /**
     * A new password for the member who gives the old one (and, when the member has none, the state of legal
     * residence): AuthInfo with the account key. A wrong password is refused; a weak new one is refused with
     * the rules it breaks.
     */
    private Reply updateAuthentication(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject account = members.findByLogin(call.param("username"));
        if (account == null || !account.get("password").getAsString().equals(call.param("password"))) {
            return Reply.error(401, "AUTH_ACCESS_DENIED", "Invalid username or password");
        }
        String newPassword = call.param("newPassword");
        List<String> errors = new ArrayList<>();
        if (newPassword == null || newPassword.length() < 8) {
            errors.add("At least 8 characters");
        }
        if (newPassword == null || !newPassword.matches(".*\\d.*")) {
            errors.add("At least one digit");
        }
        if (newPassword == null || !newPassword.matches(".*\\p{L}.*")) {
            errors.add("At least one letter");
        }
        if (!errors.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("olcError", "VALIDATION_BAD_PASSWORD");
            error.addProperty("message", "The password does not meet the rules");
            error.add("passwordErrors", Backend.GSON.toJsonTree(errors));
            return Reply.json(400, error);
        }
        JsonObject member = account.getAsJsonObject("member");
        if (call.param("legalResidencyState") != null) {
            JsonObject state = null;
            for (JsonElement country : backend.data.getAsJsonObject("installationConfig").getAsJsonArray("countries")) {
                JsonObject found = MemberApi.find(country.getAsJsonObject().getAsJsonArray("states"), call.param("legalResidencyState"));
                state = found != null ? found : state;
            }
            if (state == null || !state.get("legalResidence").getAsBoolean()) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Not a state of legal residence");
            }
            member.add("state", state.deepCopy());
        }
        account.addProperty("password", newPassword);
        member.addProperty("passwordExpired", false);
        JsonObject authInfo = new JsonObject();
        authInfo.add("accountKey", account.get("accountKey"));
        return Reply.ok(authInfo);
    }

    /** 200 when a member has this e-mail, 404 VALIDATION_MEMBER_NOT_FOUND otherwise. */
    private Reply findMember(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        for (JsonElement account : backend.data.getAsJsonArray("accounts")) {
            if (call.param("email") != null
                    && call.param("email").equalsIgnoreCase(text(account.getAsJsonObject().getAsJsonObject("member"), "email"))) {
                return Reply.empty(200);
            }
        }
        return Reply.error(404, "VALIDATION_MEMBER_NOT_FOUND", "No member with this e-mail");
    }
}
