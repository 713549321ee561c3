/*
 * Shows a full-screen prompt with two buttons, telling them apart by the string tags set in
 * onCreate. OK opens the preferences screen with the "s112" extra set to true and ends this task.
 * Cancel records the current time under "considerPurchaseTimeStamp" and ends the task.
 */
package com.zalrevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class ConsiderPurchaseActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {

        // Only the two buttons with tags set in onCreate register this listener, so getTag() is
        // non-null for every view that can reach here.
        String s = v.getTag().toString();

        switch (s)
        {
            case "OkButtonTag":
                Intent intent = new Intent(getApplicationContext(), com.zalrevio.WPPreferencesActivity.class);
                intent.putExtra("s112", true);
                // CLEAR_TOP reuses an existing preferences activity in the task and removes
                // activities above it instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("ConsiderPurchaseAct.", "Error: cannot start preference activity", e);
                }
                // Runs even when startActivity throws, so this screen closes either way.
                finishAndRemoveTask();
                break;
            case "CancelButtonTag":
                SettingsManager.putLongPref("considerPurchaseTimeStamp", System.currentTimeMillis());
                finishAndRemoveTask();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.considerPurchase);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Button okButton = (Button) findViewById(ViewIds.okButton);
        okButton.setTag("OkButtonTag");
        okButton.setOnClickListener(this);

        Button cancelButton = (Button) findViewById(ViewIds.cancelButton);
        cancelButton.setTag("CancelButtonTag");
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
