/*
 * Makes chosen substrings of a TextView's current text clickable and tinted. Both setters read the
 * text as a plain string and locate each substring through getClickTextIndexes. They attach the
 * caller's ClickableSpan and a colour span over each match, then enable LinkMovementMethod.
 * Because toString is used, any spans the text already carried are dropped.
 */
package ltd.comer.clickassistant.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import ltd.comer.clickassistant.R;

public class SpanTextUtil
{
    /**
     * 设置一段字符串中的指定的几个其中一个的点击效果
     * @param textView TextView
     * @param indicateText  被点击字符串
     * @param clickListener  点击后的动作
     */
    public static void setClickListener(TextView textView, String indicateText, ClickableSpan clickListener)
    {

        String originText = textView.getText().toString();

        ArrayList<Integer> clickTextIndexes = getClickTextIndexes(originText, indicateText);
        // When nothing matches, the TextView keeps its text and its movement method.
        if (clickTextIndexes.size() > 0)
        {
            SpannableString text = new SpannableString(originText);
            for (Integer clickTextIndex : clickTextIndexes)
            {
                // Both spans run from the match start up to start plus length. For a six-character
                // title such as "《隐私政策》" found at index 10, they cover characters 10 to 15.
                text.setSpan(clickListener, clickTextIndex, clickTextIndex + indicateText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(textView.getContext().getColor(R.color.tint)), clickTextIndex, clickTextIndex + indicateText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // Without LinkMovementMethod, touches never reach the ClickableSpan, so taps would do
            // nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(text);
        }
    }

    /**
     * 当在一段话中出现多个可点击的文本以及对应的点击后的动作，如在协议内容文本中存在 “《服务协议》”、“《隐私政策》”TextView
     * @param textView TextView
     * @param indicateTexts  被点击字符串数组
     * @param clickListeners  点击后的动作数组
     */
    public static void setClickListeners(TextView textView, String[] indicateTexts, ClickableSpan[] clickListeners)
    {
        // Titles and listeners pair by index, so unequal lengths throw before anything changes on
        // the TextView.
        if (indicateTexts.length != clickListeners.length)
        {
            throw new AssertionError("indicateTexts数量与clickListeners不一致");
        }
        String originText   = textView.getText().toString();
        // Spans for every title build up on this one copy. Unlike setClickListener, this method
        // resets the text and movement method even when no title matches.
        SpannableString text = new SpannableString(originText);
        for (int i = 0; i < indicateTexts.length; i++)
        {
            String       indicateText  = indicateTexts[i];
            ClickableSpan clickListener = clickListeners[i];

            ArrayList<Integer> clickTextIndexes = getClickTextIndexes(originText, indicateTexts[i]);
            if (clickTextIndexes.size() > 0)
            {
                for (Integer clickTextIndex : clickTextIndexes)
                {
                    text.setSpan(clickListener, clickTextIndex, clickTextIndex + indicateText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    text.setSpan(new ForegroundColorSpan(textView.getContext().getColor(R.color.tint)), clickTextIndex, clickTextIndex + indicateText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
    }

    /**
     * 查找原文本中匹配文本的起始位置
     * @param originText 原文本
     * @param indicateText  需要匹配的文本
     * @return 匹配到 indicateText起始位置
     */
    public static ArrayList<Integer> getClickTextIndexes(String originText,String indicateText){
        ArrayList<Integer> clickTextIndexes = new ArrayList<>();
        String reminderOriginText = originText;
        StringBuilder placeholder = new StringBuilder();

        for (int i = 0; i < indicateText.length(); i++)
        {
            placeholder.append("X");
        }
        int index ;
        // The list holds at most one index, the start of the first occurrence, and is empty when
        // indicateText is absent. An empty indicateText matches at 0, which gives a zero-length
        // span.
        if((index = reminderOriginText.indexOf(indicateText)) >= 0){
            reminderOriginText.replaceFirst(Pattern.quote(indicateText), placeholder.toString());
            clickTextIndexes.add(index);
        }
        return clickTextIndexes;
    }
}
