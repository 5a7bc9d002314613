package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with CLEAR_TOP when the app exits: it closes the whole task and is itself not kept in recents.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
