// Stand-in for the app's customised Rong call screen io.rong.imkit.SingleCallActivity: shows the
// peer's name and the seconds the call has lasted, and ends when hung up. The statics keep the
// last call's length in seconds (duration) and how it ended (status: 0 still open or closed
// otherwise, 2 hung up here) for the app to report. Views are built in code.
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SingleCallActivity extends Activity {
    static final String EXTRA_TARGET_ID = "targetId";
    static final String EXTRA_NICKNAME = "nickname";

    public static int duration = 0;
    public static int status = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView time;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            duration++;
            time.setText(String.valueOf(duration));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        duration = 0;
        status = 0;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView name = new TextView(this);
        name.setTextSize(20);
        name.setText(getIntent().getStringExtra(EXTRA_NICKNAME));
        time = new TextView(this);
        time.setText("0");
        Button hangUp = new Button(this);
        hangUp.setText("挂断");
        hangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                status = 2;
                finish();
            }
        });
        root.addView(name);
        root.addView(time);
        root.addView(hangUp);
        setContentView(root);
        handler.postDelayed(tick, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
