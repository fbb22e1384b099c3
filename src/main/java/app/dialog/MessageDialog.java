/*
 * Shows a card-style message dialog as a DialogFragment whose title, message, detail text, two
 * buttons, icon, colours, typefaces and gravities come from the nested DialogBuilder.
 * DialogBuilder.show hands the builder to the shared static instance, which stores it and adds
 * itself with showNow. The fragment lifecycle then creates an untitled dialog with a transparent
 * window, inflates the layout, and onViewCreated copies each set builder value onto the bound
 * views, hiding the views whose text or icon is unset. The builder lives in the retained fragment
 * and is also saved to the state bundle as a Parcelable. Button clicks run the builder's listeners
 * and then dismiss the shared instance.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class MessageDialog extends DialogFragment {

    /**
     * Positions the content layout as a whole: onViewCreated turns the value into the gravity of
     * fresh layout params for that layout.
     */
    public enum LayoutGravity {
        LEFT, RIGHT, CENTER
    }

    /**
     * Aligns text inside the title, message and detail views; onViewCreated maps LEFT and RIGHT to
     * the matching Gravity constants.
     */
    public enum TextGravity {
        LEFT, RIGHT, CENTER
    }

    /**
     * Fragment-manager tag passed to showNow, equal to the simple class name.
     */
    public static final String TAG = MessageDialog.class.getSimpleName();
    /**
     * Every DialogBuilder.show call goes through this one object, so this path can show only one
     * MessageDialog at a time.
     */
    private static MessageDialog instance = new MessageDialog();
    /**
     * Bound by bindViews on each onViewCreated and cleared in onDestroy, so they point only at
     * views of the current dialog window.
     */
    private CardView cardView;
    private AppCompatImageView imageView;
    private TextView titleView, messageView, detailView;
    private Button primaryButton;
    private Button secondaryButton;
    /**
     * Set by showDialog or restored from saved state; onViewCreated applies nothing while it is
     * null.
     */
    private DialogBuilder builder;
    private LinearLayout contentLayout;

    /**
     * Returns the same static object on every call.
     */
    public static MessageDialog getInstance() {
        return instance;
    }

    /**
     * Public no-argument constructor, which the fragment manager needs to re-create the fragment
     * from saved state.
     */
    public MessageDialog() {
    }

    /**
     * The inflated layout must contain these ids with matching view types; only contentLayout is
     * null-checked later, so any other missing view makes onViewCreated throw.
     */
    private void bindViews(View view) {
        cardView = view.findViewById(ViewIds.CARD);
        imageView = view.findViewById(ViewIds.ICON);
        titleView = view.findViewById(ViewIds.TITLE);
        messageView = view.findViewById(ViewIds.MESSAGE);
        detailView = view.findViewById(ViewIds.DETAIL);
        primaryButton = view.findViewById(ViewIds.PRIMARY_BUTTON);
        secondaryButton = view.findViewById(ViewIds.SECONDARY_BUTTON);
        contentLayout = view.findViewById(ViewIds.CONTENT_LAYOUT);
    }

    /**
     * The builder is stored before showNow() so the later lifecycle callbacks can read it. If the
     * fragment is already added, only the field changes and the views already on screen are not
     * rebound. The activity must be an AppCompatActivity or the cast throws.
     */
    private Dialog showDialog(Activity activity, DialogBuilder builder) {
        this.builder = builder;
        if (!isAdded()) {
            showNow(((AppCompatActivity) activity).getSupportFragmentManager(), TAG);
        }
        // showNow() runs the fragment transaction at once, so a second call right after finds the
        // fragment added instead of adding it twice.
        return getDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Default of true, which onCreateDialog replaces with the builder's flag whenever a
        // builder is present.
        setCancelable(true);
        // The retained instance keeps its builder field, so the bundle copy is read only when that
        // field is empty, as in a fragment object re-created from saved state.
        if (savedInstanceState != null && builder == null) {
            builder = savedInstanceState.getParcelable(DialogBuilder.class.getSimpleName());
        }
        // Keeps this fragment object across activity re-creation, which is what lets the builder
        // field survive a configuration change.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared instance outlives the activity it was shown over, so it lets go of the
        // builder (its context and listeners) and of the views from that activity's window.
        builder = null;
        cardView = null;
        imageView = null;
        titleView = messageView = detailView = null;
        primaryButton = secondaryButton = null;
        contentLayout = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent window leaves only the card's own background visible. The no-title
        // feature must be requested before content is set, and the fragment sets its content view
        // only after this method returns.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (builder != null) {
            // The dialog and the fragment both take the builder's flag; a builder that never
            // called setCancelable holds false, so such a dialog cannot be cancelled. When shown
            // through DialogBuilder.show, instance is this same object.
            dialog.setCancelable(builder.isCancelable());
            instance.setCancelable(builder.isCancelable());
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; DialogFragment places the view in the
        // dialog itself.
        return inflater.inflate(LayoutIds.DIALOG_LAYOUT, container, false);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (builder != null) {
            // The key is the builder's simple class name, the same key onCreate reads back.
            outState.putParcelable(DialogBuilder.class.getSimpleName(), builder);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before any builder value is applied below.
        bindViews(view);

        if (builder != null) {
            // A null text hides its view with GONE, so the view takes no space in the card.
            if (builder.getTitleText() != null) {
                titleView.setText(builder.getTitleText());
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Colour fields hold colour resource ids, resolved against the activity through
            // ContextCompat.getColor; 0 means unset and keeps the layout's colour.
            if (builder.getTitleColor() != 0)
                titleView.setTextColor(ContextCompat.getColor(getActivity(), builder.getTitleColor()));

            if (builder.getMessageText() != null) {
                messageView.setText(builder.getMessageText());
            } else {
                messageView.setVisibility(View.GONE);
            }

            if (builder.getMessageColor() != 0) {
                messageView.setTextColor(ContextCompat.getColor(getActivity(), builder.getMessageColor()));
            }

            //Detail text
            if (builder.getDetailText() != null) {
                detailView.setText(builder.getDetailText());
            } else {
                detailView.setVisibility(View.GONE);
            }

            detailView.setText(builder.getDetailText());
            if (builder.getDetailColor() != 0) {
                detailView.setTextColor(ContextCompat.getColor(getActivity(), builder.getDetailColor()));
            }

            // With no text the button is hidden. With text but no listener it stays visible, and
            // this code attaches no click handler to it.
            if (builder.getPrimaryButtonText() != null) {
                primaryButton.setText(builder.getPrimaryButtonText());

                if (builder.getPrimaryButtonColor() != 0)
                    primaryButton.setTextColor(ContextCompat.getColor(getActivity(), builder.getPrimaryButtonColor()));
                if (builder.getFirstListener() != null) {
                    // The listener gets the clicked view and the shown Dialog, and the shared
                    // instance is dismissed once the callback returns, so listeners need not
                    // dismiss it themselves.
                    primaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.getFirstListener().onClick(view, getDialog());
                            instance.dismiss();
                        }
                    });
                }
            } else {
                primaryButton.setVisibility(View.GONE);

            }

            // Same rules as the primary button: hidden without text, dismissed after its listener
            // returns.
            if (builder.getSecondaryButtonText() != null) {
                secondaryButton.setText(builder.getSecondaryButtonText());

                if (builder.getSecondaryButtonColor() != 0)
                    secondaryButton.setTextColor(ContextCompat.getColor(getActivity(), builder.getSecondaryButtonColor()));

                if (builder.getSecondListener() != null) {
                    secondaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            builder.getSecondListener().onClick(view, getDialog());
                            instance.dismiss();
                        }
                    });
                }
            } else {
                secondaryButton.setVisibility(View.GONE);
            }

            // A resource id wins over a drawable: with both set, only the id is used. Vector
            // resources are loaded through VectorDrawableCompat with the activity theme. With
            // neither set, the image view is hidden.
            if (builder.getIconResId() != 0) {
                Drawable drawable = VectorDrawableCompat
                        .create(getResources(), builder.getIconResId(), getActivity().getTheme());
                imageView.setImageDrawable(drawable);
            } else if (builder.getIcon() != null) {
                imageView.setImageDrawable(builder.getIcon());
            } else {
                imageView.setVisibility(View.GONE);
            }

            // Tints the card itself; 0 keeps the layout's card colour.
            if (builder.getBackgroundColor() != 0) {
                cardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), builder.getBackgroundColor()));
            }

            if (builder.isAutoDismiss()) {
                // A delay of 0 falls back to this default. For example, autoDismissDelay 3000
                // dismisses after 3 seconds, while 0 waits 10 seconds.
                int delay = 10000; // 10000 milliseconds
                if (builder.getAutoDismissDelay() != 0) {
                    delay = builder.getAutoDismissDelay();
                }
                // Handler() binds to the looper of the current thread, the main thread here, since
                // lifecycle callbacks run on it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the delay runs out the fragment may already be dismissed or
                        // detached, or shown again with a new view, so dismiss is skipped then.
                        if (isAdded() && getActivity() != null && getView() == view) {
                            dismiss();
                        }
                    }
                }, delay);
            }

            // Per-view typefaces are set first, one view each.
            if (builder.getTitleTypeface() != null) {
                titleView.setTypeface(builder.getTitleTypeface());
            }

            if (builder.getMessageTypeface() != null) {
                messageView.setTypeface(builder.getMessageTypeface());
            }

            if (builder.getDetailTypeface() != null) {
                detailView.setTypeface(builder.getDetailTypeface());
            }

            if (builder.getPrimaryTypeface() != null) {
                primaryButton.setTypeface(builder.getPrimaryTypeface());
            }

            if (builder.getSecondaryTypeface() != null) {
                secondaryButton.setTypeface(builder.getSecondaryTypeface());
            }

            // Runs after the per-view typefaces, so a general typeface replaces all five. A
            // builder with both a title typeface and a general typeface ends with the title in the
            // general one.
            if (builder.getTypeface() != null) {
                titleView.setTypeface(builder.getTypeface());
                messageView.setTypeface(builder.getTypeface());
                detailView.setTypeface(builder.getTypeface());
                primaryButton.setTypeface(builder.getTypeface());
                secondaryButton.setTypeface(builder.getTypeface());
            }

            if (builder.getLayoutGravity() != null) {
                // These new wrap-content params replace whatever params contentLayout had, so any
                // size, margins or weight from the layout file are dropped once a layout gravity
                // is set.
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                switch (builder.getLayoutGravity()) {
                    case LEFT:
                        layoutParams.gravity = Gravity.LEFT;
                        break;
                    case RIGHT:
                        layoutParams.gravity = Gravity.RIGHT;
                        break;
                    case CENTER:
                        layoutParams.gravity = Gravity.CENTER;
                        break;
                }

                // contentLayout is the one bound view checked for null before use.
                if (contentLayout != null) {
                    contentLayout.setLayoutParams(layoutParams);
                }
            }

            // Title alignment; a null gravity leaves the layout's own setting.
            if (builder.getTitleGravity() != null) {
                switch (builder.getTitleGravity()) {
                    case LEFT:
                        titleView.setGravity(Gravity.LEFT);
                        break;
                    case RIGHT:
                        titleView.setGravity(Gravity.RIGHT);
                        break;
                }
            }

            if (builder.getMessageGravity() != null) {
                switch (builder.getMessageGravity()) {
                    case LEFT:
                        messageView.setGravity(Gravity.LEFT);
                        break;
                    case RIGHT:
                        messageView.setGravity(Gravity.RIGHT);
                        break;
                }
            }

            if (builder.getDetailGravity() != null) {
                switch (builder.getDetailGravity()) {
                    case LEFT:
                        detailView.setGravity(Gravity.LEFT);
                        break;
                    case RIGHT:
                        detailView.setGravity(Gravity.RIGHT);
                        break;
                }
            }
        }
    }

    /**
     * Callback for the primary button, given the clicked view and the dialog that holds it.
     */
    public interface FirstClickListener {
        void onClick(View view, Dialog alertDialog);
    }

    /**
     * Callback for the secondary button, with the same arguments and dismissal as the primary one.
     */
    public interface SecondClickListener {

        void onClick(View view, Dialog alertDialog);

    }

    /**
     * Fluent builder for MessageDialog. Numeric fields use 0 and objects use null to mean not set,
     * and onViewCreated then keeps the layout default. The context must be an Activity for show
     * and must have assets for the typeface setter.
     */
    public static class DialogBuilder implements Parcelable {

        /**
         * Cast to Activity by show and asked for assets by the typeface setter, so it must be an
         * Activity.
         */
        private Context context;
        //auto dismiss variables
        private boolean autoDismiss;
        /**
         * Delay in milliseconds; 0 selects the 10000 ms default in onViewCreated.
         */
        private int autoDismissDelay;
        /**
         * Defaults to false, and that value reaches the dialog through onCreateDialog.
         */
        private boolean cancelable;

        public TextGravity getTitleGravity() {
            return titleGravity;
        }

        public boolean isAutoDismiss() {
            return autoDismiss;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        /**
         * Drawable resource id; 0 means none, and a non-zero value takes precedence over icon.
         */
        private int iconResId;
        private Drawable icon;
        private String primaryButtonText;
        /**
         * This and the other colour ints are colour resource ids, not ARGB values; 0 means unset.
         */
        private int primaryButtonColor;
        private String secondaryButtonText;
        private int secondaryButtonColor;
        private String titleText;
        private String messageText;
        private String detailText;
        private int backgroundColor;
        private int titleColor;
        private int messageColor;
        private int detailColor;
        /**
         * Neither listener is written to the parcel, so a builder restored from saved state has
         * both null and its buttons get no click handler.
         */
        private FirstClickListener firstListener;
        private SecondClickListener secondListener;
        private Typeface titleTypeface;
        private Typeface messageTypeface;
        private Typeface detailTypeface;
        private Typeface primaryTypeface;
        private Typeface secondaryTypeface;
        /**
         * General typeface applied to all five text views after the per-view ones.
         */
        private Typeface typeface;
        private LayoutGravity layoutGravity;
        private TextGravity titleGravity;
        private TextGravity messageGravity;
        private TextGravity detailGravity;


        /**
         * Only the context is set here; every other field starts at 0, false or null, each meaning
         * unset.
         */
        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public DialogBuilder setMessageText(String messageText) {
            this.messageText = messageText;
            return this;
        }

        public DialogBuilder setDetailText(String detailText) {
            this.detailText = detailText;
            return this;
        }

        public DialogBuilder setIconResId(int resId) {
            this.iconResId = resId;
            return this;
        }

        public DialogBuilder setPrimaryButtonText(String buttonText) {
            this.primaryButtonText = buttonText;
            return this;
        }

        public DialogBuilder setPrimaryButtonColor(int buttonColor) {
            this.primaryButtonColor = buttonColor;
            return this;
        }

        public DialogBuilder setSecondaryButtonText(String buttonText) {
            this.secondaryButtonText = buttonText;
            return this;
        }

        public DialogBuilder setSecondaryButtonColor(int buttonColor) {
            this.secondaryButtonColor = buttonColor;
            return this;
        }

        public DialogBuilder setFirstListener(FirstClickListener first) {
            this.firstListener = first;
            return this;
        }

        public DialogBuilder setSecondListener(SecondClickListener second) {
            this.secondListener = second;
            return this;
        }


        //Typeface
        public DialogBuilder setDetailTypefaceAsset(final String typefaceAsset) {
            // Loads the font at call time from the context's assets, by a path relative to the
            // assets folder; createFromAsset throws if the asset cannot be read.
            this.detailTypeface = Typeface.createFromAsset(this.context.getAssets(), typefaceAsset);
            return this;
        }


        //GRAVITY

        public DialogBuilder setTitleGravity(TextGravity gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public DialogBuilder setMessageGravity(TextGravity gravity) {
            this.messageGravity = gravity;
            return this;
        }

        public DialogBuilder setDetailGravity(TextGravity gravity) {
            this.detailGravity = gravity;
            return this;
        }

        /**
         * Returns this same builder, so calling it is optional before show.
         */
        public DialogBuilder build() {
            return this;
        }

        public Dialog show() {
            // The cast throws unless the context is an Activity, and showDialog further requires
            // an AppCompatActivity. The returned Dialog comes from the shared instance.
            return MessageDialog.getInstance().showDialog((Activity) context, this);
        }


        ////getters
        public Typeface getTypeface() {
            return typeface;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public String getDetailText() {
            return detailText;
        }

        public int getDetailColor() {
            return detailColor;
        }

        public Typeface getDetailTypeface() {
            return detailTypeface;
        }

        public TextGravity getDetailGravity() {
            return detailGravity;
        }

        public LayoutGravity getLayoutGravity() {
            return layoutGravity;
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getIconResId() {
            return iconResId;
        }

        public Typeface getSecondaryTypeface() {
            return secondaryTypeface;
        }

        public String getSecondaryButtonText() {
            return secondaryButtonText;
        }

        public int getSecondaryButtonColor() {
            return secondaryButtonColor;
        }

        public SecondClickListener getSecondListener() {
            return secondListener;
        }

        public FirstClickListener getFirstListener() {
            return firstListener;
        }

        public Typeface getPrimaryTypeface() {
            return primaryTypeface;
        }

        public String getPrimaryButtonText() {
            return primaryButtonText;
        }

        public int getPrimaryButtonColor() {
            return primaryButtonColor;
        }

        public Typeface getMessageTypeface() {
            return messageTypeface;
        }

        public int getMessageColor() {
            return messageColor;
        }

        public TextGravity getMessageGravity() {
            return messageGravity;
        }

        public String getMessageText() {
            return messageText;
        }

        public String getTitleText() {
            return titleText;
        }


        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side alone
         * shifts every later value. Context, icon drawable, listeners, typefaces and gravities are
         * not in the parcel and stay null.
         */
        protected DialogBuilder(Parcel in) {
            primaryButtonText = in.readString();
            secondaryButtonText = in.readString();
            titleText = in.readString();
            messageText = in.readString();
            detailText = in.readString();
            // Booleans travel as a byte, 1 for true and 0 for false.
            autoDismiss = in.readByte() != 0;
            autoDismissDelay = in.readInt();
            primaryButtonColor = in.readInt();
            backgroundColor = in.readInt();
            secondaryButtonColor = in.readInt();
            titleColor = in.readInt();
            messageColor = in.readInt();
            detailColor = in.readInt();
            iconResId = in.readInt();
            cancelable = in.readByte() != 0;

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(primaryButtonText);
            dest.writeString(secondaryButtonText);
            dest.writeString(titleText);
            dest.writeString(messageText);
            dest.writeString(detailText);
            dest.writeByte((byte) (autoDismiss ? 1 : 0));
            dest.writeInt(autoDismissDelay);
            dest.writeInt(primaryButtonColor);
            dest.writeInt(backgroundColor);
            dest.writeInt(secondaryButtonColor);
            dest.writeInt(titleColor);
            dest.writeInt(messageColor);
            dest.writeInt(detailColor);
            dest.writeInt(iconResId);
            dest.writeByte((byte) (cancelable ? 1 : 0));
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel carries no file descriptors.
            return 0;
        }

        /**
         * Parcelable creator that getParcelable in onCreate uses to rebuild the builder through
         * the Parcel constructor.
         */
        public static final Creator<DialogBuilder> CREATOR = new Creator<DialogBuilder>() {

            @Override
            public DialogBuilder createFromParcel(Parcel in) {
                return new DialogBuilder(in);
            }


            @Override
            public DialogBuilder[] newArray(int size) {
                return new DialogBuilder[size];
            }
        };

        public int getAutoDismissDelay() {
            return autoDismissDelay;
        }

        public int getTitleColor() {
            return titleColor;
        }

        public Typeface getTitleTypeface() {
            return titleTypeface;
        }
    }

}
