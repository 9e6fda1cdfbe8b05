/*
 * Keeps login identity, the current booking and driver, ride coordinates, trip distance and time,
 * and fare parts in one SharedPreferences file named "userData". Setters write through a
 * per-instance editor and commit synchronously. Many getters are static and read a static pref
 * that only the constructor assigns, so a SessionManager must be constructed before any of them is
 * called. The clear methods overwrite values with "" instead of removing them, so getters
 * afterwards return "" rather than null. clearSession and logoutUser wipe every key, including the
 * login flag.
 */
package com.torvavex.bikerider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

public class SessionManager{

    /**
     * One editor per instance is reused for every setter, and each setter ends with a commit.
     */
    SharedPreferences.Editor editor;
    Context _context;
    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;

    private static final String PREF_NAME = "userData";
    private static final String IS_LOGIN = "isLogin";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_CREATED = "created";
    public static final String KEY_ISBOOKED = "isbookedvehicle";
    public static final String KEY_BOOKING_ID = "bookingid";
    public static final String KEY_ISRIDE = "isride";
    public static final String KEY_DRIVER_NAME = "drivername";
    public static final String KEY_DRIVER_MOBILE = "drivermobile";
    public static final String KEY_VEHICLE_TYPE = "vehicletype";
    public static final String KEY_VEHICLE_NUMBER = "vehiclenumber";
    public static final String KEY_OTP = "driverotp";
    public static final String KEY_ETA = "drivereta";
    public static final String KEY_DRIVER_LAT = "driverlat";
    public static final String KEY_DRIVER_LNG = "driverlng";
    public static final String KEY_PHOTO = "driverphoto";
    public static final String KEY_ORIGIN_LAT = "origionlat";
    public static final String KEY_ORIGIN_LNG = "origionlng";
    public static final String KEY_DESTINATION_LAT = "destinationlat";
    public static final String KEY_DESTINATION_LNG = "destinationlng";
    public static final String KEY_FARE = "keyfare";
    public static final String KEY_TRAVELDISTANCE = "traveldistance";
    public static final String KEY_TIME = "traveltime";
    public static final String KEY_PERKMPRICE = "perKmPrice";
    public static final String KEY_BASEPRICE = "basePrice";
    public static final String KEY_WAITINGPRICE = "waitingPrice";
    public static final String KEY_MINIMUMKM = "minimumKm";
    /**
     * Static, so it is shared by all instances. Every constructor reassigns it to the same named
     * file, so the data it reaches stays the same.
     */
    private static SharedPreferences pref;

    public SessionManager(Context context){
        this._context = context;
        // This assignment is what the static getters below depend on.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void createLoginSession(String id,String name,String mobile,String email,String created){
        editor.putBoolean(IS_LOGIN, true);

        editor.putString(KEY_ID,id);

        editor.putString(KEY_NAME, name);

        editor.putString(KEY_MOBILE,mobile);

        editor.putString(KEY_EMAIL,email);

        editor.putString(KEY_CREATED,created);

        // commit writes to disk before returning. Its boolean result is ignored here and in the
        // other setters.
        editor.commit();
    }

    public void setTravelData(String km,String time){
        editor.putString(KEY_TRAVELDISTANCE, km);
        editor.putString(KEY_TIME, time);
        editor.commit();
    }

    /**
     * Returns null if setTravelData was never called, and "" is not produced here because no
     * method clears these two keys.
     */
    public static String getDistance(){
        return pref.getString(KEY_TRAVELDISTANCE, null);
    }

    public static String getTravelTime(){
        return pref.getString(KEY_TIME, null);
    }

    public void setPriceFare(String fare,String perkm,String baseprice,String waitingPrice,String minimumKm){
        editor.putString(KEY_FARE, fare);
        editor.putString(KEY_PERKMPRICE, perkm);
        editor.putString(KEY_BASEPRICE, baseprice);
        editor.putString(KEY_WAITINGPRICE, waitingPrice);
        editor.putString(KEY_MINIMUMKM, minimumKm);
        editor.commit();
    }

