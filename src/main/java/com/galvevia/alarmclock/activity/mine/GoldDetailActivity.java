/*
 * Shows a gold detail list through its adapter and closes when the return button is tapped.
 */
package com.galvevia.alarmclock.activity.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_GoldDetail;
import com.galvevia.alarmclock.bean.Gold;

import java.util.ArrayList;
import java.util.List;

public class GoldDetailActivity extends BaseActivity{

    private ListView listView_GoldDetail;

    private MyListViewAdapter_GoldDetail myListViewAdapterGoldDetail;

    private List<Gold> goldList = new ArrayList<>();
    @Override
    protected int getContentView() {
        return R.layout.activity_gold_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView_GoldDetail = (ListView) findViewById(R.id.listView_GoldDetail);
        // The list holds one new Gold object, so the adapter has exactly one row.
        goldList.add(new Gold());
        myListViewAdapterGoldDetail = new MyListViewAdapter_GoldDetail(this, goldList);
        listView_GoldDetail.setAdapter(myListViewAdapterGoldDetail);
    }

    /**
     * Only the return button's id is handled; any other view id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_GoldDetail:
                finish();
                break;
        }
    }
}
