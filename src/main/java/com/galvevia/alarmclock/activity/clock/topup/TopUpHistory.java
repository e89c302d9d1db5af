/*
 * Shows the top-up history as an expandable list in which each group holds a list of records. The
 * data is built locally: three groups with one, two and three entries, and every entry is the same
 * default-constructed GoldTopUpHistoryData object.
 */
package com.galvevia.alarmclock.activity.clock.topup;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseFragment;
import com.galvevia.alarmclock.adapter.MyExpandableListView_GoldTopUpHistory;
import com.galvevia.alarmclock.bean.GoldTopUpHistoryData;

import java.util.ArrayList;
import java.util.List;

public class TopUpHistory extends BaseFragment {

    private View view;

    private ExpandableListView expandableListView;
    /**
     * The outer list holds the groups; each inner list holds the children of one group, in the
     * form the adapter receives.
     */
    private List<ArrayList<GoldTopUpHistoryData>> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.topuphistory, null);

        initialize();

        // Fills list before the adapter is created, so the adapter has all three groups when the
        // list first binds.
        getData();

        expandableListView.setCacheColorHint(Color.TRANSPARENT);   // 缓存颜色设为透明
        expandableListView.setAdapter(new MyExpandableListView_GoldTopUpHistory(getActivity(), list));

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning false marks the child click as not handled, so the list's default
                // click handling still applies.
                return false;
            }
        });

        return view;
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Builds groups of size 1, 2 and 3; one instance is added six times, so a change to it
        // shows in every row.
        ArrayList<GoldTopUpHistoryData> GoldTopUpHistoryData_List01 = new ArrayList<>();
        ArrayList<GoldTopUpHistoryData> GoldTopUpHistoryData_List02 = new ArrayList<>();
        ArrayList<GoldTopUpHistoryData> GoldTopUpHistoryData_List03 = new ArrayList<>();
        GoldTopUpHistoryData goldTopUpHistoryData01 = new GoldTopUpHistoryData();

        GoldTopUpHistoryData_List01.add(goldTopUpHistoryData01);
        GoldTopUpHistoryData_List02.add(goldTopUpHistoryData01);
        GoldTopUpHistoryData_List02.add(goldTopUpHistoryData01);
        GoldTopUpHistoryData_List03.add(goldTopUpHistoryData01);
        GoldTopUpHistoryData_List03.add(goldTopUpHistoryData01);
        GoldTopUpHistoryData_List03.add(goldTopUpHistoryData01);

        list.add(GoldTopUpHistoryData_List01);
        list.add(GoldTopUpHistoryData_List02);
        list.add(GoldTopUpHistoryData_List03);
    }

    /**
     * Needs view to be inflated first, since the lookup goes through it.
     */
    private void initialize() {
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView_TopUpHistory);
    }

}
