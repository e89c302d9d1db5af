/*
 * Converts Chinese text to lowercase, toneless pinyin with pinyin4j, one character at a time.
 */
package com.galvevia.alarmclock.tools;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class PinyinUtils {

    /**
     * Full pinyin of the Chinese characters in the text, lower case without tones; other
     * characters are kept as they are. For example "闹钟ab" gives "naozhongab".
     */
    public static String getPingYin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder output = new StringBuilder();
        for (char c : inputString.toCharArray()) {
            String[] pinyin = null;
            // Only characters in U+4E00 to U+9FA5 are looked up; rarer CJK characters outside this
            // range are copied unchanged as well.
            if (Character.toString(c).matches("[\\u4E00-\\u9FA5]")) {
                try {
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            }
            if (pinyin != null && pinyin.length > 0) {
                // A character with several readings returns several strings; only the first is
                // used, so it may not fit the word it appears in.
                output.append(pinyin[0]);
            } else {
                // Also reached when the lookup throws or returns an empty array, so no character
                // is ever dropped from the output.
                output.append(c);
            }
        }
        return output.toString();
    }
}
