// A stand-in for ACProgressFlower of ACProgressLite (cc.cloudist.acplibrary, which no registry serves),
// for this app's code to run here: a progress dialog, a dark rounded box with a turning flower of
// petals (the leading petal in the theme colour, the ones behind fading to the fade colour) and a text.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ACProgressFlower extends Dialog {

    private static final int PETALS = 12;

    private final Builder builder;

    private ACProgressFlower(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        float density = getContext().getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = (int) (16 * density);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(12 * density);
        box.setBackground(background);

        int size = (int) (64 * density);
        box.addView(new FlowerView(getContext()), new LinearLayout.LayoutParams(size, size));
        if (builder.text != null) {
            TextView text = new TextView(getContext());
            text.setText(builder.text);
            text.setTextColor(builder.textColor);
            text.setPadding(0, padding / 2, 0, 0);
            box.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(box);
    }

    private class FlowerView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int lead;
        private final Runnable turn = new Runnable() {
            @Override
            public void run() {
                lead = (lead + (builder.direction == Builder.DIRECT_CLOCKWISE ? 1 : PETALS - 1)) % PETALS;
                invalidate();
                postDelayed(this, 1000 / PETALS);
            }
        };

        FlowerView(Context context) {
            super(context);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            postDelayed(turn, 1000 / PETALS);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(turn);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float radius = Math.min(cx, cy);
            paint.setStrokeWidth(radius / 5f);
            for (int i = 0; i < PETALS; i++) {
                // How far this petal lies behind the leading one, against the turn.
                int behind = builder.direction == Builder.DIRECT_CLOCKWISE
                        ? (lead - i + PETALS) % PETALS : (i - lead + PETALS) % PETALS;
                paint.setColor(blend(builder.themeColor, builder.fadeColor, behind / (float) PETALS));
                double angle = 2 * Math.PI * i / PETALS - Math.PI / 2;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                canvas.drawLine(cx + cos * radius * 0.45f, cy + sin * radius * 0.45f,
                        cx + cos * radius * 0.85f, cy + sin * radius * 0.85f, paint);
            }
        }
    }

    private static int blend(int from, int to, float t) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    public static class Builder {

        static final int DIRECT_CLOCKWISE = 100;

        private final Context context;
        private int direction = DIRECT_CLOCKWISE;
        private int themeColor = Color.WHITE;
        private int fadeColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            this.fadeColor = fadeColor;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
