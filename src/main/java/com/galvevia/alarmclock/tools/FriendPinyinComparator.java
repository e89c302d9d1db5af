package com.galvevia.alarmclock.tools;

import com.galvevia.alarmclock.bean.Friend;

import java.util.Comparator;

/**
 * Friends whose pinyin starts with A–Z sort first, ordered by full pinyin ignoring case; the
 * others ("#") follow, in the same order among themselves.
 */
public class FriendPinyinComparator implements Comparator<Friend> {

    @Override
    public int compare(Friend lhs, Friend rhs) {
        return sort(lhs, rhs);
    }

    /**
     * 两个汉字比较实现
     */
    private int sort(Friend lhs, Friend rhs) {
        // getFirstPinYin must not be empty, because charAt(0) throws.
        int lhs_ascii = (int) lhs.getFirstPinYin().toUpperCase().charAt(0);
        int rhs_ascii = (int) rhs.getFirstPinYin().toUpperCase().charAt(0);
        if (lhs_ascii >= 65 && lhs_ascii <= 90) {//判断需要判断第一个第一个汉字的拼音首字母
            if (rhs_ascii >= 65 && rhs_ascii <= 90) {
                return lhs.getPinYin().toUpperCase().compareTo(rhs.getPinYin().toUpperCase());
            } else {//其他全部小于
                return -1;
            }
        } else if (rhs_ascii >= 65 && rhs_ascii <= 90) {//其他全部大于
            return 1;
        } else {
            return lhs.getPinYin().toUpperCase().compareTo(rhs.getPinYin().toUpperCase());
        }
    }
}
