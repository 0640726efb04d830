/*
 * Shows a CustomAlertDialogBuilderParams configuration as a DialogFragment and ties the dialog's
 * life to one fragment back stack entry. showDialog removes any fragment with the same tag, adds
 * the new one in a back-stack transaction, and stores the commit id in the fragment's arguments.
 * onCreateDialog reads the params back from the arguments, builds the Dialog from the
 * custom_dialog layout and wires the buttons. Clicking either button, or cancelling with Back,
 * calls popBackStackEntry, which pops that stored transaction once and then forgets its id. The
 * optional listener gets the dialog id on clicks and is kept only in a field, not in the
 * arguments.
 */
package com.taldavo.android.member.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;

public class CustomAlertDialogFragment extends AbsAlertDialogFragment {

    private static final String LOG_TAG = CustomAlertDialogFragment.class.getName();

    /**
     * Keys into the fragment's arguments Bundle, which holds the params, the optional dialog id
     * and the back stack id set by showDialog.
     */
    private static final String PARAMS = "params";
    private static final String ID = "id";
    private static final String BACK_STACK_ID = "backStackId";

    /**
     * When this is null, the buttons only close the dialog and no callback runs.
     */
    private CustomAlertDialogListener listener;

    /**
     * Factory method to return a new instance of the fragment using the supplied parms
     *
     * @param params - the instance configuration
     * @return - a new dialog fragment instance
     */
    public static CustomAlertDialogFragment newInstance(CustomAlertDialogBuilderParams params) {
        // No ID is stored here, so onCreateDialog reads 0 and any listener callback gets id 0.
        CustomAlertDialogFragment f = new CustomAlertDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAMS, params);
        f.setArguments(args);
        return f;
    }

    /**
     * Factory method to return a new instance of the fragment using the supplied parms
     *
     * @param id - the id passed to the listener on button clicks
     * @param params - the instance configuration
     * @return - a new dialog fragment instance
     */
    public static CustomAlertDialogFragment newInstance(int id, CustomAlertDialogBuilderParams params) {
        CustomAlertDialogFragment f = new CustomAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ID, id);
        args.putParcelable(PARAMS, params);
        f.setArguments(args);
        return f;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Bundle.getInt gives 0 when no id was stored, as with the one-argument newInstance and
        // both showDialog methods.
        final int dialogId = getArguments().getInt(ID);

        // read the dialog configuration
        final CustomAlertDialogBuilderParams params = (CustomAlertDialogBuilderParams) getArguments().get(PARAMS);

        // requestWindowFeature must run before the dialog gets its content, so the title check
        // below comes ahead of inflation and sizeDialogView.
        final Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);

        if (params.getTitleText() == null && params.getTitleResId() == 0) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final View view = dialog.getLayoutInflater().inflate(R.layout.custom_dialog, null);

        if (params.getTitleText() != null) {
            dialog.setTitle(params.getTitleText());
        } else if (params.getTitleResId() != 0) {
            dialog.setTitle(params.getTitleResId());
        }

        // Outside touches never close the dialog; only Back follows params.isCancelable, through
        // DialogFragment.setCancelable.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(params.isCancelable());

        sizeDialogView(dialog, view, params);

        // set the message
        final TextView txtMessage = (TextView) view.findViewById(R.id.dialog_message);
        // When neither the text nor the resource id is set, the message keeps whatever the layout
        // gives it.
        if (params.getMessageText() != null) {
            txtMessage.setText(params.getMessageText());
        } else if (params.getMessageResId() != 0) {
            txtMessage.setText(params.getMessageResId());
        }

        if (params.getNumButtons() == 0) {
            ((LinearLayout) view.findViewById(R.id.buttonPanel)).setVisibility(View.GONE);
        } else {
            Button negativeButton;

            // There are three slots, button1 to button3. With one button, the middle slot button2
            // is used and the outer two are hidden. With two, the pair swaps sides at Honeycomb:
            // before it, negative is button3 and positive is button1; from it on, negative is
            // button1 and positive is button3.
            if (params.isHasNegativeButton()) {
                // When both flags are set but the count is 1, both blocks use button2, and the
                // positive block, which runs second, replaces the text and click handler.
                if (params.getNumButtons() == 1) {
                    negativeButton = (Button) dialog.getWindow().findViewById(R.id.button2);
                    final Button btn1 = (Button) dialog.getWindow().findViewById(R.id.button1);
                    final Button btn3 = (Button) dialog.getWindow().findViewById(R.id.button3);
                    btn1.setVisibility(View.GONE);
                    btn3.setVisibility(View.GONE);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        negativeButton = (Button) dialog.getWindow().findViewById(R.id.button3);
                    } else {
                        negativeButton = (Button) dialog.getWindow().findViewById(R.id.button1);
                    }

                    final Button btn2 = (Button) dialog.getWindow().findViewById(R.id.button2);
                    btn2.setVisibility(View.GONE);
                    // The separator is turned on only here, so it shows only when a negative
                    // button sits in an outer slot.
                    dialog.getWindow().findViewById(R.id.button_separator).setVisibility(View.VISIBLE);
                }
                negativeButton.setVisibility(View.VISIBLE);
                // One of the two must be set: with null text, setText is called with the resource
                // id, and 0 names no resource.
                if (params.getNegativeButtonText() != null) {
                    negativeButton.setText(params.getNegativeButtonText());
                } else {
                    negativeButton.setText(params.getNegativeButtonResId());
                }
                if (params.getNegativeButtonTextStyleId() != 0) {
                    negativeButton.setTextAppearance(getActivity(), params.getNegativeButtonTextStyleId());
                }
                // The branch is chosen when the dialog is built, so a listener set later does
                // nothing for a button wired the listener-free way.
                if (getListener() == null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popBackStackEntry();
                            // cancel, unlike dismiss, also runs onCancel. Its second
                            // popBackStackEntry call finds no id left and does nothing.
                            dialog.cancel();
                        }
                    });
                } else {
                    // Cancel
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popBackStackEntry();
                            // Runs after the back stack pop and before the dialog closes, with the
                            // id from the arguments.
                            getListener().onNegativeClick(dialogId);
                            dialog.cancel();
                        }
                    });
                }
            }

            if (params.isHasPositiveButton()) {
                // fill in the OK button
                Button positiveButton;
                if (params.getNumButtons() == 1) {
                    positiveButton = (Button) dialog.getWindow().findViewById(R.id.button2);
                    final Button btn1 = (Button) dialog.getWindow().findViewById(R.id.button1);
                    final Button btn3 = (Button) dialog.getWindow().findViewById(R.id.button3);
                    btn1.setVisibility(View.GONE);
                    btn3.setVisibility(View.GONE);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        positiveButton = (Button) dialog.getWindow().findViewById(R.id.button1);
                    } else {
                        positiveButton = (Button) dialog.getWindow().findViewById(R.id.button3);
                    }

                    final Button btn2 = (Button) dialog.getWindow().findViewById(R.id.button2);
                    btn2.setVisibility(View.GONE);
                }
                positiveButton.setVisibility(View.VISIBLE);

                if (params.getPositiveButtonText() != null) {
                    positiveButton.setText(params.getPositiveButtonText());
                } else {
                    positiveButton.setText(params.getPositiveButtonResId());
                }

                if (params.getPositiveButtonTextStyleId() != 0) {
                    positiveButton.setTextAppearance(getActivity(), params.getPositiveButtonTextStyleId());
                }

                if (getListener() == null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popBackStackEntry();
                            // dismiss does not run onCancel, so the pop just before it is the only
                            // one on the positive path.
                            dialog.dismiss();
                        }
                    });
                } else {
                    // use my listener
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popBackStackEntry();
                            getListener().onPositiveClick(dialogId);
                            dialog.dismiss();
                        }
                    });
                }
            }
        }

        return dialog;

    }

    public CustomAlertDialogListener getListener() {
        return listener;
    }

    public void setListener(CustomAlertDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back on a cancelable dialog closes it without a button; its entry goes as well.
        popBackStackEntry();
    }

    private void popBackStackEntry() {
        // The value is -1 when the fragment was not shown through showDialog, and then nothing is
        // popped. The null check skips the pop when the fragment is no longer attached to a
        // manager.
        final int backStackId = getArguments().getInt(BACK_STACK_ID, -1);
        if (backStackId >= 0 && getFragmentManager() != null) {
            // Removed first, so the cancel() after a negative click does not pop again.
            getArguments().remove(BACK_STACK_ID);
            // POP_BACK_STACK_INCLUSIVE pops this entry and any entries added above it.
            getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The id is the one passed to newInstance(int, params). Through showDialog it is always 0.
     */
    public interface CustomAlertDialogListener {
        public void onPositiveClick(int id);

        public void onNegativeClick(int id);
    }

    /**
     * Static utility method to construct and display a dialog
     *
     * @param activity - activity whose fragment manager shows the dialog
     * @param dialogTag - the tag to associate with the dialog when added to the fragment stack
     * @param mParams - the dialog configuration
     * @param listener - listener that will receive dialog action events
     */
    public static void showDialog(final FragmentActivity activity, final String dialogTag, final CustomAlertDialogBuilderParams mParams, final CustomAlertDialogListener listener) {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        final Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        // Closing the dialog pops this transaction, which removes it and restores any one it replaced.
        ft.addToBackStack(null);

        // The back stack entry pops the remove and the add together, so closing the dialog
        // restores a fragment this call removed under the same tag.
        final CustomAlertDialogFragment newFragment = CustomAlertDialogFragment.newInstance(mParams);
        if (listener != null) {
            newFragment.setListener(listener);
        }
        ft.add(newFragment, dialogTag);
        // Because addToBackStack was called, commitAllowingStateLoss returns the entry's id. The
        // commit runs later, so writing the id into the fragment's own arguments Bundle now still
        // reaches it before any button is clicked. Allowing state loss means the transaction can
        // be lost if the activity has already saved its state.
        newFragment.getArguments().putInt(BACK_STACK_ID, ft.commitAllowingStateLoss());

    }

    /**
     * Static utility method to construct and display a dialog
     *
     * @param fragment - fragment whose child fragment manager shows the dialog
     * @param dialogTag - the tag to associate with the dialog when added to the fragment stack
     * @param mParams - the dialog configuration
     * @param listener - listener that will receive dialog action events
     */
    public static void showDialog(final Fragment fragment, final String dialogTag, final CustomAlertDialogBuilderParams mParams, final CustomAlertDialogListener listener) {
        // The entry lives on the child manager, and the dialog's getFragmentManager returns that
        // same manager when it pops.
        final FragmentManager fm = fragment.getChildFragmentManager();

        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final CustomAlertDialogFragment newFragment = CustomAlertDialogFragment.newInstance(mParams);

        if (listener != null) {
            newFragment.setListener(listener);
        }
        ft.add(newFragment, dialogTag);

        newFragment.getArguments().putInt(BACK_STACK_ID, ft.commitAllowingStateLoss());
    }

    /**
     * Shows a dialog with one button labelled misc_ok and no listener. Back does not close it, so
     * only the button does.
     */
    public static void showSimpleDialog(final FragmentActivity fragmentActivity, final String fragmentId, final CharSequence message) {
        showSimpleDialog(fragmentActivity, fragmentId, message, null);
    }

    public static void showSimpleDialog(final FragmentActivity fragmentActivity, final String fragmentId, final int message) {
        showSimpleDialog(fragmentActivity, fragmentId, message, null);
    }

    public static void showSimpleDialog(final FragmentActivity fragmentActivity, final String fragmentId, final CharSequence message,
            final CustomAlertDialogListener listener) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // Cancelable is false, so Back leaves the dialog open and only the OK button closes it.
        params.buildOneButtonDialog(message, R.string.misc_ok, false);
        showDialog(fragmentActivity, fragmentId, params, listener);
    }

    public static void showSimpleDialog(final FragmentActivity fragmentActivity, final String fragmentId, final int message,
            final CustomAlertDialogListener listener) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(message, R.string.misc_ok, false);
        showDialog(fragmentActivity, fragmentId, params, listener);
    }

}
