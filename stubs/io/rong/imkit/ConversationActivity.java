// Stand-in for the Rong IM kit's private-chat screen: shows the chat's title, or the partner's
// name from RongIM's user info when no title was given. No messages are exchanged. Views are
// built in code.
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import io.rong.imlib.model.UserInfo;

public class ConversationActivity extends Activity {
    static final String EXTRA_TARGET_ID = "targetId";
    static final String EXTRA_TITLE = "title";

    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = new TextView(this);
        title.setTextSize(20);
        title.setPadding(24, 24, 24, 24);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        setContentView(title);
        final String targetId = getIntent().getStringExtra(EXTRA_TARGET_ID);
        if (TextUtils.isEmpty(title.getText()) && targetId != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final UserInfo info = RongIM.getInstance().getUserInfo(targetId);
                    if (info != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                title.setText(info.getName());
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
