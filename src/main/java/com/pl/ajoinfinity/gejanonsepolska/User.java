/*
 * Holds the profile fields of an ad's author, which Anons inherits. It also builds the database
 * paths of this user's list of ads and latest ad from uid.
 */
package com.pl.ajoinfinity.gejanonsepolska;

/**
 * The user who writes an ad. Firebase stores the public fields; Anons extends it.
 */
public class User {

    enum DatabaseReferenceType {
        USER_ANONSE_LIST,
        USER_LAST_ANONS
    }

    public String uid;
    public String imie;
    public int wiek;
    public String email;
    public String telefon;
    public String region;
    public String miasto;

    public void setImie(String imie) {
        this.imie = imie;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getEmail() {
        return email;
    }

    public String getTelefon() {
        return telefon;
    }

    public String getRegion() {
        return region;
    }

    public String getMiasto() {
        return miasto;
    }

    // user->[uid]->anonse_list and user->[uid]->last_anons
    public String getDatabaseReferenceString(DatabaseReferenceType type) {
        // Both paths are built from uid by string concatenation, so a null uid appears in them as
        // the text "null".
        switch (type) {
            case USER_ANONSE_LIST:
                return "user/" + uid + "/anonse_list";
            case USER_LAST_ANONS:
                return "user/" + uid + "/last_anons";
            default:
                return null;
        }
    }
}