    public static String getFare(){
        return pref.getString(KEY_FARE, null);
    }

    public static String getPerkmprice(){
        return pref.getString(KEY_PERKMPRICE, null);
    }

    public static String getBaseprice(){
        return pref.getString(KEY_BASEPRICE, null);
    }

    public static String getWaitingprice(){
        return pref.getString(KEY_WAITINGPRICE, null);
    }

    public static String getMinimumkm(){
        return pref.getString(KEY_MINIMUMKM, null);
    }

    /**
     * The fare getters now return "" instead of null, so callers must treat both as having no
     * fare.
     */
    public void clearPriceFare(){
        editor.putString(KEY_FARE, "");
        editor.putString(KEY_PERKMPRICE, "");
        editor.putString(KEY_BASEPRICE, "");
        editor.putString(KEY_WAITINGPRICE, "");
        editor.putString(KEY_MINIMUMKM, "");
        editor.commit();
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public void setIsBooked(Boolean isBooked){
        editor.putBoolean(KEY_ISBOOKED, isBooked);
        editor.commit();
    }

    public void setIsRide(Boolean isRide){
        editor.putBoolean(KEY_ISRIDE,isRide);
        editor.commit();
    }

    /**
     * All ten booking fields go into one commit, so a reader never sees a mix of old and new
     * booking values.
     */
    public void setBookingDetails(String bookingId,String name,String mobile,String type,String number,String lat,String lng,String photo,String eta,String otp){
        editor.putString(KEY_BOOKING_ID, bookingId);
        editor.putString(KEY_DRIVER_NAME, name);
        editor.putString(KEY_DRIVER_MOBILE, mobile);
        editor.putString(KEY_VEHICLE_TYPE, type);
        editor.putString(KEY_VEHICLE_NUMBER, number);
        editor.putString(KEY_DRIVER_LAT, lat);
        editor.putString(KEY_DRIVER_LNG, lng);
        editor.putString(KEY_PHOTO, photo);
        editor.putString(KEY_ETA, eta);
        editor.putString(KEY_OTP,otp);
        editor.commit();
    }

    /**
     * Coordinates are stored as their toString text, for example 12.5 as "12.5", and
     * getRideDetails parses them back.
     */
    public void setRideDetails(Double originLat,Double originLng,Double destLat,Double destLng){
        editor.putString(KEY_ORIGIN_LAT, originLat.toString());
        editor.putString(KEY_ORIGIN_LNG, originLng.toString());
        editor.putString(KEY_DESTINATION_LAT, destLat.toString());
        editor.putString(KEY_DESTINATION_LNG, destLng.toString());
        editor.commit();
    }

    /**
     * The Bundle keys differ from the preference keys, for example the driver mobile comes back
     * under "mobile". Fields that were never set come back as null entries.
     */
    public Bundle getBookingDetails(){
        Bundle bundle= new Bundle();
        bundle.putString("bookingId", pref.getString(KEY_BOOKING_ID, null));
        bundle.putString("driverName", pref.getString(KEY_DRIVER_NAME, null));
        bundle.putString("mobile", pref.getString(KEY_DRIVER_MOBILE, null));
        bundle.putString("vehicleType", pref.getString(KEY_VEHICLE_TYPE, null));
        bundle.putString("vehicleNumber", pref.getString(KEY_VEHICLE_NUMBER, null));
        bundle.putString("driverLat", pref.getString(KEY_DRIVER_LAT, null));
        bundle.putString("driverLng", pref.getString(KEY_DRIVER_LNG, null));
        bundle.putString("photo", pref.getString(KEY_PHOTO, null));
        bundle.putString("eta", pref.getString(KEY_ETA, null));
        bundle.putString("otp", pref.getString(KEY_OTP, null));
        return bundle;
    }

    /**
     * Expects setRideDetails to have run since the last clearRideDetails, because each value is
     * passed straight to Double.parseDouble.
     */
    public Bundle getRideDetails(){
        Bundle bundle= new Bundle();
        bundle.putDouble("origionLat",Double.parseDouble(pref.getString(KEY_ORIGIN_LAT,null)));
        bundle.putDouble("origionLng",Double.parseDouble(pref.getString(KEY_ORIGIN_LNG,null)));
        bundle.putDouble("destLat", Double.parseDouble(pref.getString(KEY_DESTINATION_LAT,null)));
        bundle.putDouble("destLng",Double.parseDouble(pref.getString(KEY_DESTINATION_LNG,null)));
        return bundle;
    }

    /**
     * Leaves the keys present with "" values, so getBookingId returns "" rather than null after
     * this.
     */
    public void clearBookingDetails(){
        editor.putString(KEY_BOOKING_ID, "");
        editor.putString(KEY_DRIVER_NAME, "");
        editor.putString(KEY_DRIVER_MOBILE, "");
        editor.putString(KEY_VEHICLE_TYPE, "");
        editor.putString(KEY_VEHICLE_NUMBER, "");
        editor.putString(KEY_DRIVER_LAT, "");
        editor.putString(KEY_DRIVER_LNG, "");
        editor.putString(KEY_PHOTO, "");
        editor.putString(KEY_ETA, "");
        editor.putString(KEY_OTP, "");
        editor.commit();
    }

    public void clearRideDetails(){
        editor.putString(KEY_ORIGIN_LAT, "");
        editor.putString(KEY_ORIGIN_LNG,  "");
        editor.putString(KEY_DESTINATION_LAT,  "");
        editor.putString(KEY_DESTINATION_LNG,  "");
        editor.commit();
    }

    /**
     * Removes every key in the file, including the login flag, so isLoggedIn returns false
     * afterwards.
     */
    public void clearSession(){
        editor.clear();
        editor.commit();
    }

    /**
     * Keys of the returned map are the KEY_ constants, and each value is null if it was never
     * stored.
     */
    public HashMap<String,String> getUserDetails(){
        HashMap<String,String> map= new HashMap<>();
        map.put(KEY_ID, pref.getString(KEY_ID, null));
        Log.e(KEY_ID, pref.getString(KEY_ID, null));
        map.put(KEY_NAME, pref.getString(KEY_NAME, null));
        Log.e(KEY_NAME, pref.getString(KEY_NAME, null));
        map.put(KEY_MOBILE, pref.getString(KEY_MOBILE, null));
        Log.e(KEY_MOBILE, pref.getString(KEY_MOBILE, null));
        map.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        Log.e(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        map.put(KEY_CREATED, pref.getString(KEY_CREATED, null));
        Log.e(KEY_CREATED, pref.getString(KEY_CREATED, null));
        return map;
    }

    public String getUserId(){
       return pref.getString(KEY_ID, null);
    }

    /**
     * NEW_TASK allows starting from a non-Activity context. CLEAR_TASK drops the existing
     * activities so Back cannot return to a logged-in screen.
     */
    public void logoutUser(){
        editor.clear();
        editor.commit();

        Intent intent= new Intent(_context,RegisterLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(intent);
    }

    /**
     * Defaults to false when nothing has been stored, for example on first run or after a clear.
     */
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * Returns the same value as getUserId, but statically through the shared pref.
     */
    public static String getId(){
        return pref.getString(KEY_ID, null);
    }

    public static String getName(){
        return pref.getString(KEY_NAME, null);
    }

    public static String getMobile(){
        return pref.getString(KEY_MOBILE, null);
    }

    public static String getEmail(){
        return pref.getString(KEY_EMAIL, null);
    }

    public Boolean getIsRide(){
        return pref.getBoolean(KEY_ISRIDE,false);
    }

    public Boolean getIsBooked(){
        return pref.getBoolean(KEY_ISBOOKED, false);
    }

    public String getBookingId(){
        return pref.getString(KEY_BOOKING_ID, null);
    }

    public String getDriverPhoto(){
        return pref.getString(KEY_PHOTO, null);
    }

}
