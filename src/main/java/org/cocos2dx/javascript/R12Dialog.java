/*
 * Builds a notice that the game suits ages 12 and up; outside taps don't close it, and its one
 * button just dismisses it.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.Context;

public class R12Dialog extends AlertDialog {

    public R12Dialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        setMessage("适龄提示：本游戏适合12周岁以上的玩家进入");
        setButton(BUTTON_POSITIVE, "我知道了", (OnClickListener) null);
    }
}
