/*
 * Draws an image as a photo lying on a slightly tilted sheet of paper: a gray sheet turned by one
 * degree and shifted, a white card with thin edges over it, the image inside the padding, and a
 * gray frame around the image. All of it is laid out from the 40 dp padding that init applies to
 * every side.
 */
package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.util.DensityUtil;

public class PhotoStackImageView extends ImageView {
	
	private Paint rectPaint;
	private Paint rectPaperPaint;
	private Paint linePaint;
	
	private int padding;
	
	public PhotoStackImageView(Context context) {
        super(context);
        init(context);
    }
	
    public PhotoStackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public PhotoStackImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context ctx) {
        this.padding = DensityUtil.dip2px(ctx, 40);
        // The image is drawn inside this padding, leaving room for the card and sheet painted
        // around it in onDraw.
        this.setPadding(padding, padding, padding, padding);
        
        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.WHITE);

        rectPaperPaint = new Paint();
        rectPaperPaint.setAntiAlias(true);
        rectPaperPaint.setColor(ctx.getResources().getColor(R.color.gray_light));
        
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLACK);
        linePaint.setAlpha(200);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.save();
        // Only the gray sheet is drawn under this rotation and shift; restore undoes both before
        // the white card, so the sheet peeks out at a slight angle behind it.
        canvas.rotate(-1, canvas.getWidth() / 2, canvas.getHeight() / 2);
    	
    	// The card inset is a fraction of the padding: at 40 dp and density 2 the padding is 80
    	// px, so p = (int)(80 / 1.3) = 61 and the sheet moves by 61 / 8 = 7 px.
    	int p = (int) (padding / 1.3f);
        canvas.translate(p/8, p/8);
        int w = this.getMeasuredWidth() - p;
        int h = this.getMeasuredHeight() - p;
        linePaint.setStrokeWidth(1);
        canvas.drawRect(p, p, w, h, rectPaperPaint);
        canvas.restore();
        canvas.drawRect(p, p, w, h, rectPaint);
        // setColor also replaces the paint's alpha, so each setAlpha has to come after its
        // setColor.
        linePaint.setColor(Color.BLACK);
        linePaint.setAlpha(100);
        canvas.drawLine(p, h, w, h, linePaint);
        linePaint.setColor(Color.GRAY);
        linePaint.setAlpha(200);
        canvas.drawLine(p, p, p, h, linePaint);
        canvas.drawLine(w, p, w, h, linePaint);
        canvas.drawLine(p, p, w, p, linePaint);
        
        // The superclass draws the image within the padding, on top of the card.
        super.onDraw(canvas);
        
        
        linePaint.setColor(this.getResources().getColor(R.color.gray));
        linePaint.setStrokeWidth(2);
        
        // These four lines trace the padded area at the full padding, framing the image with 2 px
        // gray strokes.
        canvas.drawLine(padding, padding, this.getMeasuredWidth()-padding, padding, linePaint);
        canvas.drawLine(padding, padding, padding, this.getMeasuredHeight()-padding, linePaint);
        canvas.drawLine(this.getMeasuredWidth()-padding, padding, this.getMeasuredWidth()-padding, this.getMeasuredHeight()-padding, linePaint);
        canvas.drawLine(padding, this.getMeasuredHeight()-padding, this.getMeasuredWidth()-padding, this.getMeasuredHeight()-padding, linePaint);
    }
}
