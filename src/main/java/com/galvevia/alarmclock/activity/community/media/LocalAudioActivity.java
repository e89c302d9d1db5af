/*
 * Lists the device's audio files in a searchable, letter-indexed list and opens a tapped file in
 * AudioPlayActivity. onCreate queries the media store once, tags each entry with pinyin, sorts the
 * entries and keeps the result in AudioListCache as the full list. AudioList is what the adapter
 * shows. The search box and the side bar only refill or scroll it, and each filter pass starts
 * again from AudioListCache.
 */
package com.galvevia.alarmclock.activity.community.media;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.community.AudioPlayActivity;
import com.galvevia.alarmclock.adapter.LocalAudioAdapter;
import com.galvevia.alarmclock.bean.LocalAudioInfo;
import com.galvevia.alarmclock.tools.AudioPinyinComparator;
import com.galvevia.alarmclock.tools.PinyinUtils;
import com.galvevia.alarmclock.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalAudioActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        SideBar.OnTouchingLetterChangedListener, TextWatcher {
    private final String TAG = "LocalAudioActivity";
    private MediaPlayer myPlayer;
    private View playMediaInflater;
    private String getImagePath;
    private String saveFilePath;
    private ListView listView;
    private EditText searchAudio;
    private RelativeLayout mRelativeLayout;
    private ImageView playMediaCenterImage;
    private ContentResolver resolver;
    private TextView dialog;
    private LocalAudioAdapter adapter;
    private SideBar sidebar;
    private ProgressBar progressBarAudio;
    private ImageView searchImageViewAudio;

    /**
     * This is the list handed to the adapter. Search code clears and refills this same object
     * instead of assigning a new one, then calls notifyDataSetChanged.
     */
    List<LocalAudioInfo> AudioList = new ArrayList<>();
    /**
     * Holds the full sorted query result, or null when the store had no audio rows; filtering only
     * copies from it.
     */
    List<LocalAudioInfo> AudioListCache = new ArrayList<>();
    @Override
    protected int getContentView() {
        return R.layout.local_audio_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query runs synchronously on the main thread, so this dialog is shown and dismissed
        // within this one call.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载。。。");
        progressDialog.show();
        initView();
        // resolver must be set before getLocalAudio runs, because that method queries through it.
        resolver = getContentResolver();
        AudioListCache = getLocalAudio();
        // A null result means no audio rows, which leaves AudioList empty.
        if (AudioListCache!=null){
            AudioList.addAll(AudioListCache);
        }
        adapter = new LocalAudioAdapter(this,AudioList);
        listView.setAdapter(adapter);
        progressDialog.dismiss();
    }

    void initView() {
        listView = (ListView) findViewById(R.id.audio_list);
        listView.setOnItemClickListener(this);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_audio_list);
        searchAudio = (EditText) findViewById(R.id.search_Audio);
        searchImageViewAudio = (ImageView) findViewById(R.id.search_ImageView_Audio);
        sidebar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);
        sidebar.setTextView(dialog);
        sidebar.setOnTouchingLetterChangedListener(this);
        searchAudio.addTextChangedListener(this);
    }

    //初始化本地的音频列表
    private List<LocalAudioInfo> getLocalAudio() {
        //这个查询功能类似于 ：select * from xxxx
        String[] projection = new String[] {
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DATE_ADDED,
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME
        };
        //uri :本地音频的uri
        //projection ：返回的字段
        //selection ：查询的条件
        //selectionArgs ：查询条件的参数
        //sortOrder ：排序
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Audio.Media.DATE_ADDED);
        // Rows come sorted by DATE_ADDED ascending and are read from the last row backwards, so
        // the list is built newest first. Collections.sort is stable, so entries that compare
        // equal in AudioSort keep that order.
        if (cursor!=null){
            // moveToNext serves only as an emptiness check; an empty cursor falls through to
            // return null.
            if (cursor.moveToNext()) { //判断是否有数据
                List<LocalAudioInfo> audioList = new ArrayList<>();
                cursor.moveToLast();
                do {
                    //获取时长
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    // Clips shorter than 1000 ms are skipped; for example, an 850 ms sound never
                    // reaches the list.
                    if (duration>=1000) {
                        // A row whose name or path cannot be read is logged and skipped, and the
                        // loop goes on.
                        try {
                            //获取音频的名称
                            String audioName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                            //获取音频的路径
                            String audioUrl = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                            LocalAudioInfo info = new LocalAudioInfo(audioUrl, duration, audioName);
                            audioList.add(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }while (cursor.moveToPrevious());//移动到上一条,如果存在则进入循环
                cursor.close(); // 一定要关闭
                return AudioSort(audioList);
            }
        }
        return null;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_RecordListActivity:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the filtered AudioList, so the path is the one for the row as it is
        // currently shown.
        if (AudioList == null || AudioList.size() == 0)
            return;
        saveFilePath = AudioList.get(position).getAudioUrl();
        Intent intent = new Intent(LocalAudioActivity.this, AudioPlayActivity.class);

        Log.i(TAG, "run: saveFilePath: "+saveFilePath);
        intent.putExtra("saveFilePath", saveFilePath);
        startActivity(intent);
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        //该字母首次出现的位置
        int position = adapter.getPositionForSelection(s.charAt(0));
        // Only the first character of the touched letter is used. A result of -1 is treated as no
        // match, and the list does not scroll.
        if (position != -1) {
            listView.setSelection(position);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filtering runs on every text change; the other two watcher callbacks do nothing.
        searchAudio();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void searchAudio() {
        // When there is text, AudioList is rebuilt from the cache and then pruned. An empty box
        // restores the full list and shows the search icon again.
        if (!TextUtils.isEmpty(searchAudio.getText())){
            searchImageViewAudio.setVisibility(View.INVISIBLE);
            //每次都从完整列表重新筛选
            AudioList.clear();
            if (AudioListCache != null) {
                AudioList.addAll(AudioListCache);
            }
            for (int i=0;i<AudioList.size();i++){
                // An entry stays if its lowercased pinyin contains the lowercased query, or if its
                // title contains the query exactly as typed, with case mattering.
                if (!(AudioList.get(i).getPinYin().toLowerCase().contains(searchAudio.getText().toString().toLowerCase()) ||
                        AudioList.get(i).getTitle().contains(searchAudio.getText()))){
                    AudioList.remove(i);
                    // Stepping i back after a removal rechecks the same index, because the next
                    // entry has shifted into it. With [A,B,C] and B removed at i=1, C moves to
                    // index 1 and is tested next.
                    i--;
                }
            }
            adapter.notifyDataSetChanged();
        }else{
            searchImageViewAudio.setVisibility(View.VISIBLE);
            AudioList.clear();
            if (AudioListCache != null) {
                AudioList.addAll(AudioListCache);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 为歌曲设置拼音并排序
     */
    private List<LocalAudioInfo> AudioSort(List<LocalAudioInfo> list){
        //给歌曲标上拼音，做排序
        for (int i = 0; i < list.size(); i++) {
            //获取歌曲拼音
            String pinyin = PinyinUtils.getPingYin(list.get(i).getTitle());
            //获取第一个汉字拼音的首字母（大写）
            String firstLetter = pinyin.substring(0, 1).toUpperCase();
            //赋给歌曲拼音
            LocalAudioInfo mLocalAudioInfo = list.get(i);
            // The full pinyin is kept for search matching, and the first letter is kept for side
            // bar grouping.
            mLocalAudioInfo.setPinYin(pinyin);
            // Only A to Z keep their letter. Any other first character, such as '7' for pinyin
            // "7days", becomes "#".
            if (firstLetter.matches("[A-Z]")) {
                mLocalAudioInfo.setFirstPinYin(firstLetter);
            } else {
                mLocalAudioInfo.setFirstPinYin("#");
            }
        }
        // 根据a-z进行排序
        Collections.sort(list, new AudioPinyinComparator());
        // Entries are tagged and sorted in place, so the returned list is the same object that was
        // passed in.
        return list;
    }
}
