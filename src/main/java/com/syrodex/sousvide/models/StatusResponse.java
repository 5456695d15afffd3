/*
 * Carries one set of status values (temperatures, tm counters, step, preset, receipt number,
 * command text, serial number and Bluetooth name) as plain public fields, and lets Android move it
 * between components through a Parcel. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusResponse implements Parcelable{

  public int desired_tm;
  public int current_tm;
  public float current_temp;
  public float desired_temp;
  public int step;
  public int preset;
  public int receiptNumber;
  public String cmd;
  public Long serialNumber;
  public String bluetoothName;

  public StatusResponse() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.cmd);
    // serialNumber is a boxed Long that may be null, so writeValue is used: it stores a type tag
    // with the value, and a null survives the round trip.
    dest.writeValue(this.serialNumber);
    dest.writeString(this.bluetoothName);
    dest.writeInt(this.receiptNumber);
    dest.writeInt(this.preset);
    dest.writeInt(this.step);
    dest.writeFloat(this.current_temp);
    dest.writeInt(this.current_tm);
    dest.writeFloat(this.desired_temp);
    dest.writeInt(this.desired_tm);
  }

  public static final Parcelable.Creator<StatusResponse> CREATOR = new Parcelable.Creator<StatusResponse>() {
    @Override
    public StatusResponse createFromParcel(Parcel source) {
      return new StatusResponse(source);
    }

    @Override
    public StatusResponse[] newArray(int size) {
      return new StatusResponse[size];
    }
  };

  /**
   * The reads must match writeToParcel exactly in order and kind; moving or dropping one call
   * shifts every later field and corrupts the rebuilt object.
   */
  protected StatusResponse(Parcel in) {
    this.cmd = in.readString();
    this.serialNumber = (Long) in.readValue(Long.class.getClassLoader());
    this.bluetoothName = in.readString();
    this.receiptNumber = in.readInt();
    this.preset = in.readInt();
    this.step = in.readInt();
    this.current_temp = in.readFloat();
    this.current_tm = in.readInt();
    this.desired_temp = in.readFloat();
    this.desired_tm = in.readInt();
  }
}
