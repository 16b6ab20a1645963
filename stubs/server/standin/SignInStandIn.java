// Stand-in for the sign-in service (login.php): a plain stand-in, not the real service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the sign-in service (login.php). It checks the posted username and password
 * against the accounts it is given: a wrong pair gets {"result":"error","msg":...}; a right one
 * gets "success" with msg, the account's activation JSON encoded as Comparator.decompare reads it,
 * and its validity, online and balance.
 */
public class SignInStandIn implements HttpHandler {
    private static final String[] ACTIVATION_FIELDS =
            {"dealer_contact", "user_contact", "amount", "sector", "setvalidity", "key"};
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();

    /**
     * account holds the activation fields (dealer_contact, user_contact, amount, sector,
     * setvalidity, key) and the answer's validity, online and balance.
     */
    public synchronized void addAccount(String username, String password, JSONObject account) {
        passwords.put(username, password);
        accounts.put(username, account);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(exchange);
        String username = form.get("username");
        JSONObject answer = new JSONObject();
        try {
            JSONObject account;
            synchronized (this) {
                account = form.get("password") != null && form.get("password").equals(passwords.get(username))
                        ? accounts.get(username) : null;
            }
            if (account == null) {
                answer.put("result", "error").put("msg", "Wrong username or password");
            } else {
                JSONObject activation = new JSONObject().put("context", "activation");
                for (String field : ACTIVATION_FIELDS) {
                    activation.put(field, account.get(field));
                }
                answer.put("result", "success").put("msg", "Login successful")
                        .put("activation", StandInServer.encode(activation))
                        .put("validity", account.get("validity"))
                        .put("online", account.get("online"))
                        .put("balance", account.get("balance"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServer.answer(exchange, answer);
    }
}
