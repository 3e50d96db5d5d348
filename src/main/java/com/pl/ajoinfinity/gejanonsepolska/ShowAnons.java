package com.pl.ajoinfinity.gejanonsepolska;

public class ShowAnons {

    // The kind of page that shows ads
    enum TypStrony {
        SHOW_ANONS
    }
}
