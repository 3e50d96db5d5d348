package com.pl.ajoinfinity.gejanonsepolska;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The launcher: shows AnonseFragment's list under a loading bar.
 */
public class MainActivity extends FragmentActivity implements AnonseFragment.MainActivityCommunication2 {

    public static boolean admin = false;
    // Scroll position of the list, saved by AnonseFragment and restored once the list reloads
    static Parcelable anonseListViewPositionState;
    static int anonseListViewPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.anonseFragmentContainer, new AnonseFragment())
                    .commit();
        }
    }

    @Override
    public void hideLoadingAnonseProgressBar() {
        findViewById(R.id.loadingAnonseProgressBar).setVisibility(View.GONE);
    }
}
