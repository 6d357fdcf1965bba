/*
 * Builds a welcome-back notice shown after real-name verification; outside taps don't close it,
 * and its one button just dismisses it.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.Context;

public class BackDialog extends AlertDialog {

    public BackDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        setMessage("欢迎回来，实名认证已完成");
        setButton(BUTTON_POSITIVE, "进入游戏", (OnClickListener) null);
    }
}
