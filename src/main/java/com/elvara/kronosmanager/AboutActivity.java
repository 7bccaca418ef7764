/*
 * Shows the about screen with a tappable developer link, a rating bar that opens this app's store
 * listing, and a feedback button that opens a mail chooser. Both handlers log a SELECT_CONTENT
 * analytics event in the "admin_event" category, and the item name tells them apart.
 */
package com.elvara.kronosmanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AboutActivity extends AppCompatActivity {

    RatingBar rate;
    Button feedback;
    TextView devby;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        devby = (TextView) findViewById(R.id.shirish_kadam);
        devby.setText(Html.fromHtml("<a href=\"http://www.developer.example\">App Developer</a>"));
        // Without LinkMovementMethod, the anchor built by Html.fromHtml is drawn as a link but
        // taps on it do nothing.
        devby.setMovementMethod(LinkMovementMethod.getInstance());

        rate = (RatingBar) findViewById(R.id.ratingBar);
        // Any rating change, whatever its value or fromUser flag, triggers the same store
        // redirect; the rating value itself is never read.
        rate.setOnRatingBarChangeListener( new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged (RatingBar ratingBar,float rating, boolean fromUser){

                Uri uri = Uri.parse("market://details?id=" + getPackageName());

                Intent in=new Intent(Intent.ACTION_VIEW, uri);
                // If no app handles the market: scheme, startActivity throws; the toast takes the
                // place of a crash, and the analytics event below is still logged.
                try {
                    startActivity(in);
                }
                catch (ActivityNotFoundException e){
                    Toast.makeText(getApplicationContext(), "Google Play Store not found.", Toast.LENGTH_LONG).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app_rated");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "admin_event");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        feedback = (Button)findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
            // Uri.encode percent-escapes the space in the subject, so the mailto query stays a
            // valid URI.
            String uriText = "mailto:" +
                    "feedback@developer.example" +
                    "?subject=" + Uri.encode("DayMan Feedback");

            Uri uri = Uri.parse(uriText);

            // ACTION_SENDTO with mailto: data limits the chooser to apps that handle that scheme.
            Intent feedback = new Intent(Intent.ACTION_SENDTO);

            feedback.setData(uri);

            startActivity(Intent.createChooser(feedback, "Send Feedback:"));

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app_feedback");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "admin_event");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            }
        });

    }
}
