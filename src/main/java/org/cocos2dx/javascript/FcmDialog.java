/*
 * Collects the user's name and ID number, submits them to the server, and on success hands control
 * back to the post-login routing in LoginDialog.getInfo. It also offers a logout button that
 * clears the stored token and reopens the login form. The dialog cannot be dismissed by tapping
 * outside, so the user must either submit or log out.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lyzpt.feitianshu.R;

import java.util.HashMap;
import java.util.Map;

public class FcmDialog extends Dialog {

    Activity activity;

    public FcmDialog(Context context) {
        super(context);
        // The cast means the context must be an Activity, or construction throws
        // ClassCastException.
        this.activity = (Activity) context;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fcm_dialog);

        Button logout = findViewById(R.id.logout);
        Button submit = findViewById(R.id.submit);
        EditText name = findViewById(R.id.name);
        EditText id = findViewById(R.id.id);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A null token is what makes LoginDialog.show display the form; with a token still
                // stored, the new LoginDialog would route straight to getInfo instead.
                Util.setToken(activity, null);
                new LoginDialog(activity).show();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String n = name.getText().toString();
                String i = id.getText().toString();

                // Both fields only need to be non-empty; the ID's format is not checked here.
                if (TextUtils.isEmpty(n) || TextUtils.isEmpty(i) ||
                    n.length() == 0 || i.length() == 0  ) {
                    Util.showToast(activity, "请输入姓名和身份证号");
                } else {
                    Map<String, Object> params = new HashMap<>();
                    params.put("name", n);
                    params.put("id", i);

                    Util.request(activity, "/user/submit-fcm", params, new Util.RequestCallback() {
                        @Override
                        public void success(Map<String, Object> body) {
                            dismiss();
                            // Re-queries the flags, so a server that now reports hasFcm nonzero
                            // leads to YoungDialog or BackDialog instead of this dialog again.
                            LoginDialog.getInfo(activity);
                        }

                        @Override
                        public void fail(String errMsg) {

                        }
                    });
                }
            }
        });
    }
}
