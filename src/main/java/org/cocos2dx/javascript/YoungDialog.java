/*
 * Builds the notice that minors may not play now; its button signs out by clearing the stored
 * token and reopening the login dialog.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class YoungDialog extends AlertDialog {

    public YoungDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        setMessage("根据防沉迷规定，未成年人当前不可游戏");
        setButton(BUTTON_POSITIVE, "退出登录", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                Util.setToken(context, null);
                new LoginDialog(context).show();
            }
        });
    }
}
