/*
 * Shows a monthly reading calendar. Dates stored in the reader session are wrapped, parsed and
 * drawn as green events on a compact calendar. The screen then reports how many days of the shown
 * month were read, along with a ranking string and a performance image. The shown month is kept in
 * currentMonthYear as "MM-yyyy"; scrolling the calendar updates it and rewrites the month title,
 * and a watcher on that title recomputes the count, ranking and image. The watcher is attached
 * after the first title is set, so the first report comes from onCreate itself, which measures
 * against today's day of the month. The drawer, the up arrow and back all close through
 * onBackPressed.
 */
package com.melrevel.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.android.material.navigation.NavigationView;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import com.melrevel.model.RhapsodyDateReadObject;

import data.local.db.ReaderSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CarlendarActivity extends AppCompatActivity implements  NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the "login" preferences; onCreate reads the saved user name from them for the ranking
     * calls.
     */
    private static SharedPreferences loginPrefs;
    public Toolbar toolbar;
    TextView summaryTextView;
    ReaderSession readDateStore;
    int dayOfMonth;
    int readPercent;
    String summaryText;
    ImageView performanceImage;
    int readDayCount = 0;
    Date today = new Date();
    SimpleDateFormat monthFormat = new SimpleDateFormat("MM-yyyy");
    /**
     * Month key in "MM-yyyy" form, set from the time the activity is constructed; every count and
     * ranking call reads it through getCurrentMonthYear.
     */
    String currentMonthYear = monthFormat.format(today);


    /**
     * Converts each wrapped "yyyy-MM-dd" string to a Date at midnight in the default time zone. An
     * entry that fails to parse has its stack trace printed and is dropped, so the result can be
     * shorter than the input and no longer matches it index for index.
     */
    public List<Date> parseReadDates(List<RhapsodyDateReadObject> readDates){
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        List<Date> parsedReadDates = new ArrayList<>();

        for (RhapsodyDateReadObject parseDate : readDates) {

            try {
                parsedReadDates.add(formatter.parse(parseDate.getReadDate()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return parsedReadDates;
    }

    // adds dates to the calendar
    public void markReadDates(List<Date> dates, CompactCalendarView compactCalendarView){
        // Each date becomes one event in the green that the summary text refers to, keyed by its
        // millisecond timestamp; the description string is the same for every event. A date listed
        // twice adds two events.
        for (int i = 0; i < dates.size(); i++){
            String readSummaryGenerator = "Date: " + dates.get(i);

            Event readEvent = new Event(
                    Color.rgb(0, 169, 143),
                    dates.get(i).getTime(),
                    "Some extra data that I want to store.");

            compactCalendarView.addEvent(readEvent);
            // Redraws after each add so the new dot appears.
            compactCalendarView.invalidate();
            Log.d("Final Mobile Ui Date:", readSummaryGenerator);

        }
    }

    public String getCurrentMonthYear() {
        Log.d("Getting day ...", currentMonthYear);
        return currentMonthYear;
    }

    /**
     * Always returns true, and every caller ignores the result.
     */
    public boolean setCurrentMonthYear(String currentMonthYear) {
        this.currentMonthYear = currentMonthYear;

        return true;
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is already closed does the
        // default back handling run.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carlendar_main);

        final CompactCalendarView compactCalendarView = findViewById(R.id.compactcalendar_view);
        final TextView totalReadTextView = findViewById(R.id.totalReadTextView);
        final TextView topMonthTextView = findViewById(R.id.topMonthTextView);
        final TextView rankingTextView = findViewById(R.id.rankingTextView);
        final RhapsodyDateReadObject readObject = new RhapsodyDateReadObject();
        performanceImage = findViewById(R.id.img_performance);
        summaryTextView = findViewById(R.id.textView5);

        // Assigns the field its own value, so the shown month stays the one computed at
        // construction.
        setCurrentMonthYear(currentMonthYear);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String monthFormatText = new SimpleDateFormat("MMMM-yyyy").format(new Date());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        loginPrefs = getSharedPreferences("login",Context.MODE_PRIVATE);
        // Null when no user name was saved; it is passed to both ranking calls unchanged.
        String userName = loginPrefs.getString("userName", null);


        // Set the initial month
        topMonthTextView.setText(monthFormatText);

        //set layout RTL or LTR
        BookDownloadUtils.setRtlLayout(getWindow(),CarlendarActivity.this);

        // pull up the toolbar
        toolbar = findViewById(R.id.toolbar_scd);
        setSupportActionBar(toolbar);
         toolbar.setTitle("Rhapsody Study Tracker");
        setSupportActionBar(toolbar);
        // get the support action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);



        // get all the stored read dates and parse them using java date formats
        readDateStore = new ReaderSession(CarlendarActivity.this);
        List<String> storedReadDates = readDateStore.getReadDates();
        List<RhapsodyDateReadObject> readDates = new ArrayList<RhapsodyDateReadObject>();

        // Wraps each stored string so the count helpers, which take RhapsodyDateReadObject lists,
        // can read it.
        for (String storedReadDate : storedReadDates) {
            RhapsodyDateReadObject readDate = new RhapsodyDateReadObject();
            readDate.setReadDate(storedReadDate);
            readDates.add(readDate);
        }

        // This is the total of all stored entries. The countReadDaysOnMonth call below replaces it
        // with the count for the shown month.
        readDayCount = readDates.size();
        List<Date> durationDates = parseReadDates(readDates);   // mobile UI readable dates
        markReadDates(durationDates, compactCalendarView);

        // A transparent colour gives today no highlight circle.
        compactCalendarView.setCurrentDayBackgroundColor(Color.TRANSPARENT);

        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Need to store the date view into monthformat

                String monthTitle = new SimpleDateFormat("MMMM-yyyy").format(firstDayOfNewMonth);
                // The "MM-yyyy" key must be stored before the title changes, because setting the
                // title fires afterTextChanged, which reads the key back through
                // getCurrentMonthYear.
                String currentMonthYearString = new SimpleDateFormat("MM-yyyy").format(firstDayOfNewMonth);
                setCurrentMonthYear(currentMonthYearString);
                topMonthTextView.setText(monthTitle);
            }
        });

        // generates & sets a report on the number of days read for the selected month
       readDayCount = readObject.countReadDaysOnMonth(readDates, getCurrentMonthYear());
        totalReadTextView.setText("The number of days Read is\t\t" + readDayCount);
         // Html.fromHtml renders the count in bold red inside the sentence.
         summaryText = "Green shows days read. You have read Rhapsody for " + "<font color=#be0027><b>" + readDayCount + "</b></font>" + " days";
        summaryTextView.setText(Html.fromHtml(summaryText));



        //ranking and performance manager
        String dayOfMonthText = new SimpleDateFormat("dd").format(new Date());
        // Parses today's "dd", so "07" gives 7; the value lies between 1 and 31, so the division
        // below never divides by zero.
        dayOfMonth = Integer.parseInt(dayOfMonthText);
        String ranking = readObject.rankReaderPerformancePercent(dayOfMonth, readDayCount, userName);
        rankingTextView.setText(ranking);

        // sets the performance images, according to the read day percent
        readPercent = ((readDayCount * 100) / dayOfMonth);
        if(readDayCount == 0){
            performanceImage.setImageResource(R.drawable.calendar_zero);
        }else if (readPercent < 30) {
             performanceImage.setImageResource(R.drawable.calendar_bad);
        } else if (readPercent > 30 && readPercent < 70) {
             performanceImage.setImageResource(R.drawable.calendar_avg);
        } else if (readPercent > 70) {
             performanceImage.setImageResource(R.drawable.calendar_excellent);
        }

        //calendar content manager
        readDayCount = 0;
        // Only afterTextChanged does any work. It runs each time onMonthScroll sets a new title,
        // but not for the title set earlier in onCreate, because the watcher is attached
        // afterwards.
        topMonthTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Here currentMonthYear is the activity field, so this reassigns the value
                // onMonthScroll just stored.
                setCurrentMonthYear(currentMonthYear);
                readDayCount = readObject.countReadDaysOnMonth(readDates, getCurrentMonthYear());
                totalReadTextView.setText("The number of days Read is\t\t" + readDayCount);
                summaryText = "Green shows days read. You have read Rhapsody for " + "<font color=#be0027><b>" + readDayCount + "</b></font>" + " days";
                summaryTextView.setText(Html.fromHtml(summaryText));
                // Unlike onCreate, the percentage here is taken over the full length of the shown
                // month: 12 read days in a 30-day month give 1200 / 30 = 40, which falls in the
                // average band.
                int daysOfMonth = readObject.getNumberOfDaysInMonth(getCurrentMonthYear());
                String compiledRanking = readObject.rankReaderPerformancePercent(daysOfMonth, readDayCount, userName);
                rankingTextView.setText(compiledRanking);
                readPercent = ((readDayCount * 100) / daysOfMonth);
                if(readDayCount == 0){
                    performanceImage.setImageResource(R.drawable.calendar_zero);
                }else if (readPercent < 30) {
                    performanceImage.setImageResource(R.drawable.calendar_bad);
                } else if (readPercent > 30 && readPercent < 70) {
                    performanceImage.setImageResource(R.drawable.calendar_avg);
                } else if (readPercent > 70) {
                    performanceImage.setImageResource(R.drawable.calendar_excellent);
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item id is read but not used; every item only closes the drawer and reports the
        // selection as handled.
        item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items but returns true.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; every other item falls through to
            // the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back: it closes an open drawer first and otherwise leaves the
        // activity.
        this.onBackPressed();
        return true;
    }
}
