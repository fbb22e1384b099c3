// A stand-in for Flutterwave's RaveUiManager (rave-android, which no registry serves), for this app's
// code to run here: collects the payment request and starts the payment screen (the RavePayActivity
// stand-in) for a result with request code 4199, which the calling activity reads.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

public class RaveUiManager {

    private static final int RAVE_REQUEST_CODE = 4199;

    private final Activity activity;
    private final Intent request;

    public RaveUiManager(Activity activity) {
        this.activity = activity;
        this.request = new Intent(activity, RavePayActivity.class);
    }

    public RaveUiManager setAmount(double amount) {
        request.putExtra("amount", amount);
        return this;
    }

    public RaveUiManager setCurrency(String currency) {
        request.putExtra("currency", currency);
        return this;
    }

    public RaveUiManager setEmail(String email) {
        request.putExtra("email", email);
        return this;
    }

    public RaveUiManager setlName(String lName) {
        request.putExtra("lName", lName);
        return this;
    }

    public RaveUiManager setPublicKey(String publicKey) {
        request.putExtra("publicKey", publicKey);
        return this;
    }

    public RaveUiManager setEncryptionKey(String encryptionKey) {
        request.putExtra("encryptionKey", encryptionKey);
        return this;
    }

    public RaveUiManager setTxRef(String txRef) {
        request.putExtra("txRef", txRef);
        return this;
    }

    public RaveUiManager acceptAccountPayments(boolean accept) {
        request.putExtra("acceptAccountPayments", accept);
        return this;
    }

    public RaveUiManager acceptCardPayments(boolean accept) {
        request.putExtra("acceptCardPayments", accept);
        return this;
    }

    public RaveUiManager acceptMpesaPayments(boolean accept) {
        request.putExtra("acceptMpesaPayments", accept);
        return this;
    }

    public RaveUiManager acceptAchPayments(boolean accept) {
        request.putExtra("acceptAchPayments", accept);
        return this;
    }

    public RaveUiManager acceptGHMobileMoneyPayments(boolean accept) {
        request.putExtra("acceptGHMobileMoneyPayments", accept);
        return this;
    }

    public RaveUiManager acceptUgMobileMoneyPayments(boolean accept) {
        request.putExtra("acceptUgMobileMoneyPayments", accept);
        return this;
    }

    public RaveUiManager acceptZmMobileMoneyPayments(boolean accept) {
        request.putExtra("acceptZmMobileMoneyPayments", accept);
        return this;
    }

    public RaveUiManager acceptRwfMobileMoneyPayments(boolean accept) {
        request.putExtra("acceptRwfMobileMoneyPayments", accept);
        return this;
    }

    public RaveUiManager acceptSaBankPayments(boolean accept) {
        request.putExtra("acceptSaBankPayments", accept);
        return this;
    }

    public RaveUiManager acceptUkPayments(boolean accept) {
        request.putExtra("acceptUkPayments", accept);
        return this;
    }

    public RaveUiManager acceptBankTransferPayments(boolean accept) {
        request.putExtra("acceptBankTransferPayments", accept);
        return this;
    }

    public RaveUiManager acceptUssdPayments(boolean accept) {
        request.putExtra("acceptUssdPayments", accept);
        return this;
    }

    public RaveUiManager acceptFrancMobileMoneyPayments(boolean accept) {
        request.putExtra("acceptFrancMobileMoneyPayments", accept);
        return this;
    }

    public RaveUiManager allowSaveCardFeature(boolean allow) {
        request.putExtra("allowSaveCardFeature", allow);
        return this;
    }

    /**
     * Nothing here reaches a payment service, so choosing staging or live changes nothing; in the
     * library it picks which service is used.
     */
    public RaveUiManager onStagingEnv(boolean staging) {
        request.putExtra("onStagingEnv", staging);
        return this;
    }

    public RaveUiManager shouldDisplayFee(boolean display) {
        request.putExtra("shouldDisplayFee", display);
        return this;
    }

    public RaveUiManager showStagingLabel(boolean show) {
        request.putExtra("showStagingLabel", show);
        return this;
    }

    public void initialize() {
        activity.startActivityForResult(request, RAVE_REQUEST_CODE);
    }
}
