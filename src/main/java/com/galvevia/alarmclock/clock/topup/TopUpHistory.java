package com.galvevia.alarmclock.clock.topup;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.MyExpandableListView_GoldTopUpHistory;
import com.galvevia.alarmclock.bean.GoldTopUpHistoryData;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值历史记录
 */
public class TopUpHistory extends Fragment {

	private View view;
	
	private ExpandableListView expandableListView;		//历史记录表

	private List<ArrayList<GoldTopUpHistoryData>> list = new ArrayList<ArrayList<GoldTopUpHistoryData>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.topuphistory, null);
		
		initialize();
		
		getData();
		
		expandableListView.setCacheColorHint(Color.TRANSPARENT);
		expandableListView.setAdapter(new MyExpandableListView_GoldTopUpHistory(getActivity(), list));
		
		//当子项被单击时
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			/**
			 * @param parent				The ExpandableListConnector where the click happened
			 * @param v					The view within the expandable list/ListView that was clicked
			 * @param groupPosition		The group position that contains the child that was clicked
			 * @param childPosition		The child position within the group
			 * @param id
			 * @return					True if the click was handled
			 */
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				return false;
			}
		});
		
		return view;
	}
	
	/**
	 * 获取数据，临时造数据测试
	 */
	private void getData(){
		ArrayList<GoldTopUpHistoryData> GoldTopUpHistoryData_List01 = new ArrayList<GoldTopUpHistoryData>();  
		ArrayList<GoldTopUpHistoryData> GoldTopUpHistoryData_List02 = new ArrayList<GoldTopUpHistoryData>();  
		ArrayList<GoldTopUpHistoryData> GoldTopUpHistoryData_List03 = new ArrayList<GoldTopUpHistoryData>();  
		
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
	
	private void initialize(){
		expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView_TopUpHistory);
	}

}
