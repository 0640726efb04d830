/*
 * Part of the backend stand-in: secure messages (/restws/mem/entities/secureMessages, secureMessage, attachment,
 * contacts) and the photos uploaded as health-summary documents. Each account keeps its "inbox" and "sent" lists
 * of SecureMessage records; a message goes to a provider of "messageContacts", and each provider who has an
 * "answer" answers each message at once: the answer lands unread in the sender's inbox. Attachment and document
 * bytes are kept base64 in a "content" field, left out of the answers. Reads and deletions stamp "changedAt"
 * (deletions leave a record in "deletedMessages") so a mailbox refresh can report what changed since a time.
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class MessagesApi {

    private static final String MESSAGE = "/restws/mem/entities/secureMessage/";

    private final Backend backend;
    private final MemberApi member;

    MessagesApi(Backend backend) {
        this.backend = backend;
        this.member = new MemberApi(backend);
    }

    void register() {
        backend.route("GET", "/restws/mem/entities/secureMessages/batchMessages/", call -> member.withAccount(call, a -> page(call, a)));
        backend.route("GET", "/restws/mem/entities/secureMessages/mailBoxChanges/", call -> member.withAccount(call, a -> changes(call, a)));
        backend.route("GET", MESSAGE + "([^/]+)", call -> member.withAccount(call, a -> detail(call, a)));
        backend.route("PUT", MESSAGE + "([^/]+)", call -> member.withAccount(call, a -> markRead(call, a)));
        backend.route("DELETE", MESSAGE + "([^/]+)", call -> member.withAccount(call, a -> delete(call, a)));
        backend.route("POST", MESSAGE, call -> member.withAccount(call, a -> send(call, a)));
        backend.route("GET", "/restws/mem/entities/attachment/([^/]+)", call -> member.withAccount(call, a -> attachment(call, a)));
        backend.route("GET", "/restws/mem/entities/contacts/", call -> member.withAccount(call, a -> {
            JsonObject contacts = new JsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement contact : backend.data.getAsJsonArray("messageContacts")) {
                JsonObject copy = contact.getAsJsonObject().deepCopy();
                copy.remove("answer");
                list.add(copy);
            }
            contacts.add("contacts", list);
            return Reply.ok(contacts);
        }));
        backend.route("POST", "/restws/mem/entities/healthSummary/documentRecord", call -> member.withAccount(call, a -> upload(call, a)));
        backend.route("DELETE", "/restws/mem/entities/healthSummary/documentRecord/([^/]+)", call -> member.withAccount(call, a -> {
            JsonObject document = remove(list(a, "documents"), "documentId", call.group(1));
            return document == null ? Reply.error(404, null, "No document " + call.group(1)) : Reply.empty(200);
        }));
    }

    /** The account's "inbox" or "sent" list for a messageType, or null for another type. */
    private static JsonArray box(JsonObject account, String messageType) {
        if ("INBOX".equals(messageType) || "SENT".equals(messageType)) {
            return list(account, messageType.equals("INBOX") ? "inbox" : "sent");
        }
        return null;
    }

    static JsonArray list(JsonObject account, String name) {
        if (!account.has(name)) {
            account.add(name, new JsonArray());
        }
        return account.getAsJsonArray(name);
    }

    /** SecureMessages: one page of a mailbox, newest first, with the total and the inbox's unread count. */
    private Reply page(Call call, JsonObject account) {
        JsonArray box = box(account, call.param("messageType"));
        if (box == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "messageType must be INBOX or SENT");
        }
        List<JsonObject> sorted = sorted(box);
        int start = Math.min(Integer.parseInt(call.param("startIndex")), sorted.size());
        int end = Math.min(start + Integer.parseInt(call.param("maxResults")), sorted.size());
        return Reply.ok(messages(account, box, sorted.subList(start, end)));
    }

    /** SecureMessages: the messages of a mailbox changed since a time (epoch ms), deleted ones marked deleted. */
    private Reply changes(Call call, JsonObject account) {
        JsonArray box = box(account, call.param("messageType"));
        if (box == null || call.param("since") == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "messageType and since are required");
        }
        long since = Long.parseLong(call.param("since"));
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject message : sorted(box)) {
            if (changedAt(message) >= since) {
                changed.add(message);
            }
        }
        for (JsonElement gone : list(account, "deletedMessages")) {
            if (changedAt(gone.getAsJsonObject()) >= since && call.param("messageType").equals(gone.getAsJsonObject().get("messageType").getAsString())) {
                changed.add(gone.getAsJsonObject());
            }
        }
        return Reply.ok(messages(account, box, changed));
    }

    private static long changedAt(JsonObject message) {
        return message.has("changedAt") ? message.get("changedAt").getAsLong() : 0;
    }

    private static List<JsonObject> sorted(JsonArray box) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement message : box) {
            sorted.add(message.getAsJsonObject());
        }
        sorted.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
        return sorted;
    }

    private static JsonObject messages(JsonObject account, JsonArray box, List<JsonObject> messages) {
        JsonObject page = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject message : messages) {
            list.add(shown(message));
        }
        page.add("messages", list);
        page.addProperty("totalCount", box.size());
        if (box == account.get("inbox")) {
            page.addProperty("unreadCount", MemberApi.unreadCount(account));
        }
        return page;
    }

    /** A message as the app gets it: without the stand-in's own fields and the attachments' bytes. */
    private static JsonObject shown(JsonObject message) {
        JsonObject copy = message.deepCopy();
        copy.remove("changedAt");
        copy.remove("messageType");
        if (copy.has("attachments")) {
            for (JsonElement attachment : copy.getAsJsonArray("attachments")) {
                attachment.getAsJsonObject().remove("content");
            }
        }
        return copy;
    }

    /** Removes and returns the item whose field holds this value, or null. */
    private static JsonObject remove(JsonArray items, String field, String value) {
        for (int i = 0; i < items.size(); i++) {
            if (value.equals(items.get(i).getAsJsonObject().get(field).getAsString())) {
                return items.remove(i).getAsJsonObject();
            }
        }
        return null;
    }

    private Reply detail(Call call, JsonObject account) {
        JsonObject message = ProvidersApi.byEncryptedId(box(account, call.param("messageType")), call.group(1));
        return message == null ? Reply.error(404, null, "No message " + call.group(1)) : Reply.ok(shown(message));
    }

    private Reply markRead(Call call, JsonObject account) {
        JsonObject message = ProvidersApi.byEncryptedId(list(account, "inbox"), call.group(1));
        if (message == null) {
            return Reply.error(404, null, "No inbox message " + call.group(1));
        }
        message.addProperty("unread", false);
        message.addProperty("changedAt", System.currentTimeMillis());
        return Reply.empty(200);
    }

    private Reply delete(Call call, JsonObject account) {
        JsonArray box = box(account, call.param("messageType"));
        JsonObject message = ProvidersApi.byEncryptedId(box, call.group(1));
        if (message == null) {
            return Reply.error(404, null, "No message " + call.group(1));
        }
        box.remove(message);
        JsonObject gone = new JsonObject();
        gone.add("id", message.get("id"));
        gone.addProperty("timestamp", message.get("timestamp").getAsLong());
        gone.addProperty("deleted", true);
        gone.addProperty("messageType", call.param("messageType"));
        gone.addProperty("changedAt", System.currentTimeMillis());
        list(account, "deletedMessages").add(gone);
        return Reply.empty(200);
    }

    /** A contact as a message names it: the contact without its topics and answer. */
    private static JsonObject person(JsonObject contact) {
        JsonObject person = new JsonObject();
        for (String field : new String[] {"id", "firstName", "lastName", "displayName", "userType", "acceptsSecureMessages"}) {
            if (contact.has(field)) {
                person.add(field, contact.get(field));
            }
        }
        return person;
    }

    private static JsonObject memberPerson(JsonObject account) {
        JsonObject member = account.getAsJsonObject("member");
        JsonObject person = new JsonObject();
        person.add("id", member.get("id"));
        person.add("firstName", member.get("firstName"));
        person.add("lastName", member.get("lastName"));
        person.addProperty("displayName", member.get("firstName").getAsString() + " " + member.get("lastName").getAsString());
        person.addProperty("userType", "MEMBER");
        return person;
    }

    /**
     * Sends a message (multipart): to one provider of the contacts who accepts secure messages, on one of their
     * topics; a reply marks its source replied, a forward carries its source's attachments. The message goes into
     * Sent, and the provider's answer into the inbox.
     */
    private Reply send(Call call, JsonObject account) {
        String to = call.param("toList");
        if (to == null || to.isEmpty()) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "toList is required");
        }
        JsonObject contact = ProvidersApi.byEncryptedId(backend.data.getAsJsonArray("messageContacts"), to);
        if (contact == null || !"PROVIDER".equals(contact.get("userType").getAsString()) || !contact.get("acceptsSecureMessages").getAsBoolean()) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "No provider " + to + " who accepts secure messages");
        }
        String actionType = call.param("actionType");
        JsonObject source = null;
        if (!"New".equals(actionType)) {
            source = ProvidersApi.byEncryptedId(box(account, call.param("sourceMessageType")), String.valueOf(call.param("sourceMessageId")));
            if (source == null) {
                return Reply.error(404, null, "No source message " + call.param("sourceMessageId"));
            }
        }
        // A reply or forward keeps its source's topic; a new message takes one of the provider's.
        JsonObject topic = null;
        String sourceTopic = source != null && source.has("topicTypeKey") ? source.get("topicTypeKey").getAsString() : null;
        if (source != null && java.util.Objects.equals(sourceTopic, call.param("topicType"))) {
            topic = new JsonObject();
            topic.add("key", source.get("topicTypeKey"));
            topic.add("title", source.get("topicType"));
        }
        for (JsonElement type : contact.getAsJsonArray("topicTypes")) {
            if (type.getAsJsonObject().get("key").getAsString().equals(call.param("topicType"))) {
                topic = type.getAsJsonObject();
            }
        }
        if (topic == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "topicType is not a topic of " + to);
        }
        long now = System.currentTimeMillis();
        JsonObject sent = new JsonObject();
        sent.add("id", backend.newIdentity("msg"));
        sent.add("sender", memberPerson(account));
        JsonArray recipients = new JsonArray();
        recipients.add(person(contact));
        sent.add("recipients", recipients);
        sent.addProperty("subject", call.param("subject"));
        sent.add("topicType", topic.get("title"));
        sent.add("topicTypeKey", topic.get("key"));
        sent.addProperty("body", call.param("body"));
        sent.addProperty("timestamp", now);
        sent.addProperty("unread", false);
        sent.addProperty("changedAt", now);
        JsonArray attachments = new JsonArray();
        if ("Forward".equals(actionType) && source.has("attachments")) {
            for (JsonElement attachment : source.getAsJsonArray("attachments")) {
                JsonObject copy = attachment.getAsJsonObject().deepCopy();
                copy.add("id", backend.newIdentity("att"));
                attachments.add(copy);
            }
        }
        byte[] image = call.files.get("attachedImage");
        if (image != null) {
            String name = call.param("attachedImage");
            JsonObject attachment = new JsonObject();
            attachment.add("id", backend.newIdentity("att"));
            attachment.addProperty("name", name);
            attachment.addProperty("type", name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
            attachment.addProperty("size", image.length);
            attachment.addProperty("content", Base64.getEncoder().encodeToString(image));
            attachments.add(attachment);
        }
        if (attachments.size() > 0) {
            sent.add("attachments", attachments);
        }
        if ("Reply".equals(actionType)) {
            source.addProperty("replied", true);
            source.addProperty("changedAt", now);
        }
        list(account, "sent").add(sent);
        if (contact.has("answer")) {
            JsonObject answer = new JsonObject();
            answer.add("id", backend.newIdentity("msg"));
            answer.add("sender", person(contact));
            JsonArray member = new JsonArray();
            member.add(memberPerson(account));
            answer.add("recipients", member);
            answer.addProperty("subject", "RE: " + call.param("subject"));
            answer.add("topicType", topic.get("title"));
            answer.add("topicTypeKey", topic.get("key"));
            answer.addProperty("body", "<p>" + contact.get("answer").getAsString() + "</p>#msgHorizontalDivider" + call.param("body"));
            answer.addProperty("timestamp", now + 1);
            answer.addProperty("unread", true);
            answer.addProperty("changedAt", now + 1);
            list(account, "inbox").add(answer);
        }
        return Reply.ok(shown(sent));
    }

    /** The bytes of an attachment of one of the account's messages, as they were sent. */
    private Reply attachment(Call call, JsonObject account) {
        for (String name : new String[] {"inbox", "sent"}) {
            for (JsonElement message : list(account, name)) {
                JsonArray attachments = message.getAsJsonObject().getAsJsonArray("attachments");
                JsonObject attachment = ProvidersApi.byEncryptedId(attachments, call.group(1));
                if (attachment != null) {
                    return Reply.bytes(Base64.getDecoder().decode(attachment.get("content").getAsString()), attachment.get("type").getAsString());
                }
            }
        }
        return Reply.error(404, null, "No attachment " + call.group(1));
    }

    /** DocumentRecord: a photo (image/*) for the member or one of their dependents, kept in the account's "documents". */
    private Reply upload(Call call, JsonObject account) {
        byte[] media = call.files.get("media");
        String mimeType = call.param("mimeType");
        if (media == null) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "media is required");
        }
        if (mimeType == null || !mimeType.startsWith("image/")) {
            return Reply.error(400, "FILE_TYPE_INVALID", "Only images can be attached");
        }
        String dependentId = call.param("dependentId");
        if (dependentId != null && ProvidersApi.byEncryptedId(list(account, "dependents"), dependentId) == null) {
            return Reply.error(404, "DEPENDENT_NOT_FOUND", "No dependent " + dependentId);
        }
        JsonObject document = new JsonObject();
        document.addProperty("documentId", backend.newIdentity("doc").get("persistentId").getAsString());
        document.addProperty("filename", call.param("filename"));
        document.addProperty("mimeType", mimeType);
        document.addProperty("dependentId", dependentId);
        document.addProperty("content", Base64.getEncoder().encodeToString(media));
        list(account, "documents").add(document);
        JsonObject record = new JsonObject();
        record.add("documentId", document.get("documentId"));
        return Reply.json(201, record);
    }
}
