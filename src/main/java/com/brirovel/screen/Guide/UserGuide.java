/*
 * Shows the guide layout once; the flag written to AppConfig when the user starts is what marks
 * the first run as done.
 */
package com.brirovel.screen.Guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brirovel.screen.AppConfig;
import com.brirovel.screen.MainActivity;
import com.brirovel.screen.R;

/**
 * The first-run guide. Its start button ends the first run and opens the full main screen.
 */
public class UserGuide extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before MainActivity is started, so the flag is already false when that
                // screen starts.
                AppConfig.getInstance().setBoolVal(AppConfig.CONFIG_KEY_APP_FIRST_RUN, false);
                // A new task drops the blank main screen of the first run.
                Intent main = new Intent(UserGuide.this, MainActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(main);
                // Finishing removes the guide as well, after CLEAR_TASK has already dropped the
                // old task.
                finish();
            }
        });
    }
}
