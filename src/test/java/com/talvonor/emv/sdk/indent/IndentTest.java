package com.talvonor.emv.sdk.indent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IndentTest {
    @Test
    public void transactionReachesPaymentAppAndItsAnswerReachesTheHandler() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> params = new HashMap<>();
        params.put("amount", 1250);
        params.put("tid", "T1");
        Map<?, ?>[] got = new Map<?, ?>[1];
        Indent.Companion.doTransaction(host, params, m -> { got[0] = m; return Unit.INSTANCE; });

        Intent launch = shadowOf(host).getNextStartedActivity();
        TransactionLaunchActivity screen = Robolectric.buildActivity(TransactionLaunchActivity.class, launch).setup().get();
        assertEquals("activity_launch", screen.getResources().getResourceEntryName(R.layout.activity_launch));
        ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.talvonor.emv.sdk.EMVTX", sent.intent.getAction());
        assertEquals(1250, sent.intent.getIntExtra("amount", 0));
        assertEquals("T1", sent.intent.getStringExtra("tid"));

        shadowOf(screen).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("isSuccessful", true).putExtra("rrn", "000123"));
        assertEquals(true, got[0].get("isSuccessful"));
        assertEquals("000123", got[0].get("rrn"));
    }
}
