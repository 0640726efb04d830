/*
 * Part of the backend stand-in: a guest's side of a video visit (/restws/api/videoParticipant, the anonymous
 * credentials). The guest opens an invitation a member's visit made (VisitRoomApi's "invitations": the link names
 * the invitation's encryptedId), joins with a name and the e-mail address the invitation was sent to, and gets a
 * video account on this stand-in's video portal (VisitRoomApi serves the portal) to join the member's room.
 * The invitation record gains:
 *   name, joinedAt     who joined, and when.
 *   vidyoAccountInfo   {username, password, pak}: the guest's video account; entityId: the guest in the conference.
 *   inVideo            the portal put the guest in the member's room (VisitRoomApi); false once the guest's video
 *                      client left it.
 *   connectedAt        the guest's app reported being in the conference.
 * The conference, as the guest sees it: Waiting while the visit is in progress and the member is not yet in the
 * video (the member's app reports it: memberConnectedAt), Started once the member is, Ended once the visit ended.
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

class ParticipantApi {

    private static final String PARTICIPANT = "/restws/api/videoParticipant/";

    private final Backend backend;
    private final VisitRoomApi room;

    ParticipantApi(Backend backend) {
        this.backend = backend;
        this.room = new VisitRoomApi(backend);
    }

    void register() {
        backend.route("GET", PARTICIPANT + "([^/]+)", call -> withInvitation(call, call.group(1), (visit, guest) -> Reply.ok(wrapped(visit, guest))));
        backend.route("POST", PARTICIPANT, call -> withInvitation(call, call.param("id"), (visit, guest) -> join(call, visit, guest)));
        backend.route("PUT", PARTICIPANT + "([^/]+)", call -> withInvitation(call, call.group(1), this::connected));
    }

    interface InvitationHandler {
        Reply handle(JsonObject visit, JsonObject invitation);
    }

    /** Runs the handler for the invitation with this encryptedId (and its visit); 404 when no visit made it. */
    private Reply withInvitation(Call call, String id, InvitationHandler handler) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        if (backend.data.has("engagements") && id != null) {
            for (JsonElement element : backend.data.getAsJsonArray("engagements")) {
                JsonObject visit = element.getAsJsonObject();
                JsonObject invitation = visit.has("invitations") ? ProvidersApi.byEncryptedId(visit.getAsJsonArray("invitations"), id) : null;
                if (invitation != null) {
                    room.checkTime(visit);
                    return handler.handle(visit, invitation);
                }
            }
        }
        return Reply.error(404, "VIDEO_INVITE_NOT_FOUND", "No invitation " + id);
    }

    private static String status(JsonObject visit) {
        if ("ENDED".equals(visit.get("status").getAsString())) {
            return "Ended";
        }
        return visit.has("memberConnectedAt") ? "Started" : "Waiting";
    }

    /** The VideoParticipantWrapper: the conference as it stands, the guest's video account once the guest joined. */
    private JsonObject wrapped(JsonObject visit, JsonObject guest) {
        JsonObject participant = new JsonObject();
        participant.add("id", guest.get("id"));
        String status = status(visit);
        participant.addProperty("conferenceStatus", status);
        if (guest.has("vidyoAccountInfo") && !"Ended".equals(status)) {
            participant.add("vidyoAccountInfo", guest.get("vidyoAccountInfo"));
            participant.addProperty("vidyoPortal", backend.baseUrl());
            participant.add("conferenceId", visit.getAsJsonObject("vidyoInfo").get("vidyoRoomId"));
        }
        participant.addProperty("hidePatientTimer", false);
        if ("Started".equals(status)) {
            long left = visit.get("endsAt").getAsLong() - backend.clock.getAsLong();
            participant.addProperty("remainingMins", (left + 59999) / 60000);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add("videoParticipant", participant);
        return wrapper;
    }

    /** The guest gives a name and the address the invitation went to, and gets a video account (once). */
    private Reply join(Call call, JsonObject visit, JsonObject guest) {
        String name = call.param("name") == null ? "" : call.param("name").trim();
        String email = call.param("email") == null ? "" : call.param("email").trim();
        if (name.isEmpty() || email.isEmpty()) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "A name and an e-mail address are required");
        }
        if (!email.equalsIgnoreCase(guest.get("email").getAsString())) {
            return Reply.error(403, "VALIDATION_EMAIL_INVALID", "The invitation was sent to another address");
        }
        if (!"Ended".equals(status(visit))) {
            guest.addProperty("name", name);
            guest.addProperty("joinedAt", backend.clock.getAsLong());
            if (!guest.has("vidyoAccountInfo")) {
                String guestId = guest.getAsJsonObject("id").get("persistentId").getAsString();
                JsonObject account = new JsonObject();
                account.addProperty("username", "video-" + guestId);
                account.addProperty("password", java.util.UUID.randomUUID().toString());
                account.addProperty("pak", "pak-" + guestId);
                guest.add("vidyoAccountInfo", account);
                guest.addProperty("entityId", "eid-" + guestId);
            }
        }
        return Reply.json(201, wrapped(visit, guest));
    }

    /** The guest's app is in the conference. */
    private Reply connected(JsonObject visit, JsonObject guest) {
        if (!guest.has("vidyoAccountInfo") || !"Started".equals(status(visit))) {
            return Reply.error(403, "VIDEO_CONFERENCE_NOT_STARTED", "The guest is not in a video visit going on");
        }
        if (!guest.has("connectedAt")) {
            guest.addProperty("connectedAt", backend.clock.getAsLong());
        }
        return Reply.ok(wrapped(visit, guest));
    }
}
