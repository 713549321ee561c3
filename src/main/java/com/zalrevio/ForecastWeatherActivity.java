package com.zalrevio;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the forecast the renderer holds, one row per day: the date, the condition, the daytime
 * temperatures and those of the following night. Started by WPRenderer.openWeatherForecast with
 * the text colour (s51), the arrays of the forecast and the vibration setting; a tap closes it.
 */
public class ForecastWeatherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast_weather);
        Intent intent = getIntent();
        // A missing extra means white, which also selects the dark backdrop below.
        int textColor = intent.getIntExtra("s51", Color.WHITE);
        final boolean vibrate = intent.getBooleanExtra("buttonsVibrate", false);
        String[] dates = intent.getStringArrayExtra("dates");
        String[] temperaturesDay = intent.getStringArrayExtra("temperaturesDay");
        String[] temperaturesNight = intent.getStringArrayExtra("temperaturesNight");
        String[] conditions = intent.getStringArrayExtra("conditions");

        LinearLayout list = findViewById(R.id.forecastList);
        // White text gets a dark backdrop and black text a light one.
        list.setBackgroundColor(textColor == Color.WHITE ? 0xCC000000 : 0xCCFFFFFF);
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vibrate) {
                    WallpaperUtils.vibrate(ForecastWeatherActivity.this);
                }
                finish();
            }
        });
        TextView empty = findViewById(R.id.forecastEmpty);
        empty.setTextColor(textColor);
        // Only a missing or empty dates array shows the empty label. Days skipped in the loop
        // never show it.
        if (dates == null || dates.length == 0) {
            empty.setVisibility(View.VISIBLE);
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        // The dates array sets the row count. The other arrays may be shorter or null, and item
        // fills the gaps with empty text.
        for (int i = 0; i < dates.length; i++) {
            // A day without a forecast (no condition and no temperatures) gets no row.
            if (dates[i] == null || item(conditions, i).isEmpty() && item(temperaturesDay, i).isEmpty()) {
                continue;
            }
            View row = inflater.inflate(R.layout.forecast_day_row, list, false);
            setRowText(row, R.id.forecastDate, dates[i], textColor);
            setRowText(row, R.id.forecastCondition, item(conditions, i), textColor);
            // A missing value is formatted as an empty argument, so the row still shows the format
            // string's own text.
            setRowText(row, R.id.forecastDayTemp, getString(R.string.forecastDayTemperature, item(temperaturesDay, i)), textColor);
            setRowText(row, R.id.forecastNightTemp, getString(R.string.forecastNightTemperature, item(temperaturesNight, i)), textColor);
            list.addView(row);
        }
    }

    /**
     * Gives an empty string for a null array, an index past its end, or a null entry, so callers
     * never get null.
     */
    private static String item(String[] values, int index) {
        return values != null && index < values.length && values[index] != null ? values[index] : "";
    }

    private static void setRowText(View row, int id, String text, int color) {
        TextView view = row.findViewById(id);
        view.setText(text);
        view.setTextColor(color);
    }
}
