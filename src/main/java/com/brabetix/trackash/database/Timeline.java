/*
 * Plain holder for one timeline row, with accessors and a Parcelable form. The private Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so adding or moving
 * a field means changing both methods and keeping their orders the same.
 */
package com.brabetix.trackash.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * One row of the timeline table. It travels to EditTransaction as the "TimeLine" extra.
 */
public class Timeline implements Parcelable {

	public Double lat, lng;
	public String recurring, objId, account;
	private long id;
	private String description, time, category, location, type;
	/**
	 * Kept as a BigDecimal so the amount stays exact; EditTransactionTest expects "20.5" to come
	 * back as "20.5".
	 */
	private BigDecimal amount;
	private int highlight;
	private boolean future;

	public Timeline() {
	}

	private Timeline(Parcel in) {
		id = in.readLong();
		description = in.readString();
		time = in.readString();
		category = in.readString();
		// The value was written as a string by BigDecimal.toString, and new BigDecimal parses it
		// back without rounding.
		amount = new BigDecimal(in.readString());
		highlight = in.readInt();
		location = in.readString();
		type = in.readString();
		// The boolean travels as an int, and any value other than 1 reads back as false.
		future = in.readInt() == 1;
		lat = in.readDouble();
		lng = in.readDouble();
		recurring = in.readString();
		objId = in.readString();
		account = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(description);
		out.writeString(time);
		out.writeString(category);
		// Written as text rather than a double, so the amount cannot lose precision on the way.
		out.writeString(amount.toString());
		out.writeInt(highlight);
		out.writeString(location);
		out.writeString(type);
		out.writeInt(future ? 1 : 0);
		out.writeDouble(lat);
		out.writeDouble(lng);
		out.writeString(recurring);
		out.writeString(objId);
		out.writeString(account);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Timeline> CREATOR = new Parcelable.Creator<Timeline>() {
		public Timeline createFromParcel(Parcel in) {
			return new Timeline(in);
		}

		public Timeline[] newArray(int size) {
			return new Timeline[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * Takes text and parses it. Text that is not a number throws NumberFormatException from
	 * BigDecimal.
	 */
	public void setAmount(String amount) {
		this.amount = new BigDecimal(amount);
	}

	public int getHighlight() {
		return highlight;
	}

	public void setHighlight(int highlight) {
		this.highlight = highlight;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFuture(boolean future) {
		this.future = future;
	}
}
