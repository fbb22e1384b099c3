package com.melrevel.model;

import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class RhapsodyDateReadObject {
    int _id;
    String _read_date;

    // Empty constructor
    public RhapsodyDateReadObject(){

    }
    // constructor
    public RhapsodyDateReadObject(int id, String read_date){
        this._id = id;
        this._read_date = read_date;
    }

    // constructor
    public RhapsodyDateReadObject(String read_date){
        this._read_date = read_date;
    }

    // getting ID
    public int getID(){
        return this._id;
    }

    // setting id
    public void setID(int id){
        this._id = id;
    }

    // getting read date
    public String getReadDate(){
        return this._read_date;
    }

    // setting read date
    public void setReadDate(String read_date){
        this._read_date = read_date;
    }

    /**
     * Uses integer division, so 9 read days out of 30 gives 30%, which falls in the middle band. A
     * totalDays of 0 throws ArithmeticException. Bands are 0, under 30, 30 to 69, and 70 or more.
     */
    public String rankReaderPerformancePercent(int totalDays, int readDays, String user_name){
        int percentage = (readDays * 100)/totalDays;
        String[] resultArray = new String[1];
        Log.d("Month Days ...", totalDays+"");
        Log.d("Read Days ...", readDays+"");
        Log.d("Ranking Result ...", percentage+"");
        if (percentage == 0) resultArray[0] = "You haven't read Rhapsody yet this month";
        else if (percentage < 30) resultArray[0] = "You can do better "+user_name+". Your study score is "+percentage+"%";
        else if (percentage >= 30 && percentage < 70)
            resultArray[0] = "Keep working on it "+user_name+". You're improving. Your study score is now "+percentage+"%";
        else if (percentage >= 70) resultArray[0] = "Good job " + user_name + "! Your Read Score is "+percentage+"%";
        return resultArray[0];
    }

    /**
     * Expects "MM-YYYY" with a hyphen. A February in a leap year gives 29. A string without a
     * hyphen, or with non-numeric parts, throws.
     */
    public int getNumberOfDaysInMonth(String target){
        int num_days_in_month = 0;
        // Mainly I need the month and year split from the date
        String get_month = target.substring(0, target.indexOf("-"));
        String get_year = target.substring(target.indexOf("-")+1);
        Log.d("Actual Year ...", get_year+"");
        // Since the month is the first 2 digits I need get the month first and then the year
        // Months (1 - 12) Sept 9, Oct 10, Nov 11, Dec 12.
        int month = Integer.parseInt(get_month);
        // Months start from 0 to 11 so I have to do the following
        Calendar mycal = new GregorianCalendar();        // Create a calendar object with the date you want it to be
        // The day is set to 1 first so that a current day like 31 cannot roll the calendar into
        // the next month.
        mycal.set(Calendar.DAY_OF_MONTH, 1);
        mycal.set(Calendar.YEAR, Integer.parseInt(get_year));
        mycal.set(Calendar.MONTH, month - 1);
        num_days_in_month = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Log.d("Month Days ...", num_days_in_month+"");
        return num_days_in_month;
    }

    /**
     * Compares characters 5 and 6 of each read date, as in "YYYY-MM-DD", with the first two
     * characters of get_month_year, and its first four with the year after the hyphen.
     */
    public int countReadDaysOnMonth(List<RhapsodyDateReadObject> list_of_dates, String get_month_year){
        int num_read_days = 0;
        for(int l = 0; l < list_of_dates.size(); l ++){
            if(list_of_dates.get(l).getReadDate().substring(5, 7).equalsIgnoreCase(get_month_year.substring(0, 2))
                    && list_of_dates.get(l).getReadDate().startsWith(get_month_year.substring(3)))
                num_read_days ++;
        }
        return num_read_days;
    }

}
