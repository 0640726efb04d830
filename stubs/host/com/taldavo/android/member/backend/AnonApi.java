/*
 * Part of the backend stand-in: the anonymous requests under /restws/anon/ (installation configuration, ...),
 * each checked against the installation's anonymous credentials.
 */
package com.taldavo.android.member.backend;

import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

class AnonApi {

    private final Backend backend;

    AnonApi(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/restws/anon/entities/installationConfig", this::installationConfig);
    }

    private Reply installationConfig(Call call) {
        if (!backend.isAnonymous(call)) {
            return Reply.error(401, null, "Bad credentials");
        }
        return Reply.ok(backend.data.get("installationConfig"));
    }
}
