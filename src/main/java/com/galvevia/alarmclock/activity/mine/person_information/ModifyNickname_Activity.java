/*
 * Lets the user edit a nickname. The field starts with the "nickname" intent extra, and the return
 * view closes without saving. The save view rejects empty text with a toast; otherwise it writes
 * the text into PersonInformation_Activity's static nickname and closes.
 */
package com.galvevia.alarmclock.activity.mine.person_information;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;

/**
 * 修改昵称
 */
public class ModifyNickname_Activity extends BaseActivity implements View.OnClickListener{

    private EditText editText_ModifyNickname;
    @Override
    protected int getContentView() {
        return R.layout.modify_nickname;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        editText_ModifyNickname = (EditText) findViewById(R.id.editText_ModifyNickname);
        editText_ModifyNickname.setText(getIntent().getStringExtra("nickname"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.return_ModifyNickname:
                finish();
                break;
            case R.id.save_ModifyNickname:
                // isEmpty is true only for null or zero-length text, so a nickname made of spaces
                // is accepted; on empty, the break keeps the screen open.
                if (TextUtils.isEmpty(editText_ModifyNickname.getText())){
                    Toast.makeText(ModifyNickname_Activity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The new value is passed through a static field rather than setResult, so it
                // stays after this activity finishes.
                PersonInformation_Activity.nickname = editText_ModifyNickname.getText().toString();
                finish();
                break;
        }
    }
}
