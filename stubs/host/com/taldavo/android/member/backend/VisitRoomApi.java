/*
 * Part of the backend stand-in: the visit itself, once it is started. The waiting room (status polls, place in
 * line, the assistant's chat, cancelling, a suggested transfer with the provider's rating from provider/{id}/info),
 * the video visit (the provider admits the member, the video portal signs the member in and joins the conference,
 * extension, guests, end, failure, metrics), the transfer to another provider, the wrap-up (summary, feedback
 * answer, e-mailed report, ratings) and the phone visit. The public methods at the end play the provider's side
 * (and the assistant's): a test calls them as the provider would act, and the member's polls see the change.
 *
 * Visits are the records of the top-level "engagements" (see VisitApi). This part moves a video visit on from
 * STARTED (in the waiting room) to IN_PROGRESS (admitted: in the video room) and to ENDED, and adds to the record:
 *   endReason, declinedComments   why it ended (the app's EngagementInfo.EndReason names) and the provider's note.
 *   addedToWaiting, assistantHasSpoken   the assistant put the member in the provider's waiting room / wrote in chat.
 *   chat               [{ordinal (from 1), from ("member" | "assistant"), name, msgType ("AssistantEnter" or
 *                      "Message"), message (plain text)}]; it goes out URL-safe Base64 encoded (of the HTML-escaped
 *                      text), as ChatItem.getDecodedMessage reads it.
 *   transferSuggested, transferToProviderId (persistentId), quickTransfer   a transfer offered in the waiting room or
 *                      made by the provider's decline; transferDeclined once the member turned the offer down.
 *   transferFrom / transferredTo   the encryptedIds linking a visit made by a transfer and the one it came from.
 *   admittedAt, endsAt clock millis of the admission and of the end of the visit's time (visitRoom.visitMinutes
 *                      after the admission; an accepted extension moves it); at endsAt the visit ends as
 *                      ENGAGEMENT_EXPIRED.
 *   vidyoInfo          {vidyoHost (this stand-in's base URL: it plays the video portal too), vidyoUsername,
 *                      vidyoPassword, vidyoRoomId}: the member's video account; the room is the member's own, its
 *                      entity id is also the member's entity id in the conference.
 *   providerInVideo    whether the provider is in the video room.
 *   providerSuggestEnd the provider suggested ending the visit; the member's decline (LegacyApi) clears it.
 *   extension          {copay, minutes, offeredAt, accepted (absent until answered)}: the provider's paid extension.
 *   memberConnectedAt, failureReason, videoMetrics {the last report's fields}.
 *   invitations        [{id Identity, email, invitedAt}]: the guests invited to the video visit, those given at
 *                      the start (inviteEmails) when the provider admits the member, then those invited during the
 *                      visit; a guest's invitation link names the invitation's encryptedId, and a guest who joined
 *                      has a video account on this portal too (see ParticipantApi).
 *   summary            what the provider wrote: {providerNotes, diagnoses [{desc}], prescriptions [{desc,
 *                      instructions}], followUps [{type, desc}], transferToProviderId}.
 *   feedback {question, answer}, reportEmails [...], ratings {provider, engagement}   what the member gave at the end.
 * A phone visit is a record with kind "phone" (callback, shareHealthSummary, emailReport, disclaimerIds, cost,
 * zeroCost as for a video visit; feedback, the intake's answer to the feedback question): CREATED, then CALLING once started (the service calls the member's
 * phone, the member gives the PIN the intake showed, the account's "phonePin"), and ENDED with
 * MEMBER_IVR_AUTH_FAILED when the PIN could not be verified.
 * The seed's "visitRoom" holds the visit length, the end alert, the wrap-up's feedback question, e-mail terms and
 * social media text.
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;
import com.taldavo.android.member.host.ShadowMyApplication;
import com.taldavo.android.member.host.ShadowVideoEngagementActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class VisitRoomApi {

    private static final String VISIT = "/restws/mem/entities/vidyoEngagement/([^/]+)/";
    private static final String ENGAGEMENT = "/restws/mem/entities/engagement/([^/]+)/";
    private static final String PHONE = "/restws/mem/entities/ivrEngagement";

    private final Backend backend;
    private final MemberApi members;

    public VisitRoomApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        backend.route("GET", VISIT + "engagementStatus/", call -> withVisit(call, (a, v) -> status(call, a, v)));
        backend.route("PUT", VISIT + "cancel/", call -> withVisit(call, (a, v) -> cancel(v)));
        backend.route("PUT", VISIT + "addChatItem/", call -> withVisit(call, (a, v) -> addChatItem(call, a, v)));
        backend.route("PUT", VISIT + "cancelBeforeTransfer/", call -> withVisit(call, (a, v) -> cancelBeforeTransfer(v)));
        backend.route("PUT", VISIT + "declineSuggestedTransfer/", call -> withVisit(call, (a, v) -> declineSuggestedTransfer(v)));
        backend.route("POST", "/restws/mem/entities/vidyoEngagement/transferEngagement", call -> members.withAccount(call, a -> transfer(call, a)));
        backend.route("PUT", VISIT + "memberConnected/", call -> withVisit(call, (a, v) -> memberConnected(v)));
        backend.route("PUT", VISIT + "endEngagement/", call -> withVisit(call, (a, v) -> end(v)));
        backend.route("PUT", VISIT + "extendEngagement/", call -> withVisit(call, (a, v) -> extend(call, v)));
        backend.route("PUT", VISIT + "engVidyoFailed", call -> withVisit(call, (a, v) -> videoFailed(call, v)));
        backend.route("PUT", VISIT + "inviteGuest", call -> withVisit(call, (a, v) -> inviteGuest(call, v)));
        backend.route("PUT", "/restws/api/engagement/([^/]+)/account/([^/]+)/videoMetrics/consumerApp", this::videoMetrics);
        backend.route("GET", ENGAGEMENT + "wrapUp/", call -> withVisit(call, this::wrapUp));
        backend.route("PUT", ENGAGEMENT + "consumerFeedbackQuestion", call -> withVisit(call, (a, v) -> feedback(call, v)));
        backend.route("PUT", ENGAGEMENT + "emailConversationReport/", call -> withVisit(call, (a, v) -> emailReport(call, v)));
        backend.route("PUT", ENGAGEMENT + "consumerRatings", call -> withVisit(call, (a, v) -> ratings(call, v)));
        backend.route("GET", "/vidyo/myAccount", this::videoAccount);
        backend.route("POST", "/vidyo/joinConference", this::joinConference);
        backend.route("POST", PHONE, call -> members.withAccount(call, a -> createPhoneVisit(call, a)));
        backend.route("PUT", PHONE + "/([^/]+)/startEngagement", call -> withVisit(call, (a, v) -> startPhoneVisit(call, v)));
        backend.route("GET", PHONE + "/([^/]+)/engagementStatus", call -> withVisit(call, (a, v) -> phoneVisitStatus(v)));
        ShadowMyApplication.setPortal(this::leftConference);
    }

    /** Runs the handler for the member's own visit named by the path's first group; 404 ENG_NOT_FOUND otherwise. */
    private Reply withVisit(Call call, VisitApi.VisitHandler handler) throws Exception {
        return members.withAccount(call, account -> {
            JsonObject visit = visit(call.group(1));
            if (visit == null || !visit.get("accountKey").equals(account.get("accountKey"))) {
                return Reply.error(404, "ENG_NOT_FOUND", "No visit " + call.group(1));
            }
            return handler.handle(account, visit);
        });
    }

    private JsonArray engagements() {
        if (!backend.data.has("engagements")) {
            backend.data.add("engagements", new JsonArray());
        }
        return backend.data.getAsJsonArray("engagements");
    }

    private JsonObject visit(String encryptedId) {
        return ProvidersApi.byEncryptedId(engagements(), encryptedId);
    }

    private JsonObject room() {
        return backend.data.getAsJsonObject("visitRoom");
    }

    private JsonObject provider(String id) {
        for (JsonElement provider : backend.data.getAsJsonArray("providers")) {
            JsonObject providerId = provider.getAsJsonObject().getAsJsonObject("id");
            if (providerId.get("persistentId").getAsString().equals(id) || providerId.get("encryptedId").getAsString().equals(id)) {
                return provider.getAsJsonObject();
            }
        }
        return null;
    }

    /** As VisitApi has it: a provider without the online flag counts as online. */
    private static boolean online(JsonObject provider) {
        return !provider.has("online") || provider.get("online").getAsBoolean();
    }

    /** As VisitApi has it: the provider's listed price, else its price, else the intake's. */
    private double visitCost(JsonObject provider) {
        return new VisitApi(backend).visitCost(provider);
    }

    private long now() {
        return backend.clock.getAsLong();
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    private static boolean flag(JsonObject object, String field) {
        return object.has(field) && object.get(field).getAsBoolean();
    }

    private static boolean is(JsonObject visit, String status) {
        return status.equals(text(visit, "status"));
    }

    private void finish(JsonObject visit, String endReason) {
        visit.addProperty("status", "ENDED");
        visit.addProperty("endReason", endReason);
        visit.addProperty("endedAt", now());
    }

    /** The visit's time runs out at endsAt. */
    void checkTime(JsonObject visit) {
        if (is(visit, "IN_PROGRESS") && now() >= visit.get("endsAt").getAsLong()) {
            finish(visit, "ENGAGEMENT_EXPIRED");
        }
    }

    // ---- the waiting room ---------------------------------------------------------------------------

    /** The EngagementStatus of the visit as it stands now; chat items after the ordinal given. */
    private Reply status(Call call, JsonObject account, JsonObject visit) {
        checkTime(visit);
        JsonObject status = new JsonObject();
        String state = text(visit, "status");
        status.addProperty("engagementFinished", "ENDED".equals(state));
        if ("ENDED".equals(state)) {
            status.add("endReason", visit.get("endReason"));
            status.add("declinedComments", visit.get("declinedComments"));
        } else if ("STARTED".equals(state)) {
            // The place in line until the assistant puts the member in the provider's own waiting room.
            if (!flag(visit, "addedToWaiting")) {
                status.addProperty("patientsAheadOfYou", patientsAhead(visit));
            }
            status.addProperty("addedToWaiting", flag(visit, "addedToWaiting"));
            status.addProperty("assistantHasSpoken", flag(visit, "assistantHasSpoken"));
            status.addProperty("transferSuggested", flag(visit, "transferSuggested"));
        } else if ("IN_PROGRESS".equals(state)) {
            status.add("vidyoInfo", visit.get("vidyoInfo"));
            long left = visit.get("endsAt").getAsLong() - now();
            status.addProperty("remainingMins", (left + 59999) / 60000);
            status.addProperty("hidePatientTimer", false);
            status.addProperty("providerSuggestEnd", flag(visit, "providerSuggestEnd"));
            status.addProperty("endAlert", left <= room().get("endAlertMinutes").getAsLong() * 60000);
            JsonObject extension = visit.getAsJsonObject("extension");
            if (extension != null && !extension.has("accepted")) {
                status.addProperty("paidExtensionOffered", true);
                status.addProperty("extensionCopay", String.format(java.util.Locale.US, "$%.2f", extension.get("copay").getAsDouble()));
                status.add("extensionTime", extension.get("minutes"));
            }
            int max = backend.data.getAsJsonObject("installationConfig").get("maxVideoInvites").getAsInt();
            int invited = visit.getAsJsonArray("invitations").size();
            status.addProperty("maxVideoInvites", max);
            status.addProperty("numVideoInvited", invited);
            status.addProperty("videoInvitesLeft", Math.max(0, max - invited));
        }
        if (visit.has("transferToProviderId")) {
            status.add("transferToProvider", provider(visit.get("transferToProviderId").getAsString()));
            status.addProperty("eligibleForQuickTransfer", flag(visit, "quickTransfer"));
        }
        long after = call.param("chatOrdinal") == null ? 0 : Long.parseLong(call.param("chatOrdinal"));
        JsonArray chat = chatAfter(visit, after);
        if (chat.size() > 0) {
            status.add("chatItems", chat);
        }
        return Reply.ok(status);
    }

    /** The visits of the same provider that waited in the room since before this one. */
    private int patientsAhead(JsonObject visit) {
        int ahead = 0;
        for (JsonElement element : engagements()) {
            JsonObject other = element.getAsJsonObject();
            if (other != visit && is(other, "STARTED") && other.get("providerId").equals(visit.get("providerId"))
                    && other.get("startedAt").getAsLong() < visit.get("startedAt").getAsLong()) {
                ahead++;
            }
        }
        return ahead;
    }

    /** The member gave up waiting (or a transferred visit not started is given up). */
    private Reply cancel(JsonObject visit) {
        if (!is(visit, "STARTED") && !is(visit, "CREATED")) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        finish(visit, "MEMBER_CANCEL");
        return Reply.empty(200);
    }

    private JsonArray chat(JsonObject visit) {
        if (!visit.has("chat")) {
            visit.add("chat", new JsonArray());
        }
        return visit.getAsJsonArray("chat");
    }

    /** The chat items after the ordinal, as the member sees them. */
    private JsonArray chatAfter(JsonObject visit, long ordinal) {
        JsonArray items = new JsonArray();
        for (JsonElement element : chat(visit)) {
            JsonObject kept = element.getAsJsonObject();
            if (kept.get("ordinal").getAsLong() > ordinal) {
                JsonObject item = new JsonObject();
                item.add("ordinal", kept.get("ordinal"));
                item.add("msgType", kept.get("msgType"));
                item.addProperty("self", "member".equals(text(kept, "from")));
                item.add("member".equals(text(kept, "from")) ? "fullName" : "asstName", kept.get("name"));
                String escaped = kept.get("message").getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                item.addProperty("message", Base64.getUrlEncoder().encodeToString(escaped.getBytes(StandardCharsets.UTF_8)));
                items.add(item);
            }
        }
        return items;
    }

    private void addChat(JsonObject visit, String from, String name, String msgType, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("ordinal", chat(visit).size() + 1);
        item.addProperty("from", from);
        item.addProperty("name", name);
        item.addProperty("msgType", msgType);
        item.addProperty("message", message);
        chat(visit).add(item);
    }

    /** The member writes in the waiting room's chat: the items after the member's last seen ordinal come back. */
    private Reply addChatItem(Call call, JsonObject account, JsonObject visit) {
        String message = call.param("message");
        if (!is(visit, "STARTED")) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        if (message == null || message.trim().isEmpty()) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "The message is empty");
        }
        JsonObject member = account.getAsJsonObject("member");
        addChat(visit, "member", member.get("firstName").getAsString() + " " + member.get("lastName").getAsString(), "Message", message.trim());
        JsonObject items = new JsonObject();
        items.add("chatItems", chatAfter(visit, call.param("ordinal") == null ? 0 : Long.parseLong(call.param("ordinal"))));
        return Reply.ok(items);
    }

    // ---- transfers --------------------------------------------------------------------------------------

    /**
     * The member takes the suggested provider: the visit is given up for the transfer. When the suggested provider
     * has gone offline, 409 names another online provider of the same specialty if there is one.
     */
    private Reply cancelBeforeTransfer(JsonObject visit) {
        if (!is(visit, "STARTED") || !flag(visit, "transferSuggested")) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No transfer is suggested");
        }
        JsonObject suggested = provider(visit.get("transferToProviderId").getAsString());
        if (!online(suggested)) {
            JsonObject other = null;
            for (JsonElement element : backend.data.getAsJsonArray("providers")) {
                JsonObject candidate = element.getAsJsonObject();
                String id = candidate.getAsJsonObject("id").get("persistentId").getAsString();
                if (other == null && online(candidate) && !id.equals(visit.get("providerId").getAsString())
                        && candidate.get("specialty").equals(suggested.get("specialty")) && candidate.get("mobileAvailability").equals(suggested.get("mobileAvailability"))) {
                    other = candidate;
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("providerAvailable", other != null);
            if (other != null) {
                visit.add("transferToProviderId", other.getAsJsonObject("id").get("persistentId"));
                response.add("transferToProvider", other);
                response.addProperty("eligibleForQuickTransfer", flag(visit, "quickTransfer"));
            } else {
                visit.addProperty("transferSuggested", false);
                visit.remove("transferToProviderId");
            }
            return Reply.json(409, response);
        }
        visit.addProperty("transferSuggested", false);
        finish(visit, "MEMBER_CANCEL");
        return Reply.empty(200);
    }

    private Reply declineSuggestedTransfer(JsonObject visit) {
        if (!flag(visit, "transferSuggested")) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No transfer is suggested");
        }
        visit.addProperty("transferSuggested", false);
        visit.addProperty("transferDeclined", true);
        visit.remove("transferToProviderId");
        return Reply.empty(200);
    }

    /**
     * A quick transfer: a new visit with the new provider for the same patient and intake, its cost known at once
     * (the plan's copay as the eligibility check found it, else the provider's price); the coupon of the visit it
     * comes from goes with the answer for the app to apply again.
     */
    private Reply transfer(Call call, JsonObject account) {
        JsonObject from = call.param("transferFromEngagementId") == null ? null : visit(call.param("transferFromEngagementId"));
        if (from == null || !from.get("accountKey").equals(account.get("accountKey")) || !is(from, "ENDED")
                || from.has("transferredTo")) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No visit to transfer from");
        }
        JsonObject provider = call.param("providerId") == null ? null : provider(call.param("providerId"));
        if (provider == null) {
            return Reply.error(400, "PROVIDER_NOT_FOUND", "No provider " + call.param("providerId"));
        }
        if (!online(provider)) {
            return Reply.error(400, "PROVIDER_OFFLINE", provider.get("fullName").getAsString() + " is offline");
        }
        JsonObject visit = new JsonObject();
        visit.add("id", backend.newIdentity("eng"));
        for (String field : new String[] {"accountKey", "dependentId", "callback", "shareHealthSummary", "otherTopic", "topicIds",
                "triageIntakeId", "triageAnswers", "disclaimerIds", "language", "inviteEmails", "otherProvidersAvailable", "location",
                "eligRequestStatus"}) {
            if (from.has(field)) {
                visit.add(field, from.get(field).deepCopy());
            }
        }
        visit.add("providerId", provider.getAsJsonObject("id").get("persistentId"));
        visit.addProperty("status", "CREATED");
        visit.addProperty("costStatus", "FINISHED");
        JsonObject fromProvider = provider(from.get("providerId").getAsString());
        double copay = copay(account, from);
        double cost = copay >= 0 ? copay : visitCost(provider);
        boolean costChanged = cost != (copay >= 0 ? copay : visitCost(fromProvider));
        visit.addProperty("cost", cost);
        visit.addProperty("extensionCost", 0.0);
        visit.addProperty("zeroCost", cost <= 0);
        visit.add("transferFrom", from.getAsJsonObject("id").get("encryptedId"));
        from.add("transferredTo", visit.getAsJsonObject("id").get("encryptedId"));
        engagements().add(visit);

        // The cost answer as VisitApi gives it (residency check, deferred billing); whether the cost changed is told by the
        // prices before the coupon, which the app applies again.
        JsonObject info = new VisitApi(backend).costInfo(account, visit);
        info.add("engagementId", visit.get("id"));
        info.add("couponCode", from.get("couponCode"));
        info.add("shareHealthSummary", from.get("shareHealthSummary"));
        info.add("otherProvidersAvailable", from.get("otherProvidersAvailable"));
        info.add("accountKey", visit.get("accountKey"));
        info.addProperty("transferCostChanged", costChanged);
        return Reply.json(201, info);
    }

    /** The copay of the patient's plan when the visit's eligibility check found the plan's copay to apply, else -1. */
    private double copay(JsonObject account, JsonObject visit) {
        JsonObject subscription = patient(account, visit).getAsJsonObject("subscription");
        if (subscription == null || visit.has("eligRequestStatus")) {
            return -1;
        }
        String planId = subscription.getAsJsonObject("healthPlanId").get("encryptedId").getAsString();
        return ProvidersApi.byEncryptedId(backend.data.getAsJsonObject("installationConfig").getAsJsonArray("healthPlans"), planId).get("copay").getAsDouble();
    }

    // ---- the video visit ----------------------------------------------------------------------------------

    private Reply inProgress(JsonObject visit) {
        checkTime(visit);
        return is(visit, "IN_PROGRESS") ? null : Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
    }

    private Reply memberConnected(JsonObject visit) {
        Reply refused = inProgress(visit);
        if (refused != null) {
            return refused;
        }
        if (!visit.has("memberConnectedAt")) {
            visit.addProperty("memberConnectedAt", now());
        }
        return Reply.empty(200);
    }

    private Reply end(JsonObject visit) {
        Reply refused = inProgress(visit);
        if (refused != null) {
            return refused;
        }
        finish(visit, "MEMBER_END");
        return Reply.empty(200);
    }

    /** The member's answer to the provider's extension offer: accepted, the visit's time grows and the copay is due. */
    private Reply extend(Call call, JsonObject visit) {
        Reply refused = inProgress(visit);
        if (refused != null) {
            return refused;
        }
        JsonObject extension = visit.getAsJsonObject("extension");
        if (extension == null || extension.has("accepted")) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No extension is offered");
        }
        boolean accepted = "true".equals(call.param("accepted"));
        extension.addProperty("accepted", accepted);
        if (accepted) {
            visit.addProperty("endsAt", visit.get("endsAt").getAsLong() + extension.get("minutes").getAsLong() * 60000);
        }
        return Reply.empty(200);
    }

    /** The member gave up on a video that would not work: the visit ends, before or after the member was connected. */
    private Reply videoFailed(Call call, JsonObject visit) {
        if (!is(visit, "IN_PROGRESS") && !is(visit, "STARTED")) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        visit.addProperty("failureReason", call.param("failureReason"));
        finish(visit, visit.has("memberConnectedAt") ? "MEMBER_DISCONNECT_POST_THRESHOLD" : "MEMBER_DISCONNECT_PRE_THRESHOLD");
        return Reply.empty(204);
    }

    /** A guest invited during the visit, up to the installation's number of guests. */
    private Reply inviteGuest(Call call, JsonObject visit) {
        Reply refused = inProgress(visit);
        if (refused != null) {
            return refused;
        }
        String email = call.param("inviteEmail") == null ? "" : call.param("inviteEmail").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.error(400, "VALIDATION_EMAIL_INVALID", "Not an e-mail address: " + email);
        }
        JsonArray invitations = visit.getAsJsonArray("invitations");
        if (invitations.size() >= backend.data.getAsJsonObject("installationConfig").get("maxVideoInvites").getAsInt()) {
            return Reply.error(400, "VALIDATION_MAX_VIDEO_INVITES", "No guests can be invited any more");
        }
        invite(visit, email);
        return Reply.empty(204);
    }

    private void invite(JsonObject visit, String email) {
        JsonObject invitation = new JsonObject();
        invitation.add("id", backend.newIdentity("invite"));
        invitation.addProperty("email", email);
        invitation.addProperty("invitedAt", now());
        visit.getAsJsonArray("invitations").add(invitation);
    }

    /** How the video went for the patient named by the path, as the app reports it (anonymous credentials). */
    private Reply videoMetrics(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject visit = visit(call.group(1));
        if (visit == null || !patient(backend.accountByKey(visit.get("accountKey").getAsString()), visit)
                .getAsJsonObject("id").get("encryptedId").getAsString().equals(call.group(2))) {
            return Reply.error(404, "ENG_NOT_FOUND", "No visit " + call.group(1) + " for " + call.group(2));
        }
        JsonObject metrics = new JsonObject();
        for (String field : new String[] {"isJoined", "isSignedIn", "isEndRequested", "videoFailureReason", "manualRetryCount", "autoRetryCount"}) {
            metrics.addProperty(field, call.param(field));
        }
        visit.add("videoMetrics", metrics);
        return Reply.empty(204);
    }

    /** The patient of the visit: the dependent it is for, else the member. */
    private static JsonObject patient(JsonObject account, JsonObject visit) {
        if (visit.has("dependentId")) {
            for (JsonElement dependent : account.getAsJsonArray("dependents")) {
                if (dependent.getAsJsonObject().getAsJsonObject("id").get("persistentId").equals(visit.get("dependentId"))) {
                    return dependent.getAsJsonObject();
                }
            }
        }
        return account.getAsJsonObject("member");
    }

    // ---- the video portal ------------------------------------------------------------------------------------

    /** The visit whose video account (the member's or a guest's) the call's credentials are, or null. */
    private JsonObject videoVisit(Call call) {
        JsonArray visits = engagements();
        for (int i = visits.size() - 1; i >= 0; i--) {
            JsonObject info = visits.get(i).getAsJsonObject().getAsJsonObject("vidyoInfo");
            if (info != null && info.get("vidyoUsername").getAsString().equals(call.user) && info.get("vidyoPassword").getAsString().equals(call.password)
                    || videoGuest(visits.get(i).getAsJsonObject(), call) != null) {
                return visits.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    /** The guest of the visit (an invitation, see ParticipantApi) whose video account the call's credentials are, or null. */
    private static JsonObject videoGuest(JsonObject visit, Call call) {
        if (visit.has("invitations")) {
            for (JsonElement element : visit.getAsJsonArray("invitations")) {
                JsonObject account = element.getAsJsonObject().getAsJsonObject("vidyoAccountInfo");
                if (account != null && account.get("username").getAsString().equals(call.user) && account.get("password").getAsString().equals(call.password)) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Whether a video client (the app's, or the older VideoEngagementActivity's) is signed in as the user. */
    private static boolean signedIn(String user) {
        return user.equals(ShadowMyApplication.getSignedInUser()) || user.equals(ShadowVideoEngagementActivity.getSignedInUser());
    }

    /** The user's own room (its entity id; a guest's own entity id) and whether a video client is signed in as the user. */
    private Reply videoAccount(Call call) {
        JsonObject visit = videoVisit(call);
        if (visit == null) {
            return Reply.error(401, null, "Bad video account credentials");
        }
        JsonObject guest = videoGuest(visit, call);
        JsonObject account = new JsonObject();
        account.add("requestEid", guest != null ? guest.get("entityId") : visit.getAsJsonObject("vidyoInfo").get("vidyoRoomId"));
        account.addProperty("memberStatus", signedIn(call.user) ? "Online" : "Offline");
        return Reply.ok(account);
    }

    /**
     * Puts the signed in video client into the user's room (a guest into the member's), with the others in it; the
     * older client learns it from this answer alone.
     */
    private Reply joinConference(Call call) {
        JsonObject visit = videoVisit(call);
        if (visit == null) {
            return Reply.error(401, null, "Bad video account credentials");
        }
        if (!signedIn(call.user)) {
            return Reply.error(409, null, "The user is not signed in to the video client");
        }
        checkTime(visit);
        if (!is(visit, "IN_PROGRESS") || !visit.getAsJsonObject("vidyoInfo").get("vidyoRoomId").getAsString().equals(call.param("conferenceId"))) {
            return Reply.error(403, null, "The user may not join room " + call.param("conferenceId"));
        }
        JsonObject guest = videoGuest(visit, call);
        if (guest != null) {
            guest.addProperty("inVideo", true);
        }
        if (call.user.equals(ShadowMyApplication.getSignedInUser())) {
            String[][] participants = participants(visit);
            ShadowMyApplication.startConference(participants[0], participants[1]);
        }
        return Reply.empty(200);
    }

    /** The video client signed in as this user left the conference: a guest with this video account is in no room now. */
    private void leftConference(String user) {
        for (JsonElement visit : engagements()) {
            if (visit.getAsJsonObject().has("invitations")) {
                for (JsonElement invitation : visit.getAsJsonObject().getAsJsonArray("invitations")) {
                    JsonObject account = invitation.getAsJsonObject().getAsJsonObject("vidyoAccountInfo");
                    if (account != null && account.get("username").getAsString().equals(user)) {
                        invitation.getAsJsonObject().addProperty("inVideo", false);
                    }
                }
            }
        }
    }

    /** Entity ids and names of those in the visit's room: the member, the provider when there, the guests who joined it. */
    private String[][] participants(JsonObject visit) {
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        JsonObject member = backend.accountByKey(visit.get("accountKey").getAsString()).getAsJsonObject("member");
        ids.add(visit.getAsJsonObject("vidyoInfo").get("vidyoRoomId").getAsString());
        names.add(member.get("firstName").getAsString() + " " + member.get("lastName").getAsString());
        if (flag(visit, "providerInVideo")) {
            JsonObject provider = provider(visit.get("providerId").getAsString());
            ids.add("eid-" + provider.getAsJsonObject("id").get("persistentId").getAsString());
            names.add(provider.get("firstName").getAsString() + " " + provider.get("lastName").getAsString());
        }
        for (JsonElement element : visit.getAsJsonArray("invitations")) {
            if (flag(element.getAsJsonObject(), "inVideo")) {
                ids.add(element.getAsJsonObject().get("entityId").getAsString());
                names.add(element.getAsJsonObject().get("name").getAsString());
            }
        }
        return new String[][] {ids.toArray(new String[0]), names.toArray(new String[0])};
    }

    // ---- the wrap-up -----------------------------------------------------------------------------------------

    /** The WrapUp: the cost with an accepted extension, the pharmacy, what the provider wrote, the feedback question, guests and sharing. */
    private Reply wrapUp(JsonObject account, JsonObject visit) {
        if (!is(visit, "ENDED")) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        JsonObject wrapUp = new JsonObject();
        JsonObject extension = visit.getAsJsonObject("extension");
        double extensionCopay = extension != null && flag(extension, "accepted") ? extension.get("copay").getAsDouble() : 0.0;
        wrapUp.addProperty("cost", visit.get("cost").getAsDouble() + extensionCopay);
        wrapUp.addProperty("extensionCopay", extensionCopay);
        wrapUp.addProperty("couponUsed", visit.has("couponCode"));
        wrapUp.addProperty("providerWaived", false);
        wrapUp.addProperty("engType", "video");
        if (account.has("primaryPharmacy")) {
            for (JsonElement pharmacy : backend.data.getAsJsonArray("pharmacies")) {
                if (pharmacy.getAsJsonObject().get("pharmacyId").equals(account.get("primaryPharmacy"))) {
                    wrapUp.add("pharmacy", pharmacy);
                }
            }
        }
        JsonObject summary = visit.has("summary") ? visit.getAsJsonObject("summary") : new JsonObject();
        for (String field : new String[] {"providerNotes", "diagnoses", "prescriptions", "followUps"}) {
            if (summary.has(field)) {
                wrapUp.add(field, summary.get(field));
            }
        }
        if (summary.has("transferToProviderId")) {
            wrapUp.add("transferToProvider", provider(summary.get("transferToProviderId").getAsString()));
        }
        JsonObject room = room();
        wrapUp.add("sharingConvoTerms1", room.get("sharingConvoTerms1"));
        wrapUp.add("sharingConvoTerms2", room.get("sharingConvoTerms2"));
        JsonObject feedback = room.getAsJsonObject("feedback");
        wrapUp.addProperty("feedbackShown", !visit.has("feedback"));
        wrapUp.add("feedbackQuestion", feedback.get("question"));
        wrapUp.add("feedbackResponses", feedback.get("responses"));
        JsonArray guests = new JsonArray();
        if (visit.has("invitations")) {
            for (JsonElement invitation : visit.getAsJsonArray("invitations")) {
                guests.add(invitation.getAsJsonObject().get("email"));
            }
        }
        wrapUp.add("videoInviteEmails", guests);
        JsonObject social = room.getAsJsonObject("socialMedia");
        wrapUp.add("socialMediaEnabled", social.get("enabled"));
        wrapUp.add("socialMediaText", social.get("text"));
        wrapUp.add("socialMediaLink", social.get("link"));
        // The analytics data: how the visit ended and its seconds in the video room.
        long admitted = visit.has("admittedAt") ? visit.get("admittedAt").getAsLong() : visit.get("endedAt").getAsLong();
        wrapUp.add("analyticsData", VisitApi.analytics("Visit End", text(visit, "endReason"), (visit.get("endedAt").getAsLong() - admitted) / 1000).get("analyticsData"));
        return Reply.ok(wrapUp);
    }

    /** The member's answer to the feedback question, one of its answers. */
    private Reply feedback(Call call, JsonObject visit) {
        JsonObject question = room().getAsJsonObject("feedback");
        String answer = call.param("feedbackAnswer");
        if (!is(visit, "ENDED") || !question.get("question").getAsString().equals(call.param("feedbackQuestion"))
                || answer == null || !question.getAsJsonArray("responses").contains(new JsonPrimitive(answer))) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Not an answer to the feedback question");
        }
        JsonObject feedback = new JsonObject();
        feedback.addProperty("question", call.param("feedbackQuestion"));
        feedback.addProperty("answer", answer);
        visit.add("feedback", feedback);
        return Reply.empty(200);
    }

    /** The visit's report goes to these addresses. */
    private Reply emailReport(Call call, JsonObject visit) {
        if (!is(visit, "ENDED")) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        JsonArray emails = new JsonArray();
        for (String email : call.params("emails")) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Reply.error(400, "VALIDATION_EMAIL_INVALID", "Not an e-mail address: " + email);
            }
            emails.add(email);
        }
        if (emails.size() == 0) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "No e-mail address");
        }
        visit.add("reportEmails", emails);
        return Reply.empty(200);
    }

    /** The member's ratings of the provider and of the visit, 1 to 5 (the provider's 0 when not asked). */
    private Reply ratings(Call call, JsonObject visit) {
        int provider;
        int engagement;
        try {
            provider = Integer.parseInt(call.param("providerRating"));
            engagement = Integer.parseInt(call.param("engagementRating"));
        } catch (NumberFormatException e) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Ratings are numbers");
        }
        if (!is(visit, "ENDED") || provider < 0 || provider > 5 || engagement < 1 || engagement > 5) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Ratings are 1 to 5");
        }
        JsonObject ratings = new JsonObject();
        ratings.addProperty("provider", provider);
        ratings.addProperty("engagement", engagement);
        visit.add("ratings", ratings);
        return Reply.empty(200);
    }

    // ---- the phone visit ----------------------------------------------------------------------------------

    /** A phone visit with a provider who takes visits by phone. */
    private Reply createPhoneVisit(Call call, JsonObject account) {
        JsonObject provider = call.param("providerId") == null ? null : provider(call.param("providerId"));
        if (provider == null || !"PHONE_AVAILABLE".equals(text(provider, "mobileAvailability"))) {
            return Reply.error(400, "PROVIDER_NOT_FOUND", "No phone provider " + call.param("providerId"));
        }
        if (!online(provider)) {
            return Reply.error(400, "PROVIDER_OFFLINE", provider.get("fullName").getAsString() + " is offline");
        }
        String phone = call.param("phoneNumber");
        if (phone == null || !phone.matches("[0-9]{10}")) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "A phone number of 10 digits is required");
        }
        JsonObject visit = new JsonObject();
        visit.add("id", backend.newIdentity("eng"));
        visit.addProperty("kind", "phone");
        visit.add("accountKey", account.get("accountKey"));
        visit.add("providerId", provider.getAsJsonObject("id").get("persistentId"));
        visit.addProperty("status", "CREATED");
        visit.addProperty("callback", phone);
        visit.addProperty("shareHealthSummary", "true".equals(call.param("shareHealthSummary")));
        visit.addProperty("emailReport", "true".equals(call.param("emailReport")));
        JsonArray disclaimers = new JsonArray();
        for (String id : call.params("disclaimerIds")) {
            disclaimers.add(id);
        }
        visit.add("disclaimerIds", disclaimers);
        if (call.param("feedbackAnswer") != null) {
            JsonObject feedback = new JsonObject();
            feedback.addProperty("question", call.param("feedbackQuestion"));
            feedback.addProperty("answer", call.param("feedbackAnswer"));
            visit.add("feedback", feedback);
        }
        double cost = visitCost(provider);
        visit.addProperty("cost", cost);
        visit.addProperty("zeroCost", cost <= 0);
        engagements().add(visit);
        JsonObject info = new JsonObject();
        info.add("engagementId", visit.get("id"));
        info.addProperty("engagementCost", cost);
        info.addProperty("zeroCostEngagement", cost <= 0);
        return Reply.json(201, info);
    }

    /** The service calls the member's phone. */
    private Reply startPhoneVisit(Call call, JsonObject visit) {
        if (!"phone".equals(text(visit, "kind")) || !is(visit, "CREATED")) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The visit is " + text(visit, "status"));
        }
        visit.addProperty("status", "CALLING");
        visit.addProperty("callback", call.param("phoneNumber"));
        visit.addProperty("startedAt", now());
        return Reply.empty(204);
    }

    /** 200 while the call goes on; 410 once it ended because the member's PIN was not verified. */
    private Reply phoneVisitStatus(JsonObject visit) {
        if (!"phone".equals(text(visit, "kind")) || is(visit, "ENDED")) {
            return Reply.error(410, "ENG_INVALID_DISPOSITION", "The phone visit ended: " + text(visit, "endReason"));
        }
        JsonObject status = new JsonObject();
        status.add("status", visit.get("status"));
        return Reply.ok(status);
    }

    // ---- the provider's side ---------------------------------------------------------------------------------

    private JsonObject waiting(String visitId) {
        JsonObject visit = visit(visitId);
        if (visit == null || !is(visit, "STARTED")) {
            throw new IllegalStateException("visit " + visitId + " is not in the waiting room");
        }
        return visit;
    }

    private JsonObject admitted(String visitId) {
        JsonObject visit = visit(visitId);
        if (visit == null || !is(visit, "IN_PROGRESS")) {
            throw new IllegalStateException("visit " + visitId + " is not in progress");
        }
        return visit;
    }

    /** The assistant puts the member in the provider's waiting room. */
    public void addToWaitingRoom(String visitId) {
        waiting(visitId).addProperty("addedToWaiting", true);
    }

    /** The provider's assistant writes to the member in the waiting room (entering the chat the first time). */
    public void assistantSays(String visitId, String assistantName, String message) {
        JsonObject visit = waiting(visitId);
        if (!flag(visit, "assistantHasSpoken")) {
            addChat(visit, "assistant", assistantName, "AssistantEnter", "");
            visit.addProperty("assistantHasSpoken", true);
        }
        addChat(visit, "assistant", assistantName, "Message", message);
    }

    /** The provider suggests that another provider (persistentId) sees the member. */
    public void suggestTransfer(String visitId, String providerId, boolean quick) {
        JsonObject visit = waiting(visitId);
        visit.addProperty("transferSuggested", true);
        visit.addProperty("transferToProviderId", providerId);
        visit.addProperty("quickTransfer", quick);
    }

    /** The provider declines the visit, with a note for the member (or null). */
    public void decline(String visitId, String comments) {
        JsonObject visit = waiting(visitId);
        visit.addProperty("declinedComments", comments);
        finish(visit, "PROVIDER_DECLINE");
    }

    /** The provider declines the visit and sends the member to another provider (persistentId). */
    public void declineAndTransfer(String visitId, String providerId, boolean quick) {
        JsonObject visit = visit(visitId);
        visit.addProperty("transferToProviderId", providerId);
        visit.addProperty("quickTransfer", quick);
        finish(visit, "PROVIDER_DECLINE_AND_TRANSFER");
    }

    /**
     * The provider admits the member: the visit is in progress for the visit's length, the member gets a video
     * account on this portal and the guests given at the start are invited.
     */
    public void admit(String visitId) {
        JsonObject visit = waiting(visitId);
        JsonObject member = backend.accountByKey(visit.get("accountKey").getAsString()).getAsJsonObject("member");
        String memberId = member.getAsJsonObject("id").get("persistentId").getAsString();
        JsonObject info = new JsonObject();
        info.addProperty("vidyoHost", backend.baseUrl());
        info.addProperty("vidyoUsername", "video-" + memberId);
        info.addProperty("vidyoPassword", java.util.UUID.randomUUID().toString());
        info.addProperty("vidyoRoomId", "eid-" + memberId);
        visit.add("vidyoInfo", info);
        visit.addProperty("status", "IN_PROGRESS");
        visit.addProperty("admittedAt", now());
        visit.addProperty("endsAt", now() + room().get("visitMinutes").getAsLong() * 60000);
        visit.add("invitations", new JsonArray());
        if (visit.has("inviteEmails")) {
            for (JsonElement email : visit.getAsJsonArray("inviteEmails")) {
                invite(visit, email.getAsString());
            }
        }
    }

    /** The provider enters the video room: the member's client sees the participants change. */
    public void joinVideo(String visitId) {
        JsonObject visit = admitted(visitId);
        visit.addProperty("providerInVideo", true);
        String[][] participants = participants(visit);
        ShadowMyApplication.changeParticipants(participants[0], participants[1]);
    }

    /** The provider suggests ending the visit now (until the member declines it, see LegacyApi). */
    public void suggestEnd(String visitId) {
        admitted(visitId).addProperty("providerSuggestEnd", true);
    }

    /** The provider offers more time for a copay. */
    public void offerExtension(String visitId, double copay, int minutes) {
        JsonObject extension = new JsonObject();
        extension.addProperty("copay", copay);
        extension.addProperty("minutes", minutes);
        extension.addProperty("offeredAt", now());
        admitted(visitId).add("extension", extension);
    }

    /** The provider writes the visit's summary (notes, diagnoses, prescriptions, follow-ups, a provider to see next). */
    public void writeSummary(String visitId, JsonObject summary) {
        visit(visitId).add("summary", summary);
    }

    /** The provider ends the visit and leaves the video room. */
    public void end(String visitId) {
        JsonObject visit = admitted(visitId);
        finish(visit, "PROVIDER_END");
        visit.addProperty("providerInVideo", false);
        if (ShadowMyApplication.isConferenceActive()) {
            String[][] participants = participants(visit);
            ShadowMyApplication.changeParticipants(participants[0], participants[1]);
        }
    }

    /** On the phone visit's call the member's PIN could not be verified: the call ends. */
    public void phonePinNotVerified(String visitId) {
        JsonObject visit = visit(visitId);
        if (!"phone".equals(text(visit, "kind")) || !is(visit, "CALLING")) {
            throw new IllegalStateException("visit " + visitId + " is not a phone visit being called");
        }
        finish(visit, "MEMBER_IVR_AUTH_FAILED");
    }
}
