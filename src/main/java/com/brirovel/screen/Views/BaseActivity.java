/*
 * A base activity that keeps itself in mContext for subclasses and getContext.
 */
package com.brirovel.screen.Views;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is ready for anything that runs during that call.
        mContext = this;
        super.onCreate(savedInstanceState);
    }

    public Context getContext() {
        return mContext;
    }
}
