/*
 * Holds the data for one notification row. All values are set once in the constructor and read by
 * NotificationAdapter through the getters. The fields are public, so code can also change them
 * directly.
 */
package com.tormetia.nsmap;

public class Notification_item {
    public String title;
    public String subTitle;
    public String description;
    public String date;
    public String month;
    /**
     * A null value makes NotificationAdapter hide the whole photo area for this row.
     */
    public String displayPicUrl;
    public float rating;
    /**
     * NotificationAdapter acts on a card click only when this is 2. Notifications always passes 1.
     */
    public int type;
    public String employeeId;
    public String adminId;

    /**
     * Several String parameters sit next to each other, so callers must keep this exact order.
     * Parameter t becomes type.
     */
    public Notification_item(String title, String subTitle, String description, String date, String month, String displayPicUrl, float rating, int t, String employeeId, String adminId){
        this.title = title;
        this.subTitle = subTitle;
        this.description = description;
        this.date = date;
        this.month = month;
        this.displayPicUrl = displayPicUrl;
        this.rating = rating;
        this.type = t;
        this.employeeId = employeeId;
        this.adminId = adminId;
    }

    public String getTitle(){
        return title;
    }

    public String getSubTitle(){
        return subTitle;
    }

    public String getDescription(){
        return description;
    }

    public String getDate(){
        return date;
    }

    public String getMonth(){
        return month;
    }

    public String getDisplayPicUrl(){
        return displayPicUrl;
    }

    public float getRating(){
        return rating;
    }

    public int getType(){
        return type;
    }

    public String getEmployeeId(){
        return employeeId;
    }

    public String getAdminId(){
        return adminId;
    }
}
