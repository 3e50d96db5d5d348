/*
 * Keeps the application context in a static field set in onCreate and turns on Firebase Realtime
 * Database disk persistence once per process, before other code in the app uses the database.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Application;
import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Class to control firebase initialization.
 */

public class App extends Application {

    private static Context mContext;
    private static boolean ISsetPersistenceEnabled = false;

    @Override
    public void onCreate(){
        super.onCreate();
        mContext = this;

        // Enable Firebase persistence only once
        if (!ISsetPersistenceEnabled) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            ISsetPersistenceEnabled = true;
        }
    }

    /**
     * Returns null until onCreate has stored the context.
     */
    public static Context getContext(){
        return mContext;
    }
}
