// A stand-in for Flutterwave's RavePayActivity (rave-android, which no registry serves), for this app's
// code to run here. No payment service can be reached from here, so the payment screen answers at once
// that nothing was paid: it finishes with RESULT_CANCELLED. It never reports RESULT_SUCCESS.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RavePayActivity extends Activity {

    public static final int RESULT_SUCCESS = RESULT_FIRST_USER;
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    public static final int RESULT_CANCELLED = RESULT_FIRST_USER + 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELLED, new Intent());
        finish();
    }
}
