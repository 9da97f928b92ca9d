/*
 * Stand-in for the payment service of the card reader SDK (its REST API, the terminal management
 * service and its firmware-update WebSocket), a sign-in/billing service not to be had here. A small
 * loopback server (okhttp's MockWebServer) that computes every answer from the request and what it
 * keeps: users and their limits, payments (approved unless the card number ends in 0002, or over the
 * limit), signatures, reversals, slips, gift card decoding, and per reader serial the firmware
 * installed against the package it holds; the WebSocket sends that package to the reader as APDUs,
 * one frame at a time, and closes with success or with the reader's status word.
 */
package hosts;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class PaymentApi extends Dispatcher {
    public static final String LOGIN = "courier";
    public static final String PASSWORD = "secret";
    public static final double MAX_TRANSACTION = 50000;
    static final Pattern DEVICE_INFO = Pattern.compile("/v1/devices/([0-9a-fA-F]+)/info");

    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private final Map<String, String> installed = new HashMap<>();
    private final List<String> signatures = new ArrayList<>();
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final String firmwareVersion;
    private final List<String> firmware;
    private volatile String updatingSerial;
    /** While set, the slip service is out of order and every slip request fails. */
    public volatile boolean slipsDown;

    /** The firmware package it holds: its version and the APDUs (hex) that write it. */
    public PaymentApi(String firmwareVersion, List<String> firmware) throws IOException {
        this.firmwareVersion = firmwareVersion;
        this.firmware = firmware;
        server.setDispatcher(this);
        server.start();
    }

    /** The address the SDK's override is set to. */
    public String url() {
        return server.url("/").toString();
    }

    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        Object res = route(request);
        return res instanceof Reply ? ((Reply) res).response() : (MockResponse) res;
    }

    private Object route(RecordedRequest request) {
        String path = request.getPath().substring(1);
        Matcher info = DEVICE_INFO.matcher(request.getPath());
        if (info.matches())
            return deviceInfo(info.group(1));
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
            return new MockResponse().withWebSocketUpgrade(new FirmwareSender(updatingSerial));
        String body = request.getBody().readUtf8();
        if (path.equals("sign")) {
            signatures.add(body);
            return ok().add("id", "sig-" + signatures.size());
        }
        JsonObject in = gson.fromJson(body, JsonObject.class);
        String token = request.getHeader("Authorization");
        switch (path) {
            case "login":
                if (!LOGIN.equals(str(in, "login")) || !PASSWORD.equals(str(in, "password")))
                    return new Reply(401).add("code", 401).add("message", "Неверный логин или пароль");
                return user("tok-" + Integer.toHexString((LOGIN + PASSWORD + str(in, "phoneId")).hashCode()));
            case "get_user":
                return token != null && token.startsWith("Bearer tok-") ? user(token.substring(7)) : new Reply(401).add("code", 401).add("message", "Нет доступа");
            case "checkcvm":
                // a signature is asked for when the card's CVM result (tag 9F34) is "signature" (1E)
                return ok().add("sign_required", str(in, "device_ice_data1").toUpperCase(Locale.US).contains("9F34031E"));
            case "purchase":
                return purchase(in);
            case "getslipcheque": {
                if (slipsDown)
                    return new Reply(200).add("code", 503).add("message", "Сервис чеков недоступен");
                JsonObject p = payments.get(str(in, "trans_id"));
                if (p == null)
                    return new Reply(200).add("code", 404).add("message", "Платеж не найден");
                JsonObject cheque = new JsonObject();
                for (String f : new String[]{"trans_id", "amount", "auth_code", "card"})
                    cheque.add(f, p.get(f));
                return ok().add("cheque", cheque);
            }
            case "payments": {
                return ok().add("payments", gson.toJsonTree(new ArrayList<>(payments.values())));
            }
            case "reversal": {
                JsonObject p = payments.get(str(in, "trans_id"));
                if (p == null || p.has("reversed") || p.get("response_code").getAsInt() != 0)
                    return new Reply(200).add("code", 404).add("message", "Платеж не найден");
                p.addProperty("reversed", true);
                return ok().add("trans_id", str(in, "trans_id")).add("response_code", 0);
            }
            case "gift_decode": {
                // the card's track 2: its number, "=" and the expiry
                Matcher track2 = Pattern.compile("[0-9]{12,19}=[0-9]{4}").matcher(new String(WelberaReaderDevice.unhex(str(in, "ice_data1"))));
                return track2.find() ? ok().add("decrypted_data", track2.group()) : new Reply(200).add("code", 422).add("message", "Нет дорожки 2");
            }
            case "ic_cid_check":
                return ok().add("rejected", str(in, "device_ice_data1").contains("0002"));
            case "report":
                reports.add(body);
                return ok();
            default:
                return new Reply(404).add("code", 404).add("message", "Нет такого метода");
        }
    }

    private Reply purchase(JsonObject in) {
        double amount = in.get("payment_amount").getAsDouble();
        String card = str(in, "device_ice_data1");
        Matcher pan = Pattern.compile("5A08([0-9]{16})", Pattern.CASE_INSENSITIVE).matcher(card);
        // a chip card's number is in its tag 5A; a magnetic stripe's is its track 2 up to the "="
        Matcher track2 = Pattern.compile("([0-9]{12,19})=").matcher(new String(WelberaReaderDevice.unhex(card)));
        String number = pan.find() ? pan.group(1) : track2.find() ? track2.group(1) : "";
        boolean approved = !number.endsWith("0002") && amount <= MAX_TRANSACTION;
        String transId = String.format(Locale.US, "T%06d", payments.size() + 1);
        JsonObject p = new JsonObject();
        p.addProperty("trans_id", transId);
        p.addProperty("amount", amount);
        p.addProperty("card", number.length() > 10 ? number.substring(0, 6) + "******" + number.substring(number.length() - 4) : number);
        p.addProperty("response_code", approved ? 0 : 51);
        p.addProperty("auth_code", approved ? String.format(Locale.US, "%06d", Math.abs(transId.hashCode()) % 1000000) : "");
        p.addProperty("signed", in.has("customer_sign"));
        payments.put(transId, p);
        Reply r = new Reply(200).add("code", approved ? 0 : 3).add("message", approved ? "Одобрено" : "Отказ банка");
        for (String f : new String[]{"trans_id", "amount", "response_code", "auth_code"})
            r.json.add(f, p.get(f));
        r.add("response_description", approved ? "Одобрено" : "Недостаточно средств").add("emv_data", approved ? "8A023030" : "8A023531");
        return r;
    }

    private Reply deviceInfo(String serial) {
        String current = installed.getOrDefault(serial.toLowerCase(Locale.US), "1.0.0");
        boolean available = newer(firmwareVersion, current);
        if (available)
            updatingSerial = serial.toLowerCase(Locale.US);
        Reply r = ok().add("min_android_version", "1.0.0").add("min_ios_version", "1.0.0").add("min_windows_version", "1.0.0")
                .add("online_pin", true).add("available", available);
        return r.add("packages", gson.toJsonTree(new ArrayList<>()));
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q)
                return p > q;
        }
        return false;
    }

    private Reply user(String token) {
        JsonObject currency = new JsonObject();
        currency.addProperty("code", "RUB");
        currency.addProperty("symbol", "₽");
        JsonObject limits = new JsonObject();
        limits.addProperty("min_transaction", 1);
        limits.addProperty("max_transaction", MAX_TRANSACTION);
        return ok().add("access_token", token).add("name", LOGIN).add("currency", currency).add("limits", limits);
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private Reply ok() {
        return new Reply(200).add("code", 0);
    }

    /** A JSON reply built field by field. */
    private static final class Reply {
        final JsonObject json = new JsonObject();
        final int status;

        Reply(int status) {
            this.status = status;
        }

        Reply add(String name, Object value) {
            if (value instanceof Number)
                json.addProperty(name, (Number) value);
            else if (value instanceof Boolean)
                json.addProperty(name, (Boolean) value);
            else if (value instanceof JsonElement)
                json.add(name, (JsonElement) value);
            else
                json.addProperty(name, (String) value);
            return this;
        }

        MockResponse response() {
            return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json.toString());
        }
    }

    /** Sends the firmware's APDUs one by one, each after the reader's 90 00 for the one before. */
    private final class FirmwareSender extends WebSocketListener {
        private final String serial;
        private int next;

        FirmwareSender(String serial) {
            this.serial = serial;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send(firmware.get(next++));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (!text.toUpperCase(Locale.US).endsWith("9000")) {
                webSocket.close(4000, "Ошибка ридера " + (text.length() >= 4 ? text.substring(text.length() - 4) : text));
            } else if (next < firmware.size()) {
                webSocket.send(firmware.get(next++));
            } else {
                synchronized (PaymentApi.this) {
                    installed.put(serial, firmwareVersion);
                }
                webSocket.close(1000, "Обновление завершено");
            }
        }
    }
}
