// A stand-in for andyxialm's SmoothCheckBox (cn.refactor.library, which no registry serves), for this
// app's code to run here: a square check box drawn as a box with a tick when checked. A click toggles
// it and tells its listener; setChecked changes it without telling.
package cn.refactor.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SmoothCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    /**
     * Only View reads the attrs here; the library's own attributes (colours, stroke width,
     * duration) have no effect, and the colours are fixed in onDraw.
     */
    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state shows at once, while the library animates the fill and tick after
                // a click.
                setChecked(!checked);
                if (listener != null) {
                    listener.onCheckedChanged(SmoothCheckBox.this, checked);
                }
            }
        });
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float stroke = Math.min(w, h) / 10f;
        boxPaint.setStrokeWidth(stroke);
        boxPaint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        boxPaint.setColor(checked ? Color.rgb(0x25, 0x9B, 0x24) : Color.GRAY);
        canvas.drawRoundRect(stroke, stroke, w - stroke, h - stroke, stroke * 2, stroke * 2, boxPaint);
        if (checked) {
            tickPaint.setStrokeWidth(stroke * 1.5f);
            canvas.drawLine(w * 0.25f, h * 0.5f, w * 0.43f, h * 0.68f, tickPaint);
            canvas.drawLine(w * 0.43f, h * 0.68f, w * 0.75f, h * 0.32f, tickPaint);
        }
    }
}
