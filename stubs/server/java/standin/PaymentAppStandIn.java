// Stand-in for the card payment app (test side).
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the card payment app (another program on the terminal) that answers the intent
 * actions com.talvonor.emv.sdk.EMVTX (card transaction) and com.talvonor.emv.sdk.EMVCONFIG
 * (terminal configuration), as launched by com.talvonor.emv.sdk.indent.*LaunchActivity.
 * It simulates one presented card (Visa test card 4761 7390 0101 0119) and computes the reply
 * from the request: a purchase ("00") of a positive amount is approved for that amount with a
 * fresh retrieval reference; anything else is declined with an ISO 8583 response code.
 */
public final class PaymentAppStandIn {
    public static final String ACTION_TX = "com.talvonor.emv.sdk.EMVTX";
    public static final String ACTION_CONFIG = "com.talvonor.emv.sdk.EMVCONFIG";
    private static final String PAN = "4761739001010119", AID = "A0000000031010", ISSUER = "VISA";
    private static final AtomicInteger STAN = new AtomicInteger();

    private PaymentAppStandIn() {
    }

    /** The result Intent the payment app returns (with RESULT_OK) for the given request. */
    public static Intent answer(Intent request) {
        Intent reply = new Intent();
        if (ACTION_CONFIG.equals(request.getAction())) {
            // the launcher asks for a reply code through mockStatusCode; the app always sends "00"
            String code = request.hasExtra("mockStatusCode") ? request.getStringExtra("mockStatusCode") : "00";
            boolean ok = "00".equals(code) && request.getStringExtra("currencyCode") != null;
            reply.putExtra("success", ok);
            reply.putExtra("statusCode", ok ? "00" : (code == null || "00".equals(code) ? "30" : code));
            reply.putExtra("reason", ok ? "Terminal configured" : "Configuration rejected");
            return reply;
        }
        if (!ACTION_TX.equals(request.getAction())) {
            throw new IllegalArgumentException("Not a payment app action: " + request.getAction());
        }
        int amount = request.getIntExtra("amount", 0);
        String type = request.getStringExtra("transactionType");
        String refId = str(request.getStringExtra("ref_id"));
        String mid = str(request.getStringExtra("mid"));
        String tid = str(request.getStringExtra("tid"));
        String merchant = str(request.getStringExtra("merchantName"));
        String code = !"00".equals(type) ? "12" : amount <= 0 ? "13" : "00";
        boolean ok = "00".equals(code);

        int stan = STAN.incrementAndGet() % 1000000;
        Date now = new Date();
        String rrn = new SimpleDateFormat("yDDDHH", Locale.US).format(now).substring(3) + String.format(Locale.US, "%06d", stan);
        Bundle session = new Bundle();
        session.putString("panId", PAN.substring(0, 6) + "******" + PAN.substring(12));
        session.putString("mid", mid);
        session.putString("tid", tid);
        session.putString("rrn", rrn);
        session.putString("stan", String.format(Locale.US, "%06d", stan));
        session.putString("issuer", ISSUER);
        try {
            JSONObject meta = new JSONObject();
            meta.put("ref_id", refId).put("mid", mid).put("tid", tid).put("merchantName", merchant)
                    .put("fi", ISSUER).put("aid", AID);
            session.putString("meta", meta.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (ok) {
            session.putString("authCode", String.format(Locale.US, "%06d", Math.abs((rrn + refId + amount).hashCode()) % 1000000));
        }
        reply.putExtra("sessionData", session);
        reply.putExtra("isSuccessful", ok);
        reply.putExtra("statusCode", code);
        reply.putExtra("reason", ok ? "Approved" : "12".equals(code) ? "Invalid transaction" : "Invalid amount");
        reply.putExtra("amount", ok ? amount : 0);
        return reply;
    }

    /**
     * Robolectric helper: answers the request the given launch activity (TransactionLaunchActivity
     * or ConfigLaunchActivity) started for a result. False when it started none.
     */
    public static boolean answerNext(Activity launchActivity) {
        ShadowActivity shadow = Shadows.shadowOf(launchActivity);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        shadow.receiveResult(next.intent, Activity.RESULT_OK, answer(next.intent));
        return true;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
