package ltd.comer.clickassistant.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A transparent tap area laid over a card. It darkens while pressed and clicks as any View.
 */
public class TapView extends View
{
    public TapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed)
    {
        super.dispatchSetPressed(pressed);
        setBackgroundColor(pressed ? 0x22000000 : Color.TRANSPARENT);
    }

    /* 拖动结束时清除按下效果 */
    public void onMoveClear()
    {
        setPressed(false);
    }
}
