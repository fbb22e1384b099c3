/*
 * Covers the profile, subscription and giving screens against the class-wide BackendRule backend.
 * Each test first registers and signs in its own user over plain HTTP with signIn, which stores
 * the login answer, a continent and a country code in the "login" preferences. The continent and
 * code steer the screens toward Rave or card flows. Screens started for a result are played
 * through runForResult, which builds the started activity from the captured intent and passes its
 * result back to the caller. Server state is checked by fetching URLs directly with get, so tests
 * assert on what the backend stored as well as on the UI.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.flutterwave.raveandroid.RavePayActivity;
import com.melrevel.Activity.DonationHistoryActivity;
import com.melrevel.Activity.EditProfileActivity;
import com.melrevel.Activity.PartnerRaveActivity;
import com.melrevel.Activity.PartnerStripeActivity;
import com.melrevel.Activity.ProfileActivity;
import com.melrevel.Activity.RaveActivity;
import com.melrevel.Activity.SubscriptionActivity;
import com.melrevel.Activity.SubscriptionOtherActivity;
import com.melrevel.Util.ApiUrls;
import com.stripe.android.view.CardInputWidget;
import com.stripe.android.view.PaymentRelayActivity;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Profile, subscription, Rave subscription, partnering by card and by Rave, donation history. */
@RunWith(RobolectricTestRunner.class)
public class GivingAndProfileTest {

    /**
     * Set up once for the class, so users and donations from earlier tests stay on the server.
     * Each test signs in with a different email to keep its records apart.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    /**
     * The user's email is appended to this fetch URL. Tests search the returned body for
     * substrings such as a status or an amount.
     */
    private static final String FETCH_DONATIONS = "https://api.devotionals.example/api-donate/?fetch&email=";

    private AppDriver app;
    private Context ctx;

