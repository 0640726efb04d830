/*
 * Part of the backend stand-in: the settings requests of the member's account (the group key, which the
 * installation knows by its seeded "groupKeys" and keeps on the member).
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

class SettingsApi {

    private final Backend backend;
    private final MemberApi members;

    SettingsApi(Backend backend) {
        this.backend = backend;
        this.members = new MemberApi(backend);
    }

    void register() {
        backend.route("PUT", "/restws/mem/entities/member/updateGroupKey", call -> members.withAccount(call, a -> updateGroupKey(call, a)));
    }

    /** Keeps a known group key (matched without case) on the member; an unknown one is refused. */
    private Reply updateGroupKey(Call call, JsonObject account) {
        String groupKey = call.param("groupKey");
        if (groupKey == null || groupKey.trim().isEmpty()) {
            return Reply.error(400, "VALIDATION_REQ_PARAM_MISSING", "groupKey is required");
        }
        for (JsonElement known : backend.data.getAsJsonArray("groupKeys")) {
            String key = known.getAsJsonObject().get("key").getAsString();
            if (key.equalsIgnoreCase(groupKey.trim())) {
                account.getAsJsonObject("member").addProperty("groupKey", key);
                return Reply.empty(200);
            }
        }
        return Reply.error(400, "VALIDATION_BAD_GROUP_KEY", "Unknown group key " + groupKey);
    }
}
