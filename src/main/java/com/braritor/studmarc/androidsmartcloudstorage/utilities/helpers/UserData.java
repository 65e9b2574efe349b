/*
 * Static store for user settings kept in one private SharedPreferences file named "ASCS".
 * initialize must run with a Context before any save or get call; until then every one of them
 * throws IllegalStateException. Each save writes one key and returns the value it was given. Each
 * getter returns the caller's default when the key is absent or holds a value of another type.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class UserData {
    /**
     * Null until initialize runs, and shared by every static method here.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Preference keys offered to callers; save and the getters accept any key, not only these.
     */
    public static final String
            TAG_USER_EMAIL                        = "user_email",
            TAG_GOOGLE_ACCOUNT_NAME               = "gdrive_account_name",
            TAG_GDRIVE_ROOT_FOLDER_NAME           = "gdrive_root_folder_name",
            TAG_DRIVE_MAXIMUM                     = "drive_maximum",
            TAG_KEEP_FREE_MINIMUM                 = "keep_free_minimum",
            TAG_UUID                              = "uuid",
            TAG_ALLOW_UPLOAD_OF_STATISTICS        = "allow_upload_of_statistics",
            TAG_ALLOW_USE_OF_MOBILE_NETWORK       = "allow_use_of_mobile_network",
            TAG_SHOW_UPLOAD_NOTIFICATIONS         = "show_upload_notifications",
            TAG_SETUP                             = "setup",
            TAG_SUPPRESS_SPACE_ALERT              = "suppress_space_alert";

    /**
     * Calling this again fetches the same named file and replaces the stored reference.
     */
    public static void initialize(Context context){
        sharedPreferences = context.getSharedPreferences("ASCS", Context.MODE_PRIVATE);
    }

    /**
     * Is UserData uninitialized?
     */
    public static boolean isNotInitialized(){
        return sharedPreferences == null;
    }

    /**
     * Every read and write goes through here, so use before initialize fails with a clear
     * IllegalStateException instead of a NullPointerException.
     */
    private static SharedPreferences getSharedPreferences(){
        if(sharedPreferences != null){
            return sharedPreferences;
        } else {
            throw new IllegalStateException("UserData has to be initialized first!");
        }
    }

    private static SharedPreferences.Editor getEditor(){
        return getSharedPreferences().edit();
    }

    public static String save(String key, String value){
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
        // Returning the input lets a caller store and use a value in one expression, e.g. int n =
        // save(TAG_DRIVE_MAXIMUM, 5) sets n to 5.
        return value;
    }

    public static int save(String key, int value){
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.apply();
        return value;
    }

    public static long save(String key, long value){
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        editor.apply();
        return value;
    }

    public static boolean save(String key, boolean value){
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.apply();
        return value;
    }

    public static String getString(String key, String defValue){
        // An absent key skips the read and returns defValue directly.
        if (getSharedPreferences().contains(key)){
            try {
                // getString throws ClassCastException if the key was saved as another type, e.g.
                // an int; that is swallowed and defValue is returned.
                return getSharedPreferences().getString(key, defValue);
            } catch (ClassCastException ignored) {}
        }
        return defValue;
    }

    public static int getInt(String key, int defValue){
        if (getSharedPreferences().contains(key)){
            try {
                return getSharedPreferences().getInt(key, defValue);
            } catch(ClassCastException ignored) {}
        }
        return defValue;
    }

    public static long getLong(String key, long defValue){
        if (getSharedPreferences().contains(key)){
            try {
                return getSharedPreferences().getLong(key, defValue);
            } catch(ClassCastException ignored) {}
        }
        return defValue;
    }

    public static boolean getBoolean(String tag, boolean defValue){
        // Same pattern as the other getters: a missing key or a non-boolean value both yield
        // defValue.
        if (getSharedPreferences().contains(tag)) {
            try {
                return getSharedPreferences().getBoolean(tag, defValue);
            } catch (ClassCastException ignored) {
            }
        }
        return defValue;
    }
}
