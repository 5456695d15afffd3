/*
 * Holds one snapshot of a cooker reading: target and current temperature, target and current time,
 * unit, preset, a cooking flag and a low-water flag. It is a mutable bean that Android can flatten
 * into a Parcel, which lets it travel as a broadcast intent extra. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.syrodex.sousvide.cooker;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class CookerState implements Parcelable {
    /**
     * Temperatures are BigDecimal so decimal readings keep their exact value; both start at zero.
     */
    private BigDecimal desiredTemp = BigDecimal.ZERO;
    private int desiredTimeMins = 0;               // minutes
    private BigDecimal currentTemp = BigDecimal.ZERO;
    private int currentTimeMins = 0;               // minutes
    /**
     * Has no default, so a state built with the empty constructor has a null unit until it is set.
     */
    private ICookerManager.TemperatureUnit temperatureUnit; // what temp unit we are currently using
    private int preset = 0;
    private boolean cooking = false;               // are we cooking?
    private boolean lowWater = false;              // low water level condition

    public CookerState() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side puts
     * values into the wrong fields or makes the casts fail.
     */
    public CookerState(final Parcel parcel) {
        this.desiredTemp = (BigDecimal) parcel.readSerializable();
        this.desiredTimeMins = parcel.readInt();
        this.currentTemp = (BigDecimal) parcel.readSerializable();
        this.currentTimeMins = parcel.readInt();
        this.temperatureUnit = (ICookerManager.TemperatureUnit) parcel.readSerializable();
        this.preset = parcel.readInt();
        // The flags were written as boxed Boolean serializables and are unboxed here.
        // writeToParcel always writes a primitive value, so there is always something to unbox.
        this.cooking = (boolean) parcel.readSerializable();
        this.lowWater = (boolean) parcel.readSerializable();
    }

    public BigDecimal getDesiredTemp() {
        return desiredTemp;
    }

    public void setDesiredTemp(BigDecimal desiredTemp) {
        this.desiredTemp = desiredTemp;
    }

    public int getDesiredTimeMins() {
        return desiredTimeMins;
    }

    public void setDesiredTimeMins(int desiredTimeMins) {
        this.desiredTimeMins = desiredTimeMins;
    }

    public BigDecimal getCurrentTemp() {
        return currentTemp;
    }

    public void setCurrentTemp(BigDecimal currentTemp) {
        this.currentTemp = currentTemp;
    }

    public int getCurrentTimeMins() {
        return currentTimeMins;
    }

    public void setCurrentTimeMins(int currentTimeMins) {
        this.currentTimeMins = currentTimeMins;
    }

    public ICookerManager.TemperatureUnit getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(ICookerManager.TemperatureUnit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public boolean isCooking() {
        return cooking;
    }

    public void setCooking(boolean cooking) {
        this.cooking = cooking;
    }

    public boolean isLowWater() {
        return lowWater;
    }

    public void setLowWater(boolean lowWater) {
        this.lowWater = lowWater;
    }

    @Override
    public String toString() {
        return "CookerState{" +
                "desiredTemp=" + desiredTemp +
                ", desiredTimeMins=" + desiredTimeMins +
                ", currentTemp=" + currentTemp +
                ", currentTimeMins=" + currentTimeMins +
                ", temperatureUnit=" + temperatureUnit +
                ", preset=" + preset +
                ", cooking=" + cooking +
                ", lowWater=" + lowWater +
                '}';
    }

    @Override
    public int describeContents() {
        return this.hashCode();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // This order is the wire format the Parcel constructor expects: temp, time, temp, time,
        // unit, preset, cooking, lowWater. The two booleans are autoboxed to Boolean for
        // writeSerializable.
        parcel.writeSerializable(desiredTemp);
        parcel.writeInt(desiredTimeMins);
        parcel.writeSerializable(currentTemp);
        parcel.writeInt(currentTimeMins);
        parcel.writeSerializable(temperatureUnit);
        parcel.writeInt(preset);
        parcel.writeSerializable(cooking);
        parcel.writeSerializable(lowWater);
    }

    /**
     * Android finds this static CREATOR when unparceling, for example when a receiver reads the
     * state extra from a broadcast intent.
     */
    public static final Creator<CookerState> CREATOR = new Creator<CookerState>() {
        @Override
        public CookerState createFromParcel(final Parcel parcel) {
            return new CookerState(parcel);
        }

        @Override
        public CookerState[] newArray(final int size) {
            return new CookerState[size];
        }
    };
}
