/*
 * Drives the app's login and signup screens under Robolectric against a StubServer from
 * TestServer, starting at GetStartedActivity and covering web login, phone, Weibo and email
 * signup, plus the migration account creator. Each test clicks views by id and uses follow to wait
 * for the next started intent, assert its target class and build that activity from the same
 * intent. returnResult then hands each finished child's RESULT_OK back to its parent, so a chain
 * of screens closes the way the system would close it. Server state is checked by calling the API
 * with the stored AuthData through me and call.
 */
package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.FeedTestUtil.call;
import static com.p1.mobile.p1android.testutil.FeedTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.signup.AccountCreationCallback;
import com.p1.mobile.p1android.signup.EmailProcess;
import com.p1.mobile.p1android.signup.MigrationAccountCreator;
import com.p1.mobile.p1android.signup.SignupProcess;
import com.p1.mobile.p1android.stubserver.StubServer;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.fragment.SignupAccountDetailsFragment;
import com.p1.mobile.p1android.util.AsyncTaskLogicRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Login and the four signup paths, from the start screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignupLoginTest {

    /**
     * JUnit runs this after every test, even a failing one, so the network work a test queued is
     * drained before the next test starts its server.
     */
    @After
    public void tearDown() { NetworkTestUtil.drainNetwork(); }

    /**
     * Web login: the test walks from the start screen to the web login screen and checks that it
     * loads the server's /login page. It then plays the page's part by handing the activity a
     * success payload built from a real login response.
     */
    @Test
    public void webLoginLandsInMain() {
        StubServer server = TestServer.start();
        TestServer.signUp("lou@test.org", "secret", "Lou", "Web");
        GetStartedActivity g = start(GetStartedActivity.class);
        LoginActivity l = follow(click(g, R.id.login_welcome_login), LoginActivity.class);
        LoginWebViewActivity w = follow(click(l, R.id.login_web_login), LoginWebViewActivity.class);
        WebView web = web(w);
        assertEquals(server.url() + "/login", shadowOf(web).getLastLoadedUrl());
        // Logs in directly through the API to get tokens the server accepts, so the payload the
        // page would send carries working credentials.
        JsonObject auth = call(new AuthData(), "POST", "login", "{\"email\":\"lou@test.org\",\"password\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject page = new JsonObject();
        // The payload uses camelCase keys and the API answers in snake_case, so each key is mapped
        // by putting an underscore before every capital and lowercasing: "accessToken" becomes
        // "access_Token", then "access_token", and "expiresIn" becomes "expires_in".
        for (String k : new String[] {"accessToken", "userId", "tokenType", "refreshToken", "expiresIn"}) {
            page.add(k, auth.get(k.replaceAll("([A-Z])", "_$1").toLowerCase()));
        }
        // The activity is registered as the web view's JavaScript interface under "android", so
        // calling success on it does what script on the page would do.
        LoginWebViewActivity bridge = (LoginWebViewActivity) shadowOf(web).getJavascriptInterface("android");
        // A page from another origin cannot hand over a login.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/login", null);
        bridge.success(page.toString());
        assertFalse(w.isFinishing());
        // Once a page on the server's own /login URL has started, the same payload logs in, and
        // the user_id stored in P1Application must match the API's.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url() + "/login", null);
        bridge.success(page.toString());
        assertEquals(auth.get("user_id").getAsString(), P1Application.getInstance().getAuthData().user_id);
        // Results travel back from the web view to the login screen and then to the start screen;
        // the start screen finishing shows that the whole chain closed.
        assertTrue(returnResult(returnResult(w, l), g).isFinishing());
        // The login screen, not the start screen, is the one that opens main after the result
        // arrives.
        landsInMain(l);
    }

    /**
     * Covers two cancel paths: a login page payload that is not JSON, and a Weibo redirect whose
     * code the server never issued. Both must end with RESULT_CANCELED.
     */
    @Test
    public void aBadLoginPayloadOrWeiboCodeCancelsTheLogin() {
        StubServer server = TestServer.start();
        // Built with an ActivityController rather than start, so the test can recreate it as a
        // screen rotation would.
        ActivityController<LoginWebViewActivity> c = Robolectric.buildActivity(LoginWebViewActivity.class,
                new Intent().putExtra(LoginWebViewActivity.URL_KEY, server.url() + "/login")).setup();
        // The page's date picker is still there after the screen is turned.
        c.get().showDatePicker();
        // Runs queued main-thread work, such as the fragment commit, before recreating; without it
        // no "picker" fragment would exist to be restored.
        ShadowLooper.idleMainLooper();
        // recreate swaps in a new instance, so w is not the activity that showed the picker.
        LoginWebViewActivity w = c.recreate().get();
        assertTrue(w.getSupportFragmentManager().findFragmentByTag("picker") instanceof LoginWebViewActivity.DatePickerFragment);
        WebView web = web(w);
        // A page on the server's own origin is started first, so the cancel comes from the bad
        // payload and not from the origin check.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url() + "/login", null);
        w.success("{not json");
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(w).getResultCode());

        WeiboAuthenticationActivity weibo = start(WeiboAuthenticationActivity.class);
        web = web(weibo);
        // The authorization result arrives as a redirect carrying a code, and intercepting this
        // URL is how the activity receives it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://social-app.example/weibo/authorize?code=refused");
        // The code is checked in the background, so the test waits for the activity to finish.
        waitFor(weibo::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(weibo).getResultCode());
    }

    /**
     * Phone signup: an SMS is requested and a wrong code gives a toast and opens no screen. The
     * right code opens the details form, an empty form is refused, and a filled form with a
     * picture creates the account.
     */
    @Test
    public void phoneSignupChecksTheCodeAndTheForm() throws Exception {
        StubServer server = TestServer.start();
        GetStartedActivity g = start(GetStartedActivity.class);
        // Both buttons are on the start screen: signup first, then phone signup.
        PhoneVerificationActivity p = follow(click(click(g, R.id.login_welcome_signup), R.id.login_phone_signup), PhoneVerificationActivity.class);
        type(p, R.id.et_phone_number, "13800138000");
        click(p, R.id.btn_send_sms);
        // The server keeps the code it would have texted to the +86 number, and the test reads it
        // back from there.
        waitFor(() -> server.smsCode("+86", "13800138000") != null);
        String code = server.smsCode("+86", "13800138000");
        // Types a code that is sure to differ from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        type(p, R.id.et_verification_code, code.equals("000000") ? "111111" : "000000");
        waitFor(() -> p.findViewById(R.id.next) != null && p.findViewById(R.id.next).isEnabled());
        click(p, R.id.next);
        waitFor(() -> p.getString(R.string.phone_invalid_confirmation_code).equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code must not start any activity.
        assertNull(shadowOf(p).peekNextStartedActivity());
        click(type(p, R.id.et_verification_code, code), R.id.next);
        SignupAccountDetailsActivity d = follow(p, SignupAccountDetailsActivity.class);
        click(d, R.id.btn_done);
        // Done with empty fields fails with the missing-fields toast before any picture is asked
        // for.
        assertEquals(d.getString(R.string.signup_details_error_missing_fields), ShadowToast.getTextOfLatestToast());
        fillForm(d, "Lin", "lin@test.org");
        pickPicture(d);
        click(d, R.id.btn_done);
        // The result chain runs from details to phone verification to the start screen.
        assertTrue(returnResult(returnResult(d, p), g).isFinishing());
        assertEquals("Lin", me().get("given_name").getAsString());
        landsInMain(p);
    }

    /**
     * Weibo signup: the server holds a Weibo user with an email and a picture. After authorization
     * the start screen opens a details form that already has both. The same Weibo result given to
     * a fresh start screen later logs into the account that was created, instead of signing up
     * again.
     */
    @Test
    public void weiboSignupLinksTheAccountThatTheSameWeiboThenLogsInto() throws Exception {
        StubServer server = TestServer.start();
        // createWeiboUser returns the uid, and weiboCode turns that uid into the code the redirect
        // carries.
        String uid = server.createWeiboUser("f", "wei@test.org", jpeg());
        GetStartedActivity g = start(GetStartedActivity.class);
        WeiboAuthenticationActivity w = follow(click(click(g, R.id.login_welcome_signup), R.id.login_weibo_signup), WeiboAuthenticationActivity.class);
        WebView web = web(w);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://social-app.example/weibo/authorize?code=" + server.weiboCode(uid));
        // The Weibo screen's result goes straight to the start screen, which opens the details
        // form itself.
        SignupAccountDetailsActivity d = follow(returnResult(w, g), SignupAccountDetailsActivity.class);
        assertEquals("wei@test.org", text(d, R.id.et_email));
        // The picture comes from the Weibo profile, so this path skips pickPicture.
        assertNotNull(fragment(d).getSignupProcess().getProfilePicturePath());
        // A null email keeps the email filled in from Weibo.
        fillForm(d, "Wei", null);
        click(d, R.id.btn_done);
        returnResult(d, g);
        String userId = me().get("id").getAsString();
        landsInMain(g);

        TestServer.logIn(null);
        GetStartedActivity again = start(GetStartedActivity.class);
        Intent weibo = next(click(click(again, R.id.login_welcome_signup), R.id.login_weibo_signup));
        // Replays the Weibo screen's first result intent instead of driving the web view again;
        // the start screen must log in as userId.
        shadowOf(again).receiveResult(weibo, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        landsInMain(again);
        assertEquals(userId, P1Application.getInstance().getAuthData().user_id);
    }

    /**
     * Email signup reached from the login screen: a taken email shows an inline error and does not
     * log in, and changing the email completes signup.
     */
    @Test
    public void emailSignupFromLoginRefusesATakenEmail() throws Exception {
        TestServer.signUp("taken@test.org", "secret", "Ta", "Ken");
        GetStartedActivity g = start(GetStartedActivity.class);
        LoginActivity l = follow(click(g, R.id.login_welcome_login), LoginActivity.class);
        SignupAccountDetailsActivity d = follow(click(l, R.id.login_email_signup), SignupAccountDetailsActivity.class);
        fillForm(d, "Mia", "taken@test.org");
        pickPicture(d);
        click(d, R.id.btn_done);
        // This error appears in tv_email_error, not as a toast.
        waitFor(() -> d.getString(R.string.signup_details_error_email_taken).equals(text(d, R.id.tv_email_error)));
        assertFalse(P1Application.getInstance().isLoggedIn());
        // The picture is already chosen, so a single Done finishes signup.
        click(type(d, R.id.et_email, "mia@test.org"), R.id.btn_done);
        assertTrue(returnResult(returnResult(d, l), g).isFinishing());
        assertEquals("Mia", me().get("given_name").getAsString());
        landsInMain(l);
    }

    /**
     * MigrationAccountCreator is run twice with the same data. The first run must report
     * startMainActivity, the second EMAIL_TAKEN, and the server must keep the first account.
     */
    @Test
    public void migrationCreatorCreatesTheAccountOnceForAnEmail() {
        TestServer.start();
        // Records callbacks in order: "created" for success, the failure reason otherwise.
        final List<Object> outcomes = new ArrayList<>();
        AccountCreationCallback callback = new AccountCreationCallback() {
            public void showLoading() { }
            public void hideLoading() { }
            public void startSignupFollowing() { }
            public void startMainActivity() { outcomes.add("created"); }
            public void failedAccountCreation(AccountCreationFailure reason) { outcomes.add(reason); }
        };
        // The app has no migration screen: a process whose account creation is the migration call.
        SignupProcess migration = new EmailProcess(null) {
            @Override public void createAccount(AccountCreationCallback cb) {
                // data holds the values set through the setters below; the creator runs on an
                // AsyncTaskLogicRunner and reports through cb.
                new MigrationAccountCreator().initiate(data, NetworkUtilities.getNonAuthNetwork(), cb).runOn(new AsyncTaskLogicRunner());
            }
        };
        migration.setGivenName("Max");
        migration.setSurname("Moved");
        migration.setEmail("max@test.org");
        migration.setPassword("secret1");
        migration.createAccount(callback);
        // Waiting here makes the second request go out only after the account exists.
        waitFor(() -> outcomes.size() == 1);
        migration.createAccount(callback); // the same email again
        waitFor(() -> outcomes.size() == 2);
        assertEquals(List.of("created", AccountCreationCallback.AccountCreationFailure.EMAIL_TAKEN), outcomes);
        assertEquals("Max", me().get("given_name").getAsString());
    }

    /**
     * setup takes the activity through create, start and resume, so its views can be clicked.
     */
    private static <T extends Activity> T start(Class<T> type) { return Robolectric.buildActivity(type).setup().get(); }

    /**
     * Returns the activity so calls chain, as in click(click(g, a), b).
     */
    private static <T extends Activity> T click(T activity, int id) {
        activity.findViewById(id).performClick();
        return activity;
    }

    /**
     * Sets the text directly and returns the activity for chaining.
     */
    private static <T extends Activity> T type(T activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        return activity;
    }

    /** The web page that the login or Weibo screen shows as its whole content. */
    private static WebView web(Activity activity) {
        // Takes the first child of the content root, which must be the WebView or the cast fails.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(Activity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /**
     * Waits because activities are often started after background work; getNextStartedActivity
     * consumes the intent, so the next call sees the one after it.
     */
    private static Intent next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Builds the activity from the intent that was started, so its extras reach it.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to finish with RESULT_OK and hands the result to its parent; answers the parent. */
    private static Activity returnResult(Activity child, Activity parent) {
        // Fails unless the child finished with RESULT_OK.
        waitFor(child::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        // receiveResult finds the request by the intent the parent started, which is the child's
        // own launching intent.
        shadowOf(parent).receiveResult(child.getIntent(), Activity.RESULT_OK, shadowOf(child).getResultIntent());
        return parent;
    }

    /** The activity opened the main screen, which stays open since the app is logged in. */
    private static void landsInMain(Activity from) {
        Intent intent = next(from);
        // Resolving the intent through the package manager also matches an intent that names main
        // by action rather than by component.
        assertEquals(MainActivity.class.getName(), from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Main must stay open once it has been built and set up.
        assertFalse(Robolectric.buildActivity(MainActivity.class, intent).setup().get().isFinishing());
    }

    private static SignupAccountDetailsFragment fragment(SignupAccountDetailsActivity d) {
        return (SignupAccountDetailsFragment) d.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Fills the details form: names, an optional email, password, gender and a birthday picked
     * through the DatePickerDialog.
     */
    private static void fillForm(SignupAccountDetailsActivity d, String givenName, String email) {
        type(type(d, R.id.et_signup_givenname, givenName), R.id.et_signup_surname, "Tester");
        if (email != null) type(d, R.id.et_email, email);
        click(click(type(d, R.id.et_password, "secret1"), R.id.rb_male), R.id.tv_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so (1990, 2, 5) is 5 March 1990.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the date-set callback posted by the button click.
        ShadowLooper.idleMainLooper();
    }

    /** Done without a picture asks for one; the gallery gives a JPEG. */
    private static void pickPicture(SignupAccountDetailsActivity d) throws Exception {
        // With no picture, Done opens a prompt; its positive button opens a list whose item 1
        // leads to the gallery, which the asserted ACTION_GET_CONTENT confirms.
        click(d, R.id.btn_done);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = next(d);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(d.getCacheDir(), "picked.jpg");
        // Writes a real JPEG into the cache dir and returns its file Uri as the gallery result.
        Files.write(picked.toPath(), jpeg());
        shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image is handled in the background, and the path is set only when that
        // finishes.
        waitFor(() -> fragment(d).getSignupProcess().getProfilePicturePath() != null);
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 60 by 60 RGB image; the type has no alpha, which ImageIO's JPEG writer cannot write.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The first user in data.users of GET me, read with whatever AuthData is current.
     */
    private static JsonObject me() {
        return call(P1Application.getInstance().getAuthData(), "GET", "me", null)
                .getAsJsonObject("data").getAsJsonArray("users").get(0).getAsJsonObject();
    }
}
