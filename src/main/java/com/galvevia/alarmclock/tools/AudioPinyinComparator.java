package com.galvevia.alarmclock.tools;

import com.galvevia.alarmclock.bean.LocalAudioInfo;

import java.util.Comparator;

/**
 * Audio entries whose pinyin starts with A–Z sort first, ordered by full pinyin ignoring case. All
 * others follow, keeping their order among themselves.
 */
public class AudioPinyinComparator implements Comparator<LocalAudioInfo> {

    @Override
    public int compare(LocalAudioInfo lhs, LocalAudioInfo rhs) {
        return sort(lhs, rhs);
    }

    /**
     * 两个汉字比较实现
     */
    private int sort(LocalAudioInfo lhs, LocalAudioInfo rhs) {
        // getFirstPinYin must not be empty, because charAt(0) throws on an empty string.
        int lhs_ascii = (int) lhs.getFirstPinYin().toUpperCase().charAt(0);
        int rhs_ascii = (int) rhs.getFirstPinYin().toUpperCase().charAt(0);
        if (lhs_ascii >= 65 && lhs_ascii <= 90) {//判断需要判断第一个第一个汉字的拼音首字母
            if (rhs_ascii >= 65 && rhs_ascii <= 90) {
                return lhs.getPinYin().toUpperCase().compareTo(rhs.getPinYin().toUpperCase());
            } else {//其他全部小于
                return -1;
            }
        } else {//其他全部大于
            return rhs_ascii >= 65 && rhs_ascii <= 90 ? 1 : 0;
        }
    }
}
