/*
 * Supplies rows for local audio entries and reuses row views through a ViewHolder. A row shows its
 * pinyin letter as a header only when it is the first entry in the list with that initial.
 * getPositionForSelection finds that first entry by scanning from the top, and returns -1 when no
 * entry matches.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.LocalAudioInfo;

import java.util.List;

/**
 * Rows of local audio files sorted by pinyin. The first row of each letter shows that letter.
 */
public class LocalAudioAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<LocalAudioInfo> list;

    /**
     * The list is held by reference and must not be null, because getCount reads its size
     * directly.
     */
    public LocalAudioAdapter(Context context, List<LocalAudioInfo> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row looks up its two text views once and stores them in the tag; a recycled row
        // gets them back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.local_audio_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.letter = (TextView) convertView.findViewById(R.id.catalog_LocalAudio);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title_LocalAudio);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        LocalAudioInfo info = list.get(position);
        //该字母首次出现的位置显示字母
        if (position == getPositionForSelection(info.getFirstPinYin().charAt(0))) {
            viewHolder.letter.setVisibility(View.VISIBLE);
            viewHolder.letter.setText(info.getFirstPinYin());
        } else {
            // The header has to be hidden explicitly, because a recycled view may still have it
            // visible from an earlier row.
            viewHolder.letter.setVisibility(View.GONE);
        }
        viewHolder.title.setText(info.getTitle());
        return convertView;
    }

    /**
     * 第一个首字母为section的位置，没有则返回-1
     */
    public int getPositionForSelection(int section) {
        for (int i = 0; i < list.size(); i++) {
            // The char is widened to int before the comparison, so passing a char as section
            // works.
            if (list.get(i).getFirstPinYin().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    static class ViewHolder {
        TextView letter;
        TextView title;
    }
}
