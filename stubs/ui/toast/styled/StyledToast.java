// A stand-in for a styled-toast library (Toasty's error toast, which no registry serves), kept under
// the name this app's code uses, for it to run here: toasts whose text sits on a coloured rounded
// band, red for errors.
package ui.toast.styled;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

public class StyledToast {

    private static final int ERROR_COLOR = Color.rgb(0xD5, 0x00, 0x00);
    private static final int NORMAL_COLOR = Color.rgb(0x35, 0x35, 0x35);

    public static Toast error(Context context, CharSequence message, int duration) {
        return styled(context, message, duration, ERROR_COLOR);
    }

    public static Toast makeToast(Context context, CharSequence message, int duration) {
        return styled(context, message, duration, NORMAL_COLOR);
    }

    private static Toast styled(Context context, CharSequence message, int duration, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        int padding = (int) (12 * density);
        text.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(24 * density);
        text.setBackground(background);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(text);
        return toast;
    }
}
