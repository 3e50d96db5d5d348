package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Context;

/**
 * Which ads the list shows. A blank ("") field means any.
 */
public class Filter {

    public String region = "";
    public String miasto = "";
    public String kategoria = "";

    public Filter(Context context, Activity activity) {
    }

    // True when each non-blank field equals the ad's
    public boolean includes(Anons anons) {
        return matches(region, anons.getRegion())
                && matches(miasto, anons.getMiasto())
                && matches(kategoria, anons.getKategoria());
    }

    private static boolean matches(String wanted, String value) {
        return wanted.equals("") || wanted.equals(value);
    }
}
