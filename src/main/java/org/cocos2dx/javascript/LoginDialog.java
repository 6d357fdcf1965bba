/*
 * Provides the login and registration form and the routing that runs after login. show() displays
 * the form only when no token is stored; otherwise it skips straight to getInfo. Both buttons
 * check consent and input, then hash account plus password into an openId and send only that
 * value. A successful login stores the returned token, closes the form and calls getInfo. getInfo
 * asks the server for the user's flags and opens FcmDialog, YoungDialog or BackDialog. The
 * isLoading flag is shared by both buttons, so only one register or login request runs at a time.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lyzpt.feitianshu.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class LoginDialog extends Dialog {

    Activity activity;
    /**
     * Set just before a request is sent and cleared in both its success and fail callbacks; it is
     * never set on a validation failure, so it cannot stay stuck.
     */
    boolean isLoading = false;

    public LoginDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.activity = (Activity) context;
    }

    /**
     * Static so that FcmDialog and show() can route without a form instance. The checks run in
     * order: hasFcm 0 opens FcmDialog whatever isYoung holds; otherwise isYoung 1 opens
     * YoungDialog; otherwise BackDialog. For example, hasFcm 1 with isYoung 0 opens BackDialog.
     */
    public static void getInfo(Context context) {
        Util.request(context, "/user/get-info", null, new Util.RequestCallback() {
            @Override
            public void success(Map<String, Object> body) {
                Map<String, Object> data = (Map<String, Object>) body.get("data");
                // Both keys must be present and hold Integer values, or the cast and unboxing
                // throw before any dialog opens.
                int hasFcm = (int) data.get("hasFcm");
                int isYoung = (int) data.get("isYoung");

                Dialog dialog;
                if (hasFcm == 0) {
                    // FcmDialog casts this context to Activity, so callers must pass an Activity.
                    dialog = new FcmDialog(context);
                } else if (isYoung == 1){
                    dialog = new YoungDialog(context);
                } else {
                    dialog = new BackDialog(context);
                }

                dialog.show();
            }

            @Override
            public void fail(String errMsg) {}
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉 title 栏目
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_dialog);
        // NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports those touches to the dialog as ACTION_OUTSIDE events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH );


        findViewById(R.id.r12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on top of the form without dismissing it.
                new R12Dialog(activity).show();
            }
        });

        EditText account = findViewById(R.id.account);
        EditText password = findViewById(R.id.password);
        Button register = findViewById(R.id.register);
        Button login = findViewById(R.id.login);
        TextView agreement = findViewById(R.id.agreement);
        TextView privacy = findViewById(R.id.privacy);
        CheckBox checkBox = findViewById(R.id.checkbox);

        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page in an external app through ACTION_VIEW, leaving the dialog in
                // place.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game-portal.example/terms_agreement.html"));
                activity.startActivity(browser);
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game-portal.example/terms_privacy.html"));
                activity.startActivity(browser);
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载中
                if (isLoading) {
                    return;
                }

                // 未阅读用户协议和隐私政策
                if (!checkBox.isChecked()) {
                    Util.showToast(activity, "请先阅读隐私政策和用户协议");
                    return;
                }

                String a = account.getText().toString();
                String p = password.getText().toString();
                if (TextUtils.isEmpty(a) || TextUtils.isEmpty(p)) {
                    Util.showToast(activity, "请输入账号密码");
                    return;
                }

                // The accepted account length is 8 to 12 characters inclusive, so 7 or 13
                // characters are rejected.
                if (a.length() > 12 || a.length() < 8) {
                    Util.showToast(activity, "账号必须在8-12位之间");
                    return;
                }

                if (password.length() < 6) {
                    Util.showToast(activity, "密码至少为6位");
                    return;
                }

                String openId;
                try {
                    // The same account and password always give the same openId, which is why
                    // register and login can share this value as the key.
                    openId = Util.md5(a + p);
                } catch (NoSuchAlgorithmException err) {
                    // Shows the exception's message and sends nothing.
                    Util.showToast(activity, err.getMessage());
                    return;
                }

                Map<String, Object> params = new HashMap<>();
                params.put("openId", openId);

                isLoading = true;
                Util.request(activity, "/user/register", params, new Util.RequestCallback() {
                    @Override
                    public void success(Map<String, Object> body) {
                        // Registration does not log in; the user still has to tap the login
                        // button.
                        Util.showToast(activity, "注册成功");
                        isLoading = false;
                    }

                    @Override
                    public void fail(String errMsg) {
                        // Only the guard is reset here; errMsg is not shown by this dialog.
                        isLoading = false;
                    }
                });
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载中
                if (isLoading) {
                    return;
                }

                // 未阅读用户协议和隐私政策
                if (!checkBox.isChecked()) {
                    Util.showToast(activity, "请先阅读隐私政策和用户协议");
                    return;
                }

                String a = account.getText().toString();
                String p = password.getText().toString();
                if (TextUtils.isEmpty(a) || TextUtils.isEmpty(p)) {
                    Util.showToast(activity, "请输入账号密码");
                    return;
                }

                if (a.length() > 12 || a.length() < 8) {
                    Util.showToast(activity, "账号必须在8-12位之间");
                    return;
                }

                if (password.length() < 6) {
                    Util.showToast(activity, "密码至少为6位");
                    return;
                }

                String openId;
                try {
                    openId = Util.md5(a + p);
                } catch (NoSuchAlgorithmException err) {
                    Util.showToast(activity, err.getMessage());
                    return;
                }

                Map<String, Object> params = new HashMap<>();
                params.put("openId", openId);

                isLoading = true;
                Util.request(activity, "/user/login", params, new Util.RequestCallback() {
                    @Override
                    public void success(Map<String, Object> body) {
                        Map<String, Object> data = (Map<String, Object>) body.get("data");
                        // Storing the token makes later show() calls skip the form and route
                        // directly.
                        Util.setToken(activity, (String) data.get("token"));
                        isLoading = false;
                        // The form is closed before routing, so the dialog that getInfo opens
                        // replaces it instead of stacking over it.
                        dismiss();
                        getInfo(activity);
                    }

                    @Override
                    public void fail(String errMsg) {
                        isLoading = false;
                    }
                });
            }
        });
    }

    @Override
    public void show() {
        // Any stored token bypasses the form entirely, so this dialog itself never appears for a
        // logged-in user.
        if (Util.getToken(activity) == null) {
            super.show();
        } else {
            getInfo(activity);
        }
    }
}
