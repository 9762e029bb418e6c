package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.ixberia.client.base.App;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ui.activity.FeedBackAtivity;
import com.ixberia.client.ui.activity.LoginActivity;
import com.ixberia.client.ui.activity.LoginInfoActivity;
import com.ixberia.client.ui.activity.PhoneVerificaionActivity;
import com.ixberia.client.ui.activity.RegisterActivity;
import com.ixberia.client.ui.activity.ResetPasswdActivity;
import com.ixberia.client.utils.MRadarRestClient;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTestBase {

    /** Creates a password account on the stub server through its API. */
    private static void registerOnServer(String phone, String passwd) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/useregisters").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("phone_num=" + phone + "&passwd=" + passwd).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static LoginActivity login(String phone, String passwd) throws Exception {
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.edit_phone, phone);
        type(a, R.id.edit_password, passwd);
        click(a, R.id.tv_login);
        return a;
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String string(int id) {
        return App.getInstance().getString(id);
    }

    @Test
    public void loginWithPhoneAndPassword() throws Exception {
        registerOnServer("13900000001", "secret1");
        final LoginActivity a = login("13900000001", "secret1");
        waitFor(() -> a.isFinishing());
        assertFalse(LoginInfo.UID.isEmpty());
        assertEquals("13900000001", LoginInfo.NAME);
        assertSame(AVIMClient.getInstance(LoginInfo.UID), IM.getInstance().getAVIMClient());
        waitFor(() -> IM.getInstance().isConnect());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        registerOnServer("13900000002", "secret2");
        final LoginActivity a = login("13900000002", "");
        assertEquals(string(R.string.register_empty), toast());
        type(a, R.id.edit_password, "wrong");
        click(a, R.id.tv_login);
        waitFor(() -> toast().startsWith("登录失败"));
        assertEquals("登录失败:11", toast());
        assertFalse(a.isFinishing());
        assertTrue(LoginInfo.UID.isEmpty());

        // No server to answer: the failure is told, and the screen stays.
        System.setProperty(MRadarRestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            ShadowToast.reset();
            click(a, R.id.tv_login);
            waitFor(() -> string(R.string.dofail).equals(toast()));
            assertFalse(a.isFinishing());
        } finally {
            System.setProperty(MRadarRestClient.SERVER_PROPERTY, server.url());
        }
    }

    @Test
    public void qqLoginTakesNameFromPlatform() throws Exception {
        ShareSDK.getPlatform(App.getInstance(), QQ.NAME).getDb()
                .putAccount("qq-openid-1", "小明", "http://qq.example/icon.png", "m");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.tv_qq);
        waitFor(() -> a.isFinishing());
        assertFalse(LoginInfo.UID.isEmpty());
        assertEquals("小明", LoginInfo.NAME);
        assertEquals("http://qq.example/icon.png", LoginInfo.ICON);
    }

    @Test
    public void registerWithSmsCodeThenEditProfile() throws Exception {
        final RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.edit_phone, "13900000003");
        click(a, R.id.tv_verification);
        type(a, R.id.edit_ver, AVOSCloud.peekSmsCode("13900000003"));
        type(a, R.id.edit_phone, "13900000099"); // edited after the code: the verified number stays
        type(a, R.id.edit_password, "secret3");
        click(a, R.id.tv_register);
        waitFor(() -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginInfoActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(LoginInfo.UID.isEmpty());

        // The profile screen opened after registering: pick an avatar from the gallery, rename, save.
        final LoginInfoActivity info = Robolectric.buildActivity(LoginInfoActivity.class, next).setup().get();
        assertEquals("13900000003", ((EditText) info.findViewById(R.id.edit_name)).getText().toString());
        File png = new File(App.getInstance().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        click(info, R.id.iv_user);
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pics).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        type(info, R.id.edit_name, "新名字");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(info, R.id.topbar_right_btn);
        waitFor(() -> info.isFinishing());
        assertEquals("新名字", LoginInfo.NAME);
        assertTrue(LoginInfo.ICON + " " + toast(), LoginInfo.ICON.startsWith(server.url() + "/files/"));
    }

    @Test
    public void registerRefusesWrongSmsCodeThenTakesTheCodeAfterRecreate() throws Exception {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        final RegisterActivity a = screen.get();
        type(a, R.id.edit_phone, "13900000004");
        click(a, R.id.tv_verification);
        String code = AVOSCloud.peekSmsCode("13900000004");
        type(a, R.id.edit_ver, code.equals("000000") ? "111111" : "000000");
        type(a, R.id.edit_password, "secret4");
        click(a, R.id.tv_register);
        assertTrue(toast().startsWith(string(R.string.dofail)));
        assertFalse(a.isFinishing());

        // The screen is recreated (say, turned) after the code was asked for: the number in the field is checked.
        final RegisterActivity b = screen.recreate().get();
        assertEquals("13900000004", ((EditText) b.findViewById(R.id.edit_phone)).getText().toString());
        type(b, R.id.edit_ver, code);
        click(b, R.id.tv_register);
        waitFor(() -> b.isFinishing());
        assertEquals("13900000004", LoginInfo.NAME);
    }

    @Test
    public void resetPasswordWithSmsCode() throws Exception {
        registerOnServer("13900000005", "oldpass5");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_change_password);
        Intent toVerify = shadowOf(login).getNextStartedActivity();
        ActivityController<PhoneVerificaionActivity> screen = Robolectric.buildActivity(PhoneVerificaionActivity.class, toVerify).setup();
        type(screen.get(), R.id.edit_phone, "13900000005");
        click(screen.get(), R.id.tv_verification);
        final PhoneVerificaionActivity v = screen.recreate().get(); // turned after asking for the code
        type(v, R.id.edit_ver, AVOSCloud.peekSmsCode("13900000005"));
        click(v, R.id.tv_next);
        waitFor(() -> v.isFinishing());
        Intent toReset = shadowOf(v).getNextStartedActivity();
        assertEquals("13900000005", toReset.getStringExtra("phone"));

        final ResetPasswdActivity r = Robolectric.buildActivity(ResetPasswdActivity.class, toReset).setup().get();
        type(r, R.id.edit_pasword1, "sixteen-chars-16");
        type(r, R.id.edit_pasword2, "sixteen-chars-16");
        click(r, R.id.tv_reset);
        assertEquals("密码长度为6到15位", toast()); // the message states the lengths that are taken
        assertFalse(r.isFinishing());
        type(r, R.id.edit_pasword1, "newpass5");
        type(r, R.id.edit_pasword2, "newpass5");
        click(r, R.id.tv_reset);
        waitFor(() -> r.isFinishing());

        final LoginActivity again = login("13900000005", "newpass5");
        waitFor(() -> again.isFinishing());
        assertFalse(LoginInfo.UID.isEmpty());
    }

    @Test
    public void sendFeedback() throws Exception {
        final FeedBackAtivity a = Robolectric.buildActivity(FeedBackAtivity.class).setup().get();
        click(a, R.id.topbar_right_btn);
        assertEquals(string(R.string.feedback_not_null), toast());
        type(a, R.id.edit_content, "搜索不好用");
        type(a, R.id.edit_phone, "qq 12345");
        click(a, R.id.topbar_right_btn);
        waitFor(() -> a.isFinishing());
        assertEquals(string(R.string.feedback_success), toast());
        FeedbackAgent agent = new FeedbackAgent(App.getInstance());
        assertEquals("qq 12345", agent.getUserInfo().getContact().get("plain"));
        assertEquals("搜索不好用", agent.getDefaultConversation().getReplyList().get(0).content);
    }
}
