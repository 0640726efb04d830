/*
 * Lists explanations for the alarms currently raised by the application. For each alarm type in
 * the monitor_vidyo_alarms resource, it shows the red or yellow text matching that alarm's level,
 * or a "no alarms" message when none apply. The OK button dismisses the dialog.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.util.AbsAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;

public class ExplainAlarmsDialogFragment extends AbsAlertDialogFragment {

	public static final String TAG = ExplainAlarmsDialogFragment.class
			.getSimpleName();

	public static ExplainAlarmsDialogFragment newInstance() {
		final ExplainAlarmsDialogFragment df = new ExplainAlarmsDialogFragment();
		return df;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = dialog.getLayoutInflater().inflate(
				R.layout.explain_alarms_dialog_fragment, null);
		sizeDialogView(dialog, view, new CustomAlertDialogBuilderParams());

		MyApplication app = (MyApplication) getActivity().getApplication();
		// Indexed by alarm type; each entry holds that alarm's level.
		int[] alarms = app.GetAlarms();

		TextView alarmTextView = (TextView) view
				.findViewById(R.id.alarm_explanation);
		StringBuilder sb = new StringBuilder();

		String[] red_explanation = getResources().getStringArray(
				R.array.alarm_red_explanations);
		String[] yellow_explanation = getResources().getStringArray(
				R.array.alarm_yellow_explanations);

		int[] monitorVidyoAlarms = getResources().getIntArray(
				R.array.monitor_vidyo_alarms);
		if (monitorVidyoAlarms.length > 0) {
			// Example: monitor types {0, 3} and alarms {2, 0, 0, 1} append red_explanation[0] and
			// then yellow_explanation[3], each followed by a newline. A type past the end of
			// alarms stays at -1 and is skipped, and so is any level other than 1 or 2.
			for (int alarmType : monitorVidyoAlarms) {
				// alarm level: 2 = red, 1 = yellow
				int alarm = -1;
				if (alarmType < alarms.length)
					alarm = alarms[alarmType];
				if ((alarm == 2) && (alarmType < red_explanation.length)) {
					sb.append(red_explanation[alarmType]);
					sb.append("\n");
				} else if ((alarm == 1) && (alarmType < yellow_explanation.length)) {
					sb.append(yellow_explanation[alarmType]);
					sb.append("\n");
				}
			}
		}

		// An empty builder means no monitored alarm is red or yellow.
		if (sb.length() > 0)
			alarmTextView.setText(sb.toString());
		else
			alarmTextView.setText(R.string.no_alarms);

		Button sendButton = (Button) view.findViewById(R.id.ok_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		return dialog;
	}
}
