/*
 * Part of the backend stand-in: the umbrella service's devices (/umbrella/restws/entities/device/{deviceId}),
 * each signing its requests with its own device id and an empty password.
 */
package com.taldavo.android.member.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.backend.Backend.Call;
import com.taldavo.android.member.backend.Backend.Reply;

class UmbrellaApi {

    private final Backend backend;

    UmbrellaApi(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("PUT", "/umbrella/restws/entities/device/([^/]*)", this::updateDevice);
    }

    /** Keeps the push token the device sends (the legacy C2DM registration) and answers the device. */
    private Reply updateDevice(Call call) {
        String deviceId = call.group(1);
        if (!deviceId.equals(call.user)) {
            return Reply.error(401, null, "Bad credentials");
        }
        JsonObject device = device(deviceId);
        if (device == null) {
            return Reply.error(404, null, "No device " + deviceId);
        }
        if (call.param("pushToken") == null) {
            return Reply.error(400, null, "pushToken is required");
        }
        device.addProperty("pushToken", call.param("pushToken"));
        return Reply.ok(device);
    }

    /** The device record with this id, or null. */
    JsonObject device(String deviceId) {
        for (JsonElement device : backend.data.getAsJsonArray("devices")) {
            if (deviceId.equals(device.getAsJsonObject().get("deviceId").getAsString())) {
                return device.getAsJsonObject();
            }
        }
        return null;
    }
}
