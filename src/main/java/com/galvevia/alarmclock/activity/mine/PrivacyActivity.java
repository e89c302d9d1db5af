/*
 * Privacy settings screen with a single switch, which only shows a toast when it is toggled, and a
 * back button handled through onClick.
 */
package com.galvevia.alarmclock.activity.mine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;

/**
 * 隐私设置
 */

public class PrivacyActivity extends BaseActivity{

    private Switch addMeAsFriend_Switch_Privacy;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor mEditor;

    private boolean CloseRemindNewMessage;

    @Override
    protected int getContentView() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addMeAsFriend_Switch_Privacy= (Switch) findViewById(R.id.addMeAsFriend_Switch_Privacy);

        // The listener only shows a toast for each state. Nothing here stores the switch state.
        addMeAsFriend_Switch_Privacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    Toast.makeText(getBaseContext(),"\u5f00\u542f",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getBaseContext(),"\u5173\u95ed",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Public, with a single View parameter, which is the signature Android needs for click
     * handlers named in a layout. Only return_Privacy is handled: it closes the screen with a fade
     * transition.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.return_Privacy:
                finish();
                overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
                break;
                default:break;
        }
    }
}
