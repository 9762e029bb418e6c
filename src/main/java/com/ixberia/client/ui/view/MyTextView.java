/*
 * Draws a string as wrapped lines on a canvas, capped at maxLines, with an ellipsis on the last
 * line when more text follows. onDraw wraps the text to the view width less 20 dp through
 * autoSplit, then draws each non-empty line one line height below the last. The text must not be
 * null, since autoSplit reads its length.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixberia.client.R;
import com.ixberia.client.utils.Utils;

public class MyTextView extends View {
	
	private String text = "";
	private Paint mPaint = new Paint();
	private int maxLines = 2;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.FILL);
		mPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.text_size_small));
		mPaint.setColor(getResources().getColor(R.color.main_item_time));
	}
	
	/**
	 * The color, size and line-cap setters don't invalidate, so they show on the next redraw;
	 * setText redraws at once.
	 */
	public void setTextColor(int color) {
		mPaint.setColor(color);
	}
	
	public void setTextSize(int textSize) {
		mPaint.setTextSize(textSize);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		FontMetrics fm = mPaint.getFontMetrics();
		
		float x = 0;
		// The first baseline sits one full line height, descent minus ascent, below the top, and
		// each drawn line adds that height plus leading.
		float y = fm.descent - fm.ascent;
		// 换行处理
		String[] texts = autoSplit(text, mPaint, getWidth() - Utils.dip2px(getContext(), 20));  
		// 绘制多行文字
		for (int i = 0; i < texts.length; i++) {
			if (i < maxLines) {
				String txt = texts[i];
				if (i == maxLines - 1){
					// autoSplit can leave trailing slots null, so more text follows only if the
					// next slot holds some.
					if (texts.length > maxLines && texts[maxLines] != null) {
						// Drops the last character to make room for the ellipsis.
						txt = txt.substring(0, txt.length() - 1);
						txt += "…";
					}
				}
				if (txt != null && !TextUtils.isEmpty(txt)) {
					canvas.drawText(txt, x, y, mPaint);
					y += fm.descent - fm.ascent + fm.leading;
				}
			}
		}
	}
	
	public void refreshHeight(int textLineNum) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
		// Gives 20 dp per line; the cast requires the view to sit in a LinearLayout.
		layoutParams.height = Utils.dip2px(getContext(), 20) * textLineNum;
		setLayoutParams(layoutParams);
	}
	
	/** 
	 * 对字符串按行分行处理 
	 * @param content 字符串内容 
	 * @param p
	 * @param width 分割行的宽度 
	 * @return 分割后的字符数组 
	 */  
	private String[] autoSplit(String content, Paint p, float width) {  
		int length = content.length(); // 获取字符串的长度  
	    float textWidth = p.measureText(content);
	    // 如果字符串长度小于最大行宽则不采用换行处理  
	    if (textWidth <= width) {  
	        return new String[] { content };  
	    }  
	    int start = 0, end = 1, i = 0;  
	    // 获得分割行的数目  
	    int lines = (int) Math.ceil(textWidth / width);  
	    // Slots are estimated from the total width: 250 px of text in 100 px rows gives ceil(2.5)
	    // = 3 slots.
	    String[] lineTexts = new String[lines]; // 要返回的字符串数组  
	    // 对字符串逐个字符进行测量  
	    while (start < length) {  
	        // A line is cut at the first end whose span from start measures wider than width, and
	        // the next line begins at that end.
	        if (p.measureText(content, start, end) > width) {  
	            lineTexts[i++] = (String) content.subSequence(start, end);  
	            start = end;  
	        }
	        // The rest of the text, from start to the end, fills the current slot; any slots after
	        // it stay null.
	        if (end == length) {
	        	// 当测量到字符结尾时跳出循环  
	            lineTexts[i] = (String) content.subSequence(start, end);  
	            break;  
	        }  
	        end += 1;
	    }  
	    return lineTexts;  
	}  
}
