/*
 * Part of the backend stand-in: the health summary of the member and of each dependent (conditions,
 * allergies, medications, vitals, immunizations, procedures), its updates from the visit intake, and the
 * medication search.
 *
 * Each account keeps "health": {patient persistentId: record}, the patient being the member or one of
 * the dependents. A record holds "conditions" and "allergies" (termIds of the top-level "conditions" and
 * "allergies" lists), "medications" (persistentIds of the top-level "medications" list), "vitals"
 * {systolic, diastolic, temperature, weight}, "immunizations" and "procedures" (names).
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

import java.util.ArrayList;
import java.util.List;

class HealthSummaryApi {

    private final Backend backend;
    private final MemberApi members;

    HealthSummaryApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        backend.route("GET", "/restws/mem/entities/healthSummary", call -> members.withAccount(call, a -> summary(a, null)));
        backend.route("GET", "/restws/mem/entities/dependent/([^/]+)/healthSummary", call -> withPatient(call, call.group(1), this::summary));
        backend.route("PUT", "/restws/mem/entities/healthSummary/updateHealthHistory",
                call -> withPatient(call, call.param("dependentId"), (a, d) -> updateHistory(call, a, d)));
        backend.route("PUT", "/restws/mem/entities/healthSummary/updateMedications",
                call -> withPatient(call, call.param("dependentId"), (a, d) -> updateMedications(call, a, d)));
        backend.route("PUT", "/restws/mem/entities/healthSummary/updateVitals",
                call -> withPatient(call, call.param("dependentId"), (a, d) -> updateVitals(call, a, d)));
        backend.route("GET", "/restws/mem/entities/medications/", call -> members.withAccount(call, a -> search(call)));
    }

    interface PatientHandler {
        Reply handle(JsonObject account, JsonObject dependent) throws Exception;
    }

    /** Runs the handler for the member (no dependent id) or the member's dependent with this encrypted id. */
    private Reply withPatient(Call call, String dependentId, PatientHandler handler) throws Exception {
        return members.withAccount(call, account -> {
            JsonObject dependent = VisitApi.dependent(account, dependentId);
            if (dependentId != null && dependent == null) {
                return Reply.error(404, "VALIDATION_REQ_PARAM_INVALID", "No dependent " + dependentId);
            }
            return handler.handle(account, dependent);
        });
    }

    /** The patient's health record, made empty the first time. */
    static JsonObject health(JsonObject account, JsonObject dependent) {
        if (!account.has("health")) {
            account.add("health", new JsonObject());
        }
        JsonObject patient = dependent != null ? dependent : account.getAsJsonObject("member");
        String key = patient.getAsJsonObject("id").get("persistentId").getAsString();
        JsonObject records = account.getAsJsonObject("health");
        if (!records.has(key)) {
            records.add(key, new JsonObject());
        }
        return records.getAsJsonObject(key);
    }

    /** The medications of the record, from the medication list. */
    static List<JsonObject> medications(Backend backend, JsonObject health) {
        List<JsonObject> medications = new ArrayList<>();
        if (health.has("medications")) {
            for (JsonElement id : health.getAsJsonArray("medications")) {
                for (JsonElement medication : backend.data.getAsJsonArray("medications")) {
                    if (medication.getAsJsonObject().getAsJsonObject("id").get("persistentId").equals(id)) {
                        medications.add(medication.getAsJsonObject());
                    }
                }
            }
        }
        return medications;
    }

    private Reply summary(JsonObject account, JsonObject dependent) {
        JsonObject health = health(account, dependent);
        JsonObject summary = new JsonObject();
        summary.add("conditions", named(terms("conditions", health), "name"));
        summary.add("allergies", named(terms("allergies", health), "name"));
        JsonArray medications = new JsonArray();
        for (JsonObject medication : medications(backend, health)) {
            JsonObject item = new JsonObject();
            item.add("name", medication.get("name"));
            item.add("detail", medication.get("detail"));
            medications.add(item);
        }
        summary.add("medications", medications);
        summary.add("immunizations", named(names(health, "immunizations"), null));
        summary.add("procedures", named(names(health, "procedures"), null));
        JsonObject response = new JsonObject();
        response.add("healthSummary", summary);
        return Reply.ok(response);
    }

    private List<JsonElement> terms(String list, JsonObject health) {
        List<JsonElement> terms = new ArrayList<>();
        for (JsonElement term : backend.data.getAsJsonArray(list)) {
            if (health.has(list) && health.getAsJsonArray(list).contains(term.getAsJsonObject().get("termId"))) {
                terms.add(term);
            }
        }
        return terms;
    }

    private static List<JsonElement> names(JsonObject health, String field) {
        List<JsonElement> names = new ArrayList<>();
        if (health.has(field)) {
            health.getAsJsonArray(field).forEach(names::add);
        }
        return names;
    }

    /** Items {name} from terms (their field) or from plain names (field null). */
    private static JsonArray named(List<JsonElement> items, String field) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) {
            JsonObject named = new JsonObject();
            named.add("name", field == null ? item : item.getAsJsonObject().get(field));
            array.add(named);
        }
        return array;
    }

    /** The conditions and allergies the patient has now: exactly the terms sent (an unknown one is refused). */
    private Reply updateHistory(Call call, JsonObject account, JsonObject dependent) {
        JsonObject health = health(account, dependent);
        for (String list : new String[] {"conditions", "allergies"}) {
            JsonArray chosen = new JsonArray();
            for (String termId : call.params(list)) {
                boolean known = false;
                for (JsonElement term : backend.data.getAsJsonArray(list)) {
                    known |= term.getAsJsonObject().get("termId").getAsString().equals(termId);
                }
                if (!known) {
                    return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Unknown term " + termId);
                }
                chosen.add(termId);
            }
            health.add(list, chosen);
        }
        return Reply.empty(200);
    }

    /** The medications the patient takes now: exactly those sent, by their encrypted ids. */
    private Reply updateMedications(Call call, JsonObject account, JsonObject dependent) {
        JsonArray chosen = new JsonArray();
        for (String id : call.params("medications")) {
            JsonObject medication = ProvidersApi.byEncryptedId(backend.data.getAsJsonArray("medications"), id);
            if (medication == null) {
                return Reply.error(400, "VALIDATION_REQ_PARAM_INVALID", "Unknown medication " + id);
            }
            chosen.add(medication.getAsJsonObject("id").get("persistentId"));
        }
        health(account, dependent).add("medications", chosen);
        return Reply.empty(200);
    }

    /** The vitals taken for this visit replace the earlier ones; blood pressure comes as a pair. */
    private Reply updateVitals(Call call, JsonObject account, JsonObject dependent) {
        JsonObject vitals = new JsonObject();
        try {
            if (call.param("systolic") != null && call.param("diastolic") != null) {
                vitals.addProperty("systolic", Integer.parseInt(call.param("systolic")));
                vitals.addProperty("diastolic", Integer.parseInt(call.param("diastolic")));
            }
            for (String field : new String[] {"temperature", "weight"}) {
                if (call.param(field) != null) {
                    vitals.addProperty(field, Double.parseDouble(call.param(field)));
                }
            }
        } catch (NumberFormatException e) {
            return Reply.error(400, "VALIDATION_BAD_INTEGER_FORMAT", e.getMessage());
        }
        health(account, dependent).add("vitals", vitals);
        return Reply.empty(200);
    }

    /** Medications whose name holds the text (without case); no match gives no items. */
    private Reply search(Call call) {
        String text = call.param("medication") == null ? "" : call.param("medication").trim().toLowerCase();
        JsonArray items = new JsonArray();
        for (JsonElement medication : backend.data.getAsJsonArray("medications")) {
            if (!text.isEmpty() && medication.getAsJsonObject().get("name").getAsString().toLowerCase().contains(text)) {
                JsonObject item = new JsonObject();
                item.add("id", medication.getAsJsonObject().get("id"));
                item.add("name", medication.getAsJsonObject().get("name"));
                items.add(item);
            }
        }
        JsonObject medications = new JsonObject();
        if (items.size() > 0) {
            medications.add("items", items);
        }
        return Reply.ok(medications);
    }
}
