/*
 * Converts text to toneless lowercase pinyin one char at a time with pinyin4j, keeping every
 * non-Chinese char as it is. One shared output format, configured once in a static block, is used
 * by every call.
 */
package ltd.comer.clickassistant.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil
{
    /**
     * Configured by the static block below before any call can read it, and never changed
     * afterwards.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static
    {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 绿 comes out as lv.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 汉字转为拼音，其他字符保持不变。例如 "微信app" 得到 "weixinapp"
     */
    public static String getPingYin(String text)
    {
        StringBuilder builder = new StringBuilder();
        // A null text throws NullPointerException here, and a character outside the Basic
        // Multilingual Plane is copied as its two surrogate chars.
        for (char c : text.toCharArray())
        {
            String[] pinyins = null;
            try
            {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e)
            {
                // The format set above is a valid combination; if this path were taken, pinyins
                // would stay null and the char would be kept.
                e.printStackTrace();
            }
            // A character with no pinyin (not Chinese) is kept as it is; a polyphone takes its
            // first reading
            if (pinyins == null || pinyins.length == 0) builder.append(c);
            else builder.append(pinyins[0]);
        }
        // Syllables are joined with no separator, so 上海 gives shanghai.
        return builder.toString();
    }
}
