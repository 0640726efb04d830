package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the dependents information passed back for a call to Get Member Dependents API.
 * Comprised of the role of this member in the relationship, their list of known non-proxy dependents and
 * their proxies.  Some roles (e.g. primary subscriber) can add dependents to their own account
 */
public class Dependents implements Parcelable {
	/**
	 * The member this Dependents object belongs to.
	 */
	private Dependent member;
	/**
	 * The list of non-proxy members currently attached to this member
	 */
	private List<Dependent> existing = new ArrayList<Dependent>();
	/**
	 * The list of proxies currently attached to this member.
	 *
	 * The format of the proxy list is a | separated list of comma separated lists, see example:
	 * "12345,67890,FROM EMAIL|245342,75463,TO EMAIL" In this example, the member has 2 proxies.
	 */
	private String proxies;

	/**
	 * This determines if the current member can add Dependents or not.
	 * Only primary policy holders can add dependents
	 */
	private boolean canAddDependents;

	public boolean isCanAddDependents() {
		return canAddDependents;
	}

	public void setCanAddDependents(boolean canAddDependents) {
		this.canAddDependents = canAddDependents;
	}

	public Dependent getMember() {
		return member;
	}

	public void setMember(Dependent member) {
		this.member = member;
	}

	/**
	 * Returns the live list. Adding or removing entries changes this object and what is written to
	 * the parcel.
	 */
	public List<Dependent> getExisting() {
		return existing;
	}

	/**
	 * Stores the caller's list itself, without copying it. Later changes to that list show up
	 * here.
	 */
	public void setExisting(List<Dependent> existing) {
		this.existing = existing;
	}

	public String getProxies() {
		return proxies;
	}

	/**
	 * Stored as the packed string, exactly as given. Nothing here splits or validates it.
	 */
	public void setProxies(String proxies) {
		this.proxies = proxies;
	}

	/**
	 * This method will return the number of existing dependents.  If this list is null it
	 * will return 0.
	 *
	 * @return the number of dependents for this member
	 */
	public int getNumberOfExistingDependents() {
		// The field starts as an empty list, but setExisting or JSON holding an explicit null can
		// replace it with null. This guard covers that case.
		return (existing == null) ? 0 : existing.size();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Gson gson = new Gson();
		// Nested Dependent objects are serialized by Gson reflection as part of the one string,
		// not through any Parcelable code of their own.
		dest.writeString(gson.toJson(this));
	}

	public static final Parcelable.Creator<Dependents> CREATOR = new Parcelable.Creator<Dependents>() {
		@Override
		public Dependents createFromParcel(Parcel in) {
			Gson gson = new Gson();
			return gson.fromJson(in.readString(), Dependents.class);
		}

		@Override
		public Dependents[] newArray(int size) {
			return new Dependents[size];
		}
	};
}
