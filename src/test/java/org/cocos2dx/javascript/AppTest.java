/*
 * Robolectric tests drive the login, real-name and notice dialogs of a freshly built activity
 * against the in-memory UserServer, which is started once on port 18080. The helpers always act on
 * the latest dialog, so steps must follow the order in which dialogs appear. Replies come back
 * through a worker thread and a posted callback, so checks poll with await, which runs the main
 * looper. The server keeps its accounts across tests, so tests that register use distinct account
 * names.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import com.lyzpt.feitianshu.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import server.UserServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    AppActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        UserServer.start(18080);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), running posted main-thread tasks each round,
     * then fails the test if the condition is still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(toast()));
    }

    static void awaitShown(Class<?> type) throws InterruptedException {
        // Checks isShowing too, since a dismissed dialog can remain the latest one.
        await(() -> type.isInstance(latest()) && latest().isShowing());
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(int id, String text) {
        ((EditText) latest().findViewById(id)).setText(text);
    }

    static void click(int id) {
        latest().findViewById(id).performClick();
    }

    /**
     * Ticks the agreement box first, because inputChecks shows that login is refused without it.
     */
    static void signIn(String account, String password, int button) {
        ((CheckBox) latest().findViewById(R.id.checkbox)).setChecked(true);
        type(R.id.account, account);
        type(R.id.password, password);
        click(button);
    }

    static void submit(String id) {
        type(R.id.name, "张三");
        type(R.id.id, id);
        click(R.id.submit);
    }

    static void press() throws InterruptedException {
        // Keeps a reference to this dialog, because pressing may open a new one that then becomes
        // the latest.
        Dialog dialog = latest();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
    }

    /**
     * Registers, logs in, waits for FcmDialog and submits the given ID number with a fixed name; a
     * blank ID is caught before any request is sent.
     */
    static void realName(String account, String id) throws InterruptedException {
        signIn(account, "secret", R.id.register);
        awaitToast("注册成功");
        signIn(account, "secret", R.id.login);
        awaitShown(FcmDialog.class);
        submit(id);
    }

    @Test
    public void startShowsLoginOrGoesToRouteWithToken() throws Exception {
        awaitShown(LoginDialog.class);
        Util.setToken(activity, "old");
        // A second activity holding a token the server never issued should get the not-logged-in
        // toast and open no further dialog.
        Robolectric.buildActivity(AppActivity.class).setup();
        awaitToast("请先登录");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void inputChecks() {
        click(R.id.login);
        assertEquals("请先阅读隐私政策和用户协议", toast());
        signIn("", "", R.id.login);
        assertEquals("请输入账号密码", toast());
        // Seven characters is one short of the 8 to 12 account length, and five is one short of
        // the six-character password minimum.
        signIn("1234567", "123456", R.id.register);
        assertEquals("账号必须在8-12位之间", toast());
        signIn("12345678", "12345", R.id.login);
        assertEquals("密码至少为6位", toast());
    }

    @Test
    public void registerLoginAndLogout() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
        LoginDialog login = (LoginDialog) latest();
        signIn("player01", "secret", R.id.register);
        awaitToast("注册成功");
        signIn("player01", "secret", R.id.register);
        awaitToast("账号已存在");
        // The same account with a different password must be rejected.
        signIn("player01", "secret2", R.id.login);
        awaitToast("账号或密码错误");
        signIn("player01", "secret", R.id.login);
        awaitShown(FcmDialog.class);
        assertFalse(login.isShowing());
        click(R.id.logout);
        assertNull(Util.getToken(activity));
        awaitShown(LoginDialog.class);
    }

    @Test
    public void realNameRoutesAdultsAndMinors() throws Exception {
        realName("player02", "");
        assertEquals("请输入姓名和身份证号", toast());
        // Its birth-date digits form no real day, so date parsing fails on the server and the ID
        // is rejected.
        submit("110101199002301234");
        awaitToast("身份证号格式错误");
        // The birth date is exactly 17 years before today, so adding 18 years still lands in the
        // future and the server flags a minor.
        submit("110101" + LocalDate.now().minusYears(17).toString().replace("-", "") + "1234");
        awaitShown(YoungDialog.class);
        press();
        assertNull(Util.getToken(activity));
        awaitShown(LoginDialog.class);
        // This ID carries an adult birth year, so the welcome-back notice appears instead.
        realName("player03", "110101199001011234");
        awaitShown(BackDialog.class);
        press();
    }

    @Test
    public void ratingNoticeAndLinks() throws Exception {
        click(R.id.agreement);
        // Both links should open as view intents for the terms and privacy pages.
        assertEquals("https://www.game-portal.example/terms_agreement.html", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.privacy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.game-portal.example/terms_privacy.html", intent.getDataString());
        click(R.id.r12);
        awaitShown(R12Dialog.class);
        press();
    }
}
