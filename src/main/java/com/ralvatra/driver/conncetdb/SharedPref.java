/*
 * Wraps one private SharedPreferences file named by MY_PREFS_NAME, reopening it on every call
 * instead of holding it. Each put or clear writes through an editor with commit(), which writes
 * synchronously on the calling thread. Most methods swallow exceptions, so a failed write is
 * silent and a failed read returns the method's default. Strings, floats, ints and string sets
 * share one key space. Reading a key stored with another type throws ClassCastException inside the
 * try, so the default comes back.
 */
package com.ralvatra.driver.conncetdb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SharedPref {
    /**
     * Public and non-final: every method reads it on each call, so a reassignment redirects all
     * later calls to another file.
     */
    public static String MY_PREFS_NAME = "TAXI_BOOKING";
    public static String ID = "id";
    public static String FIRST_NAME = "first_name";
    public static String GIVEN_NAME = "given_name";
    public static String FAMILY_NAME = "family_name";
    public static String NAME = "name";
    public static String LINK = "link";
    public static String LAST_NAME = "last_name";
    public static String GENDER = "gender";
    public static String EMAIL = "email";
    public static String REMEMBER_USER_NAME = "RUN";
    public static  String REMEMBER_PASSWORD = "RP";

    Context context;
    public SharedPref(Context ctx) {
        context = ctx;


    }

    public void put(String key, String value) {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception ee) {

        }
    }

    /**
     * A null Float fails while unboxing for putFloat. The exception is caught and nothing is
     * written.
     */
    public void put(String key, Float value) {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE).edit();
            editor.putFloat(key, value);
            editor.commit();
        } catch (Exception ee) {

        }
    }

    /**
     * Stored as a HashSet, so duplicates and order are lost: ["b","a","b"] reads back as two
     * elements in set order. A null list throws in the HashSet constructor; the exception is
     * caught and nothing is written.
     */
    public void put(String key, ArrayList<String> teams) {

        SharedPreferences.Editor editor = context.getSharedPreferences(
                MY_PREFS_NAME, context.MODE_PRIVATE).edit();
        try {
            Set<String> set = new HashSet<String>(teams);
            editor.putStringSet(key, set);
            editor.commit();
        } catch (Exception ee) {

        }
    }

    public void put(String key, int value) {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception ee) {

        }
    }

    /**
     * Returns "" for a missing key, a non-string value or any failure, so an empty stored value
     * looks the same as an absent one. Has tells them apart.
     */
    public String getString(String key) {
        String imgtmpId = "";

        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE);
            imgtmpId = prefs.getString(key,
                    "");
        } catch (Exception ee) {

        }
        return imgtmpId;
    }

    /**
     * Presence check only: a key stored with "" counts as present. Unlike the other methods, this
     * one lets exceptions propagate.
     */
    public boolean Has(String key) {
        SharedPreferences prefs = context.getSharedPreferences(
                MY_PREFS_NAME, context.MODE_PRIVATE);

        return prefs.contains(key);
    }



    /**
     * A missing key yields an empty list. The elements are copied into a new ArrayList rather than
     * handing out the returned set. getArrayList has the same body.
     */
    public ArrayList<String> getSet(String key) {

        ArrayList<String> imgtmpId = new ArrayList<String>();
        Set<String> set = new HashSet<String>();
        try {

            SharedPreferences prefs = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE);
            set = prefs.getStringSet(key, set);
            imgtmpId.addAll(set);
        } catch (Exception ee) {

        }
        return imgtmpId;
    }

    public int getInt(String key) {
        // A missing key gives -1 from the getInt default. The initial 1 is returned only when the
        // read throws, for example when the key holds a string.
        int imgtmpId = 1;

        try {

            SharedPreferences prefs = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE);
            imgtmpId = prefs.getInt(key, -1);
        } catch (Exception ee) {

        }
        return imgtmpId;
    }

    public ArrayList<String> getArrayList(String key) {

        ArrayList<String> imgtmpId = new ArrayList<String>();
        Set<String> set = new HashSet<String>();
        try {

            SharedPreferences prefs = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE);
            set = prefs.getStringSet(key,
                    set);
            imgtmpId.addAll(set);
        } catch (Exception ee) {

        }
        return imgtmpId;
    }

    /**
     * Removes every key in this file, not only the trip keys.
     */
    public void clear() {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
        } catch (Exception ee) {

        }
    }

    public void clearString(String clear) {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(
                    MY_PREFS_NAME, context.MODE_PRIVATE).edit();
            editor.remove(clear);
            editor.commit();
        } catch (Exception ee) {

        }
    }
}
