package app.dialog;

/**
 * Resource id that MessageDialog.onCreateView inflates as the dialog layout.
 */
public final class LayoutIds {
   public static final int DIALOG_LAYOUT = 2131558549;
}
