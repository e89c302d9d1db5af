/*
 * Lets the user edit their nickname: the field starts with the "nickname" intent extra, saving
 * non-empty text writes it into the static PersonInformation_Activity.nickname and closes, and
 * returning closes without changes.
 */
package com.galvevia.alarmclock.mine.person_information;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvevia.alarmclock.R;

public class ModifyNickname_Activity extends Activity implements View.OnClickListener{
	
	private EditText editText_ModifyNickname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_nickname);
		
		editText_ModifyNickname = (EditText) findViewById(R.id.editText_ModifyNickname);
		editText_ModifyNickname.setText(this.getIntent().getStringExtra("nickname"));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
		case R.id.return_ModifyNickname:
			finish();
			
			break;
			
		case R.id.save_ModifyNickname:
			// Empty text shows a toast and keeps the screen open; whitespace-only text is not
			// empty here and is saved.
			if(TextUtils.isEmpty(editText_ModifyNickname.getText()))
				Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			else{
				PersonInformation_Activity.nickname = editText_ModifyNickname.getText().toString();
				
				finish();
			}
			
			break;
		}
	}
}
