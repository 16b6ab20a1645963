// Stand-in for the service's back end (recharge.php, recharge_service.php): a small working replacement.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small working replacement for the service's back end. recharge.php keeps pending recharges per
 * number (added by addRecharge): context=recharge answers the oldest undelivered one for
 * sms_number, encoded as Comparator.decompare reads it, with its recid, or an "error" result when
 * there is none; context=acknowledge marks that recid delivered. recharge_service.php reads the
 * multipart field "data" (a JSON array), stores each row and answers the ids it stored.
 */
public class BackEndStandIn {
    private final List<JSONObject> recharges = new ArrayList<>();
    private final List<JSONObject> uploads = new ArrayList<>();

    public synchronized long addRecharge(String smsNumber, String reference, String dealerContact, String amount)
            throws JSONException {
        long recid = recharges.size() + 1;
        recharges.add(new JSONObject().put("recid", recid).put("sms_number", smsNumber)
                .put("reference", reference).put("dealer_contact", dealerContact).put("amount", amount)
                .put("delivered", false));
        return recid;
    }

    /** The recharges for the number that are not yet acknowledged. */
    public synchronized int pending(String smsNumber) {
        int count = 0;
        for (JSONObject recharge : recharges) {
            if (recharge.optString("sms_number").equals(smsNumber) && !recharge.optBoolean("delivered")) {
                count++;
            }
        }
        return count;
    }

    /** The rows stored from uploads, in the order they came. */
    public synchronized List<JSONObject> uploads() {
        return new ArrayList<>(uploads);
    }

    final HttpHandler recharge = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> form = StandInServer.form(exchange);
            try {
                StandInServer.answer(exchange, "acknowledge".equals(form.get("context"))
                        ? acknowledge(form.get("sms_number"), form.get("recid"))
                        : oldestPending(form.get("sms_number")));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    };

    final HttpHandler upload = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
            JSONArray stored = new JSONArray();
            try {
                for (String part : StandInServer.body(exchange).split("--" + boundary)) {
                    String[] headerAndContent = part.split("\r\n\r\n", 2);
                    if (headerAndContent.length == 2 && headerAndContent[0].contains("name=\"data\"")) {
                        JSONArray rows = new JSONArray(headerAndContent[1].trim());
                        for (int i = 0; i < rows.length(); i++) {
                            synchronized (BackEndStandIn.this) {
                                uploads.add(rows.getJSONObject(i));
                            }
                            stored.put(new JSONObject().put("id", String.valueOf(rows.getJSONObject(i).get("id"))));
                        }
                    }
                }
                StandInServer.answer(exchange, new JSONObject().put("result", stored));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    };

    private synchronized JSONObject oldestPending(String smsNumber) throws JSONException, IOException {
        for (JSONObject recharge : recharges) {
            if (recharge.getString("sms_number").equals(smsNumber) && !recharge.getBoolean("delivered")) {
                JSONObject payload = new JSONObject().put("context", "recharge")
                        .put("reference", recharge.get("reference"))
                        .put("dealer_contact", recharge.get("dealer_contact"))
                        .put("amount", recharge.get("amount"));
                return new JSONObject().put("result", "success").put("msg", "Recharge pending")
                        .put("recharge", StandInServer.encode(payload))
                        .put("recid", String.valueOf(recharge.getLong("recid")));
            }
        }
        return new JSONObject().put("result", "error").put("msg", "No pending recharge");
    }

    private synchronized JSONObject acknowledge(String smsNumber, String recid) throws JSONException {
        for (JSONObject recharge : recharges) {
            if (String.valueOf(recharge.getLong("recid")).equals(recid)
                    && recharge.getString("sms_number").equals(smsNumber)) {
                recharge.put("delivered", true);
                return new JSONObject().put("result", "success").put("msg", "Acknowledged");
            }
        }
        return new JSONObject().put("result", "error").put("msg", "No such recharge");
    }
}
