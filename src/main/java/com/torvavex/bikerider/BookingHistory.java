/*
 * Holds one past booking as plain text fields, filled from server JSON and passed between screens
 * by Gson. Gson reads and writes the fields directly by reflection, so the getters and setters
 * play no part in that round trip; they serve only code that builds or reads a booking by hand.
 * Every value is kept as a String, including coordinates, distance, amount and the status values,
 * so any arithmetic or comparison is left to the reader.
 */
package com.torvavex.bikerider;

/**
 * One booking of the history list, as bookinghistory.php sends it. Plain fields, so that Gson
 * carries it to BookingHistoryProfileActivity.
 */
public class BookingHistory {

    /**
     * Gson binds each field to the JSON key with the same name. Renaming a field here therefore
     * changes the key it reads and writes, with no error. A key missing from the JSON leaves its
     * field null.
     */
    private String id;
    private String bookingNumber;
    private String bookingDate;
    private String bookingTime;
    private String driverName;
    private String driverPhoto;
    private String vehicle;
    private String vehicleNo;
    private String goods;
    private String quantity;
    private String senderContact;
    private String receiverContact;
    /**
     * from and drop hold the text that BookingHistoryProfileActivity shows after From: and Drop:.
     */
    private String from;
    private String drop;
    /**
     * The four route coordinates stay as text and nothing in this class parses them. A caller that
     * needs numbers must convert them itself and handle text that does not parse.
     */
    private String fromLat;
    private String fromLng;
    private String dropLat;
    private String dropLng;
    private String pickupTime;
    private String dropTime;
    /**
     * BookingHistoryProfileActivity shows distance and amount exactly as stored: distance followed
     * by km, and amount after the rupeesSymbol string. They must therefore arrive already
     * formatted.
     */
    private String distance;
    private String amount;
    private String otp;
    private String bookingStatus;
    private String ride;
    private String completed;
    private String rating;
    private String driverMobile;
    private String driverLat;
    private String driverLng;

    /**
     * id, like several fields below, has a setter but no getter here. Its value still appears in
     * any Gson JSON made from the object, since Gson serializes the field itself.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getBookingNumber() {
        return bookingNumber;
    }

    public void setBookingNumber(String bookingNumber) {
        this.bookingNumber = bookingNumber;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(String bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public String getGoods() {
        return goods;
    }

    public void setGoods(String goods) {
        this.goods = goods;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setSenderContact(String senderContact) {
        this.senderContact = senderContact;
    }

    public void setReceiverContact(String receiverContact) {
        this.receiverContact = receiverContact;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getDrop() {
        return drop;
    }

    public void setDrop(String drop) {
        this.drop = drop;
    }

    public void setFromLat(String fromLat) {
        this.fromLat = fromLat;
    }

    public void setFromLng(String fromLng) {
        this.fromLng = fromLng;
    }

    public void setDropLat(String dropLat) {
        this.dropLat = dropLat;
    }

    public void setDropLng(String dropLng) {
        this.dropLng = dropLng;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public void setDropTime(String dropTime) {
        this.dropTime = dropTime;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public String getRide() {
        return ride;
    }

    public void setRide(String ride) {
        this.ride = ride;
    }

    public String getCompleted() {
        return completed;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    /**
     * BookingHistoryProfileActivity shows this in parentheses after the driver's name.
     */
    public String getDriverMobile() {
        return driverMobile;
    }

    public void setDriverMobile(String driverMobile) {
        this.driverMobile = driverMobile;
    }

    public void setDriverLat(String driverLat) {
        this.driverLat = driverLat;
    }

    public void setDriverLng(String driverLng) {
        this.driverLng = driverLng;
    }
}