    /**
     * No screen is started here, because each test must first sign in with its own email.
     */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        app = new AppDriver(System.out);
    }

    /**
     * A plain GET whose whole body is read as UTF-8. HttpURLConnection throws on an error status,
     * which fails the calling test.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private SharedPreferences prefs() {
        // The same preferences file the app's screens read the signed-in user from.
        return ctx.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** A registered user, signed in as LoginActivity stores it, in the place SplashScreenActivity located. */
    private void signIn(String email, String continent, String code) throws Exception {
        get(ApiUrls.registerUrl + "name=Ada%20Lovelace&email=" + email + "&password=pw123&phone=5550101&username=ada");
        // Registration must come before login, which returns the user's id, name and subscription
        // status as the first entry of the result array.
        JSONObject u = new JSONObject(get(ApiUrls.loginUrl + "&email=" + email + "&password=pw123")).getJSONArray("result").getJSONObject(0);
        // Passing null to putString removes the key, so a null continent or code leaves those
        // entries absent. The no-continent test depends on this.
        prefs().edit().putBoolean("isLoggedIn", true).putString("profileId", u.getString("user_id")).putString("userName", u.getString("name"))
                .putString("userEmail", email).putString("subscription_status", u.getString("subscription"))
                .putString("user_locale_continent", continent).putString("user_locale_code", code).commit();
    }

    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** The subscription status the server and the app hold for the user. */
    private void assertNotSubscribed() throws Exception {
        // The status is checked on both sides: the local preference and the server profile JSON,
        // matched by substring.
        assertEquals("inactive", prefs().getString("subscription_status", null));
        String id = prefs().getString("profileId", null);
        assertTrue(get(ApiUrls.PROFILE_URL + id).contains("\"status\":\"inactive\""));
    }

    /** Runs the Rave payment screen the activity started, and hands its answer back to the activity. */
    private Intent payThroughRave(Activity payer) {
        // The Rave screen is expected to be started with request code 4199.
        return runForResult(payer, RavePayActivity.class, 4199);
    }

    private boolean started(Class<? extends Activity> screen) {
        // peek leaves the recorded start in place, so a polling loop can test it repeatedly and
        // runForResult can still take it afterwards. The method returns false when nothing was
        // started or the intent names no component.
        ShadowActivity.IntentForResult last = shadowOf(app.activity()).peekNextStartedActivityForResult();
        return last != null && last.intent.getComponent() != null && last.intent.getComponent().getClassName().equals(screen.getName());
    }

    /** Runs the screen the activity started for a result, and hands its answer back to the activity. */
    private Intent runForResult(Activity payer, Class<? extends Activity> started, int requestCode) {
        // get consumes the recorded start. The test fails if the screen class or request code
        // differ from those expected.
        ShadowActivity.IntentForResult pay = shadowOf(payer).getNextStartedActivityForResult();
        assertEquals(started.getName(), pay.intent.getComponent().getClassName());
        assertEquals(requestCode, pay.requestCode);
        // The started screen is built from the very same intent and run through setup. Whatever
        // result it set while starting, or the default if it set none, is passed back to the
        // caller.
        Activity screen = Robolectric.buildActivity(started, pay.intent).setup().get();
        shadowOf(payer).receiveResult(pay.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The short wait lets the caller's result handling show its dialog before the test reads
        // it.
        app.idle(200);
        return pay.intent;
    }

    @Test
    public void profileShowsTheUserAndSavesThePickedZone() throws Exception {
        signIn("ada@example.com", "North America", "us");
        app.start(new Intent(ctx, ProfileActivity.class));
        app.idle(3000);
        assertEquals("Ada Lovelace", text("textView_name_profile"));
        assertEquals("ada@example.com", text("textView_email_profile"));
        assertEquals("5550101", text("textView_phone_profile"));
        assertEquals("inactive", text("textView_status_profile"));
        assertEquals("You have not yet given", text("tv_donations_history"));

        ((Spinner) app.find("spinner_partner_zone")).setSelection(1);
        // The wait lets the spinner's selection be handled before the update button is clicked.
        // Position 1 is expected to be Zone B.
        app.idle(200);
        app.click("btn_update_zone");
        app.idle(3000);
        assertEquals("Zone updated Successfully", ShadowToast.getTextOfLatestToast());
        // The chosen zone is both saved to preferences and shown on the profile.
        assertEquals("Zone B", prefs().getString("zone", null));
        assertEquals("Zone B", text("tv_user_zone"));

        app.click("btn_update_subscription");
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(app.activity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editProfileSavesAndTheProfileShowsIt() throws Exception {
        signIn("grace@example.com", "North America", "us");
        app.start(new Intent(ctx, ProfileActivity.class));
        app.idle(3000);
        app.choose("action_edit");
        app.next();
        assertEquals(EditProfileActivity.class, app.activity().getClass());
        assertEquals("grace@example.com", text("editText_email_edit"));

        app.type("editText_name_edit", "Grace Hopper");
        app.type("editText_phone_edit", "5550199");
        app.click("button_save_edit");
        app.idle(3000);
        assertEquals("Your profile has been updated", ShadowToast.getTextOfLatestToast());
        // After the saved toast, next() moves to the profile screen. The profile shows the new
        // name and phone, so it reloaded them from the server.
        app.next();
        app.idle(3000);
        assertEquals(ProfileActivity.class, app.activity().getClass());
        assertEquals("Grace Hopper", text("textView_name_profile"));
        assertEquals("5550199", text("textView_phone_profile"));
    }

    @Test
    public void subscriptionFindsNoPlayStoreAndRefusesTheVoucher() throws Exception {
        signIn("sub@example.com", "North America", "us");
        app.start(new Intent(ctx, SubscriptionActivity.class));
        app.idle(500);
        app.click("btn_prem_1");
        app.idle(500);
        // With no billing service reachable under Robolectric, the premium button reports the
        // disconnected error, including the leading space.
        assertEquals(" Error Service connection is disconnected.", ShadowToast.getTextOfLatestToast());

        app.click("btn_voucher_code");
        app.type("voucher_code", "FREEYEAR");
        app.click("buttonok");
        app.idle(3000);
        assertEquals("FAILED", text("txt_response_title"));
        assertEquals("This voucher code is not valid", text("txt_response_content"));
        // A rejected voucher shows FAILED with the reason and leaves the user inactive locally and
        // on the server.
        assertNotSubscribed();
    }

    @Test
    public void africanRegionGetsLocalPlansThatGoToRave() throws Exception {
        // The Africa continent with code ng routes SubscriptionActivity on to
        // SubscriptionOtherActivity, where plan labels have two spaces between the name and the
        // currency.
        signIn("ng@example.com", "Africa", "ng");
        app.start(new Intent(ctx, SubscriptionActivity.class));
        app.next();
        assertEquals(SubscriptionOtherActivity.class, app.activity().getClass());
        assertEquals("Monthly  ₦ 300", text("button_plan_monthly"));
        assertEquals("Yearly  ₦ 3000", text("button_plan_yearly"));

        app.click("button_plan_three_months");
        Intent rave = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(RaveActivity.class.getName(), rave.getComponent().getClassName());
        // The three-month plan carries 900, three times the monthly 300, along with the naira sign
        // and the plan name "3months".
        assertEquals("900", rave.getStringExtra("mnt"));
        assertEquals("₦", rave.getStringExtra("cur"));
        assertEquals("3months", rave.getStringExtra("plan"));
    }

    @Test
    public void raveSubscriptionNotPaidChangesNothing() throws Exception {
        signIn("gh@example.com", "Africa", "gh");
        // The extras are given as the plans screen receives them from SubscriptionActivity, with
        // amounts as strings.
        app.start(new Intent(ctx, SubscriptionOtherActivity.class).putExtra("mnt", "3.5").putExtra("threemonth", "10.5")
                .putExtra("yr", "30.5").putExtra("cur", "GH₵").putExtra("country", "gh").putExtra("from", "SubscriptionActivity"));
        app.click("button_plan_yearly");
        Activity rave = app.next();
        assertEquals(RaveActivity.class, rave.getClass());

        Intent pay = payThroughRave(rave);
        // The yearly choice passes the yr extra "30.5" on to Rave, where it arrives as the double
        // 30.5. The payment screen sets no success, so the cancel dialog shows.
        assertEquals(30.5, pay.getDoubleExtra("amount", 0), 0);
        assertEquals("GH₵", pay.getStringExtra("currency"));
        assertEquals("PAYMENT CANCELED", text("txt_response_title"));
        app.idle(3000);
        assertNotSubscribed();
        app.back(); // the dialog
        // The first back press closes the dialog and the second leaves the checkout. The plans
        // screen then rebuilds its monthly label from the mnt and cur extras.
        app.back(); // out of the checkout, to the plans again
        app.next();
        assertEquals("Monthly  GH₵ 3.5", text("button_plan_monthly"));
    }

    @Test
    public void cardPartneringShowsTheFailureWhenStripeCannotBeReached() throws Exception {
        signIn("card@example.com", "North America", "us");
        app.start(new Intent(ctx, PartnerStripeActivity.class));
        assertEquals("card@example.com", text("tv_donate_email"));
        // "25." is typed and the button shows "Donate $25", so the trailing dot is dropped.
        app.type("et_donate_amount", "25."); // the field takes what the screen reads: whole numbers
        assertEquals("Donate $25", text("bt_donate_button"));
        CardInputWidget card = (CardInputWidget) app.find("cardInputWidget");
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        app.click("bt_donate_button");
        // The loop polls at most 100 times with 200 ms waits, 20 seconds in all, for the payment
        // confirmation screen. runForResult then fails if that screen never started.
        for (int i = 0; i < 100 && !started(PaymentRelayActivity.class); i++) app.idle(200);
        // the backend created the payment; Stripe's confirmation could not reach Stripe
        runForResult(app.activity(), PaymentRelayActivity.class, 50000);
        app.idle(3000);
        assertEquals("Error", text("txt_response_title"));
        assertEquals("Please check your internet connection and try again", text("txt_response_content"));
        // The server keeps a donation record for this email with status "0".
        assertTrue(get(FETCH_DONATIONS + "card@example.com").contains("\"status\":\"0\""));
    }

    @Test
    public void ravePartneringFromHistoryNotPaidSavesNoDonation() throws Exception {
        signIn("rave@example.com", "Africa", "ng");
        // partner_times "0" is passed as a string extra, matching what this history screen
        // receives.
        app.start(new Intent(ctx, DonationHistoryActivity.class).putExtra("user_email", "rave@example.com").putExtra("partner_times", "0"));
        app.click("bt_partner_now");
        Activity partner = app.next();
        assertEquals(PartnerRaveActivity.class, partner.getClass());
        app.type("editText_partner_rave_amount", "20");
        app.click("button_partner_rave");
        Intent pay = payThroughRave(partner);
        // For a user with code ng, the partner amount goes to Rave as the double 20.0 in USD, not
        // in naira.
        assertEquals(20.0, pay.getDoubleExtra("amount", 0), 0);
        assertEquals("USD", pay.getStringExtra("currency"));
        assertEquals("PAYMENT CANCELED", text("txt_response_title"));
        app.idle(1000);
        // After the canceled payment, the donations fetched for this email include status "0".
        assertTrue(get(FETCH_DONATIONS + "rave@example.com").contains("\"status\":\"0\""));
    }

    @Test
    public void partneringFromHistoryWithNoContinentStoredOpensCardPartnering() throws Exception {
        // Null continent and code leave both preferences unset, and DonationHistoryActivity then
        // opens card partnering.
        signIn("nowhere@example.com", null, null); // the start could not look up where the phone is
        app.start(new Intent(ctx, DonationHistoryActivity.class).putExtra("user_email", "nowhere@example.com").putExtra("partner_times", "0"));
        app.click("bt_partner_now");
        assertEquals(PartnerStripeActivity.class, app.next().getClass());
        app.answerPermissions(false); // the location it asks for is denied: it says so, and the form stays
        // Denying the location request shows this toast, and the card form stays open with the
        // user's email.
        assertEquals("Location services are required for connect to a reader.", ShadowToast.getTextOfLatestToast());
        assertEquals(PartnerStripeActivity.class, app.activity().getClass());
        assertEquals("nowhere@example.com", text("tv_donate_email"));
    }

    @Test
    public void paidRaveDonationIsSaved() throws Exception {
        signIn("paid@example.com", "Africa", "ng");
        Activity partner = app.start(new Intent(ctx, PartnerRaveActivity.class));
        app.type("editText_partner_rave_amount", "15");
        app.click("button_partner_rave");
        // the test's own answer: the payment screen says paid
        Intent pay = shadowOf(partner).getNextStartedActivityForResult().intent;
        // A success result with an empty intent is fed straight back, without building the Rave
        // screen.
        shadowOf(partner).receiveResult(pay, RavePayActivity.RESULT_SUCCESS, new Intent());
        app.idle(3000);
        assertEquals("Updated payment", ShadowToast.getTextOfLatestToast());
        // On success the screen shows the updated toast and finishes itself.
        assertTrue(partner.isFinishing());
        String saved = get(FETCH_DONATIONS + "paid@example.com");
        // The fetched body is used as the failure message, so a failed check prints what the
        // server holds.
        assertTrue(saved, saved.contains("\"amt_paid\":\"15\"") && saved.contains("\"currency\":\"USD\""));
    }

    @Test
    public void partnerFormsRefuseAMissingAmountOrCard() throws Exception {
        signIn("form@example.com", "North America", "us");
        Activity rave = app.start(new Intent(ctx, PartnerRaveActivity.class));
        app.click("button_partner_rave");
        assertEquals("Please enter the amount", ((TextView) app.find("editText_partner_rave_amount")).getError().toString());
        // A missing amount sets a field error, and no payment screen is started.
        assertEquals(null, shadowOf(rave).getNextStartedActivityForResult());

        app.start(new Intent(ctx, PartnerStripeActivity.class));
        app.type("et_donate_amount", "25");
        app.click("bt_donate_button");
        // With an amount but no card, the card check reports by toast rather than by a field
        // error.
        assertEquals("Please enter card number", ShadowToast.getTextOfLatestToast());
        CardInputWidget card = (CardInputWidget) app.find("cardInputWidget");
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        // The amount is cleared only after the card is filled, so the second click tests the
        // amount check alone.
        app.type("et_donate_amount", "");
        app.click("bt_donate_button");
        assertEquals("Please enter the amount", ((TextView) app.find("et_donate_amount")).getError().toString());
    }

    @Test
    public void donationHistoryListsTheUsersDonations() throws Exception {
        signIn("giver@example.com", "North America", "us");
        // a paid card donation, saved as PartnerStripeActivity saves one
        get(ApiUrls.DONATE_URL + "Ada&amount=25&currency=usd&zone=default&email=giver@example.com&response=Complete");
        // The donation was saved straight to DONATE_URL with response Complete. The profile then
        // counts one gift.
        app.start(new Intent(ctx, ProfileActivity.class));
        app.idle(3000);
        assertEquals("You have partnered 1 time(s)", text("tv_donations_history"));
        app.click("bt_donation_history");
        app.next();
        app.idle(3000);
        RecyclerView list = (RecyclerView) app.find("rv_donations_history");
        assertEquals(1, list.getAdapter().getItemCount());
        // The amount and currency are shown as sent, lowercase "usd", after a plus sign.
        assertEquals("+ 25 usd", text("tv_donation_amount"));
        assertEquals("Complete", text("tv_donation_status"));
        // The time must match the form yyyy-MM-dd HH:mm:ss, so only its format is checked, not its
        // value.
        assertTrue(text("tv_donation_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
