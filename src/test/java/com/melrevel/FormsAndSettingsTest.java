/*
 * Drives the signed-in app through the screens reached from its side drawer under Robolectric,
 * against one backend from BackendRule that serves the whole class. Before each test, setup writes
 * a name and email into the "login" preferences and starts MainActivity. Each test then uses
 * AppDriver to choose a drawer item, move to the screen it opened, type, click and wait. Checks
 * read ShadowToast's latest text or its count, field errors, view visibility, stored preferences,
 * or the intents a screen starts. Because only the latest toast is read, the order of clicks and
 * idle waits decides which message each assertion sees.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.ScannerActivity;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.Service.FirebasechatMessagingService;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The drawer's forms (testimony, prayer request, support), QR scanner, notifications, settings and privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class FormsAndSettingsTest {

    /**
     * As a class rule, the backend is set up once before the first test and shared by all of them,
     * so anything one test sends stays on the server for the next.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    /**
     * Rebuilt in the setup method, so each test drives its own activity stack.
     */
    private AppDriver app;

    @Before
    public void signedInUserOnMain() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The name and email must be committed before MainActivity starts, because the testimony
        // form later shows this same email. commit writes synchronously, so the values are there
        // when the first screen reads them.
        ctx.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("userName", "Ada Test").putString("userEmail", "ada@mail.example").commit();
        app = new AppDriver(System.out);
        app.start(new Intent(ctx, MainActivity.class));
        // Gives the main screen time to finish its startup work before a test opens the drawer.
        app.idle(1500);
    }

    private String field(String id) {
        // Reads the text of the view whose id name is given. The cast accepts EditText too, since
        // it extends TextView.
        return ((TextView) app.find(id)).getText().toString();
    }

    @Test
    public void testimonyIsSentAndAnEmptyOneRefused() {
        app.choose("menu_testimony");
        app.next();
        assertEquals("ada@mail.example", field("editText_email_edit_profile"));
        // The count is taken before the empty submit, so the equality below shows that refusing
        // the empty form raised no toast at all.
        int toasts = ShadowToast.shownToastCount();
        app.click("btn_testimony");
        app.idle(1000);
        // The empty field is caught on the device and reported as an error on the EditText itself.
        assertEquals("Testimony cannot be empty", ((EditText) app.find("edt_testimony")).getError().toString());
        assertEquals(toasts, ShadowToast.shownToastCount()); // nothing sent
        // blank text passes the form's check and the server refuses it: its message, the text kept
        app.type("edt_testimony", "   ");
        app.click("btn_testimony");
        app.idle(2000);
        // The server's refusal message reaches the user, the success message stays hidden and the
        // blank text is left in the field.
        assertEquals("Please write something first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, app.find("success_msg").getVisibility());
        assertEquals("   ", field("edt_testimony"));

        // The text mixes %, &, # and a colon, characters with special meaning in URLs and form
        // data. The thank-you toast and the cleared field show it was accepted whole.
        app.type("edt_testimony", "He healed my knee: 100% & whole #grateful");
        app.click("btn_testimony");
        app.idle(2000);
        assertEquals("Thank you for sharing your testimony", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, app.find("success_msg").getVisibility());
        assertEquals("", field("edt_testimony"));
    }

    @Test
    public void prayerRequestIsSentFromTheButtonAndTheSaveItem() {
        // The prayer request screen reuses the edt_testimony and btn_testimony ids, so the same
        // lookups work here.
        app.choose("menu_prayer");
        app.next();
        // The toolbar save item runs the same empty check as the button.
        app.choose("action_save");
        assertEquals("Prayer Request cannot be empty", ((EditText) app.find("edt_testimony")).getError().toString());
        app.type("edt_testimony", "#1: my exams & my family");
        app.click("btn_testimony");
        app.idle(2000);
        assertEquals("We have received your prayer request", ShadowToast.getTextOfLatestToast());
        assertEquals("", field("edt_testimony"));

        // This count lets the test show that the save item sends once: exactly one more toast,
        // carrying the received message.
        int toasts = ShadowToast.shownToastCount();
        app.type("edt_testimony", "Pray for my family");
        app.choose("action_save");
        app.idle(2000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("We have received your prayer request", ShadowToast.getTextOfLatestToast());
        assertEquals("", field("edt_testimony"));
    }

    @Test
    public void scannerTogglesTheFlashAndOpensAScannedCodeAsALink() {
        // Granting the camera on the application before the scanner is built means the scanner can
        // start the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.choose("menu_qr");
        ScannerActivity scanner = (ScannerActivity) app.next();
        app.idle(1000); // the camera opens on the scanner's own thread
        // The scanner view is the first child of content_frame. Its flash starts off.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0);
        assertFalse(view.getFlash());
        assertTrue(scanner.getSupportActionBar().isShowing()); // where its menu and up arrow are
        // The flash item sits on the action bar checked above, and choosing it turns the view's
        // flash on.
        app.choose("menu_flash");
        assertTrue(view.getFlash());

        // handleResult is called directly with a decoded QR result, in place of a camera frame. A
        // link must become an ACTION_VIEW intent with the URL as data and the browsable category.
        scanner.handleResult(new Result("https://melrevel.example/testimony", null, null, BarcodeFormat.QR_CODE));
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://melrevel.example/testimony", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        // plain text, which no app opens as a link: the scanner shows it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // scanner is expected to fall back to a toast of the raw text.
        scanner.handleResult(new Result("Welcome to the youth service", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Welcome to the youth service", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerDeniedTheCameraDoesNotAskAgain() {
        app.choose("menu_qr");
        ScannerActivity scanner = (ScannerActivity) app.next();
        // The request made when the scanner starts is kept. After the denial, assertSame shows no
        // second request was made, and the scanner is still the current activity.
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        app.answerPermissions(false);
        assertSame(asked, shadowOf(scanner).getLastRequestedPermission());
        assertEquals(scanner, app.activity());
    }

    @Test
    public void scannerBelowApi23StartsTheCameraWithoutAsking() {
        int sdk = Build.VERSION.SDK_INT;
        app.choose("menu_qr");
        // SDK_INT is lowered after the drawer item is chosen but before next() builds the scanner,
        // so the scanner's creation sees level 22. The finally block restores the real level for
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22); // the camera is granted at install
        try {
            ScannerActivity scanner = (ScannerActivity) app.next();
            app.idle(1000);
            // No permission request was recorded at all, yet a scanned link still opens as a view
            // intent.
            assertEquals(null, shadowOf(scanner).getLastRequestedPermission());
            app.scan("https://melrevel.example/testimony");
            assertEquals("https://melrevel.example/testimony", shadowOf(scanner).getNextStartedActivity().getDataString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void settingsKeepThePlayerChoices() {
        app.choose("menu_settings");
        // The settings controls are clicked without a next() call, so they are found on the
        // activity already current after the item is chosen.
        app.click("switch_prefer_extension_decoder");
        app.click("radio_abr_random");
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.activity());
        // Both choices are kept as strings in the default shared preferences: the switch as
        // "true", the ABR choice as "random".
        assertEquals("true", prefs.getString("KEY_PREFER_EXTENSION_DECODER", null));
        assertEquals("random", prefs.getString("KEY_ABR_ALGORITHM", null));
    }

    @Test
    public void privacyPolicyFromSettingsShowsTheConfiguredText() {
        app.choose("menu_settings");
        app.click("textView_settings_privacy_policy");
        app.next();
        // Only the start of the policy text is compared.
        assertTrue(field("textview_privacy_policy").startsWith("We keep your name, email"));
    }

    @Test
    public void notificationsListWhatTheAppReceived() {
        // The messaging service is run directly with a data message. The notifications list is
        // then expected to hold exactly this one entry, with the title in text1 and the sender id
        // in text2.
        FirebasechatMessagingService service = Robolectric.setupService(FirebasechatMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("chat@fcm.example")
                .addData("title", "New message").addData("msg_sender_id", "u42").build());
        app.choose("menu_notification");
        app.next();
        ListView list = (ListView) app.find("listView_app_notifications");
        assertEquals(1, list.getCount());
        assertEquals("u42", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("New message", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // a tap opens what the notification opens: the chat with the sender
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatsActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u42", chat.getStringExtra("chat_user_fire_id"));
    }

    @Test
    public void supportSendsTheFeedback() {
        app.choose("menu_support");
        app.next();
        app.type("editText_feedback", "The reader is great");
        app.click("button_feedback");
        app.idle(2000);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        // Success shows both a toast and the success text view.
        assertEquals(View.VISIBLE, app.find("textView_feedback_success").getVisibility());
    }
}
