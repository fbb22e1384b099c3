package app.dialog;

import com.melrevel.R;

/**
 * View ids that MessageDialog.bindViews looks up in its layout (LayoutIds.DIALOG_LAYOUT, the
 * dialog_message layout).
 */
public final class ViewIds {
   public static final int CARD = R.id.dialog_card;
   public static final int ICON = R.id.dialog_icon;
   public static final int TITLE = R.id.dialog_title;
   public static final int MESSAGE = R.id.dialog_message_text;
   public static final int DETAIL = R.id.dialog_detail;
   public static final int PRIMARY_BUTTON = R.id.dialog_primary_button;
   public static final int SECONDARY_BUTTON = R.id.dialog_secondary_button;
   public static final int CONTENT_LAYOUT = R.id.dialog_content_layout;
}
