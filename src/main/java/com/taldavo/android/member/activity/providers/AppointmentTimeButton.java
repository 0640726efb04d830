package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.widget.AutoResizeButton;

import java.util.Calendar;

/**
 * A button used to display an appointment time from a list The content is setup so that the related
 * practice and provider are collected with selected time when the button is clicked to create a
 * new appointment with selected time
 *
 */
public class AppointmentTimeButton extends AutoResizeButton {

	/**
	 * Set by AppointmentTimeAdapter only on real time cells. They stay null on the "more" and
	 * padding buttons, so click listeners read them from the clicked button.
	 */
	private Practice practice;
	private Provider provider;
	private Calendar appointmentTime;

	public AppointmentTimeButton(final Context context) {
		this(context, null);
	}

	public AppointmentTimeButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The adapter passes its style resource here as defStyle together with a context themed with
	 * that same style.
	 */
	public AppointmentTimeButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public Calendar getAppointmentTime() {
		return appointmentTime;
	}

	public void setAppointmentTime(final Calendar appointmentTime) {
		this.appointmentTime = appointmentTime;
	}

	public Practice getPractice() {
		return practice;
	}

	public void setPractice(final Practice practice) {
		this.practice = practice;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(final Provider provider) {
		this.provider = provider;
	}

}
