package com.taldavo.android.member.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * Class to allow creation and management of a customized dialog.
 */
@Deprecated
public class CustomAlertDialogBuilder {

    private static final String LOG_TAG = CustomAlertDialogBuilder.class.getName();


    private final Context context;

    private int titleResId;
    private CharSequence titleText;
    private int messageResId;
    private CharSequence messageText;
    private boolean hasPositiveButton;
    private int positiveButtonResId;
    private CharSequence positiveButtonText;
    private int positiveButtonTextStyleId;
    private DialogInterface.OnClickListener positiveButtonListener;
    private boolean hasNegativeButton;
    private int negativeButtonResId;
    private CharSequence negativeButtonText;
    private int negativeButtonTextStyleId;
    private DialogInterface.OnClickListener negativeButtonListener;
    private double widthScalingPhone;
    private double widthScalingTablet;
    private boolean cancelable;
    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Counts distinct button kinds, from 0 to 2. Each setter raises it only the first time its
     * kind is set, so setting the same button twice still counts as one.
     */
    private int numButtons = 0;

    private CustomAlertDialogBuilder(Context context) {

        // Default widths are 85% of the screen on phones and 60% on tablets. Cancelable defaults
        // to false.
        this.widthScalingPhone = 0.85;
        this.widthScalingTablet = 0.6;
        this.hasPositiveButton = false;
        this.hasNegativeButton = false;

        this.context = context;
    }

    public static CustomAlertDialogBuilder createBuilder(Context context) {
        return new CustomAlertDialogBuilder(context);
    }

