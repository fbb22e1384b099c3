/*
 * Shows three plan buttons, each labelled with its period, the currency and its price from the
 * intent extras, and sends the chosen plan on to RaveActivity. showPlan sets one button's label
 * and its click handler. The click forwards all three prices, the currency and the country, plus
 * the chosen price as mnt and the plan key, then closes this screen.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrevel.R;

/**
 * The three premium plans at the local prices SubscriptionActivity (or RaveActivity, on its way
 * back) sends: mnt, threemonth, yr in the currency cur for the country. A plan goes on to
 * RaveActivity, which charges the price it reads as mnt.
 */
public class SubscriptionOtherActivity extends AppCompatActivity {

    public Toolbar toolbar;
    String monthlyPrice, threeMonthsPrice, yearlyPrice, currency, country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_other);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        monthlyPrice = intent.getStringExtra("mnt");
        threeMonthsPrice = intent.getStringExtra("threemonth");
        yearlyPrice = intent.getStringExtra("yr");
        currency = intent.getStringExtra("cur");
        country = intent.getStringExtra("country");

        toolbar = findViewById(R.id.toolbar_subscription_other);
        toolbar.setTitle("Subscription");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((TextView) findViewById(R.id.textView_subscription_other_info)).setText(getResources().getString(R.string.subscription_txt) + " Choose a premium plan:");
        // With currency "USD" and price "5" the label reads "Monthly  USD 5", with two spaces
        // after the period.
        showPlan((Button) findViewById(R.id.button_plan_monthly), "Monthly", monthlyPrice, "monthly");
        showPlan((Button) findViewById(R.id.button_plan_three_months), "3 Months", threeMonthsPrice, "3months");
        showPlan((Button) findViewById(R.id.button_plan_yearly), "Yearly", yearlyPrice, "yearly");
    }

    private void showPlan(Button planButton, String label, final String price, final String plan) {
        planButton.setText(label + "  " + currency + " " + price);
        planButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here "mnt" carries the chosen plan's price, which RaveActivity charges, while
                // the monthly price travels as "monthly".
                startActivity(new Intent(SubscriptionOtherActivity.this, RaveActivity.class)
                        .putExtra("mnt", price)
                        .putExtra("monthly", monthlyPrice)
                        .putExtra("threemonth", threeMonthsPrice)
                        .putExtra("yr", yearlyPrice)
                        .putExtra("cur", currency)
                        .putExtra("country", country)
                        .putExtra("plan", plan));
                // RaveActivity opens this screen again when it is left.
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like the back button.
        onBackPressed();
        return true;
    }
}
