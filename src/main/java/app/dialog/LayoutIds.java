/*
 * Holds the layout resource id that MessageDialog inflates as its content view.
 */
package app.dialog;

import com.melrevel.R;

public final class LayoutIds {
   public static final int DIALOG_LAYOUT = R.layout.dialog_message;
}
