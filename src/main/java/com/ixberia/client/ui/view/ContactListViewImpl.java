/*
 * Draws the adapter's sections as a column of text over the rows and takes over touches in that
 * column. The index exists only when the adapter implements SectionIndexer; otherwise nothing is
 * drawn and every touch goes to the list.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.ixberia.client.R;
import com.ixberia.client.utils.Utils;

/**
 * List with a letter index down its right edge, taken from the adapter's sections; touching a
 * letter jumps to the first row of that section.
 */
public class ContactListViewImpl extends ListView {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A 24dp strip at the right edge, used by both drawing and touch hit-testing.
     */
    private int mIndexWidth;

    public ContactListViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndexWidth = Utils.dip2px(context, 24);
        mPaint.setColor(getResources().getColor(R.color.common_topbar_color));
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    private Object[] getSections() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : new Object[0];
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = getSections();
        // The height is split into equal slots, one per section; the max with 1 keeps the division
        // defined when there are none.
        float step = getHeight() / (float) Math.max(sections.length, 1);
        for (int i = 0; i < sections.length; i++) {
            // Text is centred in the strip and lowered by half its size to sit near the slot's
            // middle.
            canvas.drawText(sections[i].toString(), getWidth() - mIndexWidth / 2f, step * i + step / 2 + mPaint.getTextSize() / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Object[] sections = getSections();
        if (sections.length > 0 && ev.getX() > getWidth() - mIndexWidth) {
            // Maps the touch to a slot: a height of 520 with 26 sections gives 20px slots, so y 65
            // lands in slot 3. The clamp covers drags above or below the view.
            int section = (int) (ev.getY() * sections.length / Math.max(getHeight(), 1));
            section = Math.max(0, Math.min(section, sections.length - 1));
            setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