    /**
     * Creates the dialog specified in the builder
     *
     * @return Dialog
     */
    public Dialog create() {

        final Dialog dialog = new Dialog(context, R.style.cust_dialog);
        // Android requires the no-title feature to be requested before setContentView. It is used
        // only when neither title text nor a title resource was set.
        if (titleText == null && titleResId == 0) {

            // Hide title bar if no text
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View view = dialog.getLayoutInflater().inflate(R.layout.custom_dialog, null);
        // Attaching the view first gives it layout params from its parent. A view inflated with a
        // null root has none, so the cast below would get null without this call.
        dialog.setContentView(view);

        if (titleText != null) {
            dialog.setTitle(titleText);

        } else if (titleResId != 0) {
            dialog.setTitle(titleResId);
        }

        dialog.setCancelable(cancelable);

        // Scale the width of the dialog by the phone or tablet factor
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int windowWidth = metrics.widthPixels;

        LogUtil.d(LOG_TAG, "dialog window width: " + windowWidth);

        // A 1080-pixel-wide phone screen gives 1080 × 0.85 = 918 pixels, and a 1600-pixel tablet
        // gives 1600 × 0.6 = 960. The cast expects the content parent to hand out FrameLayout
        // params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            params.width = (int) (windowWidth * widthScalingTablet);

        } else {
            params.width = (int) (windowWidth * widthScalingPhone);
        }
        // Set again so that the computed width takes effect.
        dialog.setContentView(view, params);

        // set the message text
        TextView txtMessage = (TextView) view.findViewById(R.id.dialog_message);
        // Text wins over a resource ID even if setMessage(int) was called later, since neither
        // setter clears the other. With neither set, the layout's own text stays.
        if (messageText != null) {
            txtMessage.setText(messageText);
        } else if (messageResId != 0) {
            txtMessage.setText(messageResId);
        }

        // With no buttons the whole panel is hidden.
        if (numButtons == 0) {
            LinearLayout buttonPanel = (LinearLayout) view.findViewById(R.id.buttonPanel);
            buttonPanel.setVisibility(View.GONE);

        } else {
            if (hasNegativeButton) {

                Button negativeButton;
                // A single button always goes in the middle slot, whichever kind it is.
                if (numButtons==1) {
                    // Only one button: use the middle button and hide the others
                    negativeButton = (Button) dialog.getWindow().findViewById(R.id.button2);
                    Button one = (Button) dialog.getWindow().findViewById(R.id.button1);
                    Button three = (Button) dialog.getWindow().findViewById(R.id.button3);

                    one.setVisibility(View.GONE);
                    three.setVisibility(View.GONE);

                } else {
                    // Buttons one and three swap places below API level 11
                    if (Build.VERSION.SDK_INT  < 11) {
                        negativeButton = (Button) dialog.getWindow().findViewById(R.id.button3);

                    } else {
                        negativeButton = (Button) dialog.getWindow().findViewById(R.id.button1);
                    }
                    Button two = (Button) dialog.getWindow().findViewById(R.id.button2);
                    two.setVisibility(View.GONE);

                    View separator = dialog.getWindow().findViewById(R.id.button_separator);
                    separator.setVisibility(View.VISIBLE);
                }

                negativeButton.setVisibility(View.VISIBLE);
                // Text given through the CharSequence setter wins; otherwise the resource ID is
                // used.
                if (negativeButtonText != null) {
                    negativeButton.setText(negativeButtonText);
                } else {
                    negativeButton.setText(negativeButtonResId);
                }

                // A style ID of 0 keeps the layout's style. The text-only setter does not reset a
                // style set by an earlier call.
                if (negativeButtonTextStyleId != 0) {
                    negativeButton.setTextAppearance(context, negativeButtonTextStyleId);
                }

                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View buttonView) {
                        // The listener runs before cancel(), which also fires the cancel listener
                        // and then dismisses.
                        if (negativeButtonListener != null) {
                            negativeButtonListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                        }
                        dialog.cancel();
                    }
                });
            }

            if (hasPositiveButton) {

                Button positiveButton;
                if (numButtons==1) {
                    // Only one button: use the middle button and hide the others
                    positiveButton = (Button) dialog.getWindow().findViewById(R.id.button2);
                    Button one = (Button) dialog.getWindow().findViewById(R.id.button1);
                    Button three = (Button) dialog.getWindow().findViewById(R.id.button3);

                    one.setVisibility(View.GONE);
                    three.setVisibility(View.GONE);

                } else {

                    // Buttons one and three swap places below API level 11
                    if (Build.VERSION.SDK_INT  < 11) {
                        positiveButton = (Button) dialog.getWindow().findViewById(R.id.button1);

                    } else {
                        positiveButton = (Button) dialog.getWindow().findViewById(R.id.button3);
                    }
                    Button two = (Button) dialog.getWindow().findViewById(R.id.button2);
                    two.setVisibility(View.GONE);
                }

                positiveButton.setVisibility(View.VISIBLE);
                if (positiveButtonText != null) {
                    positiveButton.setText(positiveButtonText);
                } else {
                    positiveButton.setText(positiveButtonResId);
                }

                if (positiveButtonTextStyleId != 0) {
                    positiveButton.setTextAppearance(context, positiveButtonTextStyleId);
                }

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View buttonView) {
                        if (positiveButtonListener != null) {
                            positiveButtonListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                        }
                        // Positive clicks only dismiss, so only the dismiss listener runs for
                        // them, never the cancel listener.
                        dialog.dismiss();
                    }
                });
            }
        }

        // Attached last, replacing any listeners the dialog already had.
        dialog.setOnCancelListener(onCancelListener);
        dialog.setOnDismissListener(onDismissListener);

        return dialog;
    }

    /**
     * This gets the Context saved in the builder
     *
     * @return Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Set a value in the builder for whether the dialog is cancelable
     *
     * @param cancelable whether the dialog is cancelable
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setCancelable(boolean cancelable) {

        this.cancelable = cancelable;
        return this;
    }

    /**
     * Set the negative button text in the builder
     *
     * @param negativeButtonText Text for the negative button
     * @param listener           Listener to return click events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setNegativeButton(CharSequence negativeButtonText, DialogInterface.OnClickListener listener) {

        if (!hasNegativeButton) {
            hasNegativeButton = true;
            numButtons++;
        }

        this.negativeButtonText = negativeButtonText;
        this.negativeButtonResId = 0;
        this.negativeButtonListener = listener;

        return this;
    }

    /**
     * Set the negative button text in the builder
     *
     * @param negativeButtonResId Resource ID for the negative button text
     * @param listener            Listener to return click events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setNegativeButton(int negativeButtonResId, DialogInterface.OnClickListener listener) {

        if (!hasNegativeButton) {
            hasNegativeButton = true;
            numButtons++;
        }

        this.negativeButtonResId = negativeButtonResId;
        this.negativeButtonText = null;
        this.negativeButtonListener = listener;

        return this;
    }

    /**
     * Set the negative button text in the builder
     *
     * @param negativeButtonResId Resource ID for the negative button text
     * @param textStyleId         TextAppearance Resource for the negative button text
     * @param listener            Listener to return click events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setNegativeButton(int negativeButtonResId, int textStyleId, DialogInterface.OnClickListener listener) {

        if (!hasNegativeButton) {
            hasNegativeButton = true;
            numButtons++;
        }

        this.negativeButtonResId = negativeButtonResId;
        this.negativeButtonTextStyleId = textStyleId;
        this.negativeButtonText = null;
        this.negativeButtonListener = listener;

        return this;
    }

    /**
     * Set the cancel listener in the builder
     *
     * @param onCancelListner Listener to return cancel events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListner) {

        this.onCancelListener = onCancelListner;
        return this;
    }

    /**
     * Set the dismiss listener in the builder
     *
     * @param onDismissListener Listener to return dismiss events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {

        this.onDismissListener = onDismissListener;
        return this;
    }

    /**
     * Set the positive button text in the builder
     *
     * @param positiveButtonText Text for the positive button
     * @param listener           Listener to return click events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setPositiveButton(CharSequence positiveButtonText, DialogInterface.OnClickListener listener) {

        if (!hasPositiveButton) {
            hasPositiveButton = true;
            numButtons++;
        }

        this.positiveButtonText = positiveButtonText;
        this.positiveButtonResId = 0;
        this.positiveButtonListener = listener;

        return this;
    }

    /**
     * Set the positive button text in the builder
     *
     * @param positiveButtonResId Resource ID for the positive button text
     * @param listener            Listener to return click events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setPositiveButton(int positiveButtonResId, DialogInterface.OnClickListener listener) {

        if (!hasPositiveButton) {
            hasPositiveButton = true;
            numButtons++;
        }

        this.positiveButtonResId = positiveButtonResId;
        this.positiveButtonText = null;
        this.positiveButtonListener = listener;

        return this;
    }

    /**
     * Set the positive button text in the builder
     *
     * @param positiveButtonResId Resource ID for the positive button text
     * @param textStyleId         TextAppearance Resource for the positive button text
     * @param listener            Listener to return click events.
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setPositiveButton(int positiveButtonResId, int textStyleId, DialogInterface.OnClickListener listener) {

        if (!hasPositiveButton) {
            hasPositiveButton = true;
            numButtons++;
        }

        this.positiveButtonResId = positiveButtonResId;
        this.positiveButtonTextStyleId = textStyleId;
        this.positiveButtonText = null;
        this.positiveButtonListener = listener;

        return this;
    }

    /**
     * Creates the specified dialog and shows it
     *
     * @return Dialog
     */
    public Dialog show() {

        // Each call builds a new Dialog from the builder's current settings.
        Dialog dialog = create();
        dialog.show();

        return dialog;
    }

    /**
     * Sets the dialog title
     *
     * @param title Resource ID of the dialog title
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setTitle(int title) {

        // Clearing the text lets the resource ID take effect, since text wins in create.
        titleText = null;
        titleResId = title;

        return this;
    }

    /**
     * Sets the dialog title
     *
     * @param title text for the dialog title
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setTitle(CharSequence title) {

        titleText = title;
        titleResId = 0;

        return this;
    }

    /**
     * Sets the scale factor for the dialog width
     *
     * @param scaleFactorPhone  scale factor to be used for phone screen sizes
     * @param scaleFactorTablet scale factor to be used for tablet screen sizes
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setWidthScaling(double scaleFactorPhone, double scaleFactorTablet) {

        // Fractions of the screen width in pixels, so 0.5 on a 1080-pixel screen gives 540.
        widthScalingPhone = scaleFactorPhone;
        widthScalingTablet = scaleFactorTablet;

        return this;
    }

    /**
     * Sets the dialog message (resource)
     *
     * @param message Resource ID of the dialog message
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setMessage(int message) {

        // Does not clear messageText, which takes precedence if both are set.
        messageResId = message;

        return this;
    }

    /**
     * Sets the dialog message (text)
     *
     * @param message text for the dialog message
     * @return CustomAlertDialogBuilder
     */
    public CustomAlertDialogBuilder setMessage(CharSequence message) {

        messageText = message;

        return this;
    }
}
