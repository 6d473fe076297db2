/*
 * Static helpers for formatting, locale, dialogs, device checks, session teardown and receipt
 * loading, each working on a Context or Activity passed in by the caller. The language choice and
 * the soft-logout timestamp are kept through SaveData. closeSession clears the separate
 * "userInfo", "notifyStorage" and "terminos" preference files before returning to LoginActivity.
 * getReception fetches Recepciones on a background thread and hands them back through the caller's
 * Handler. setTimeSoftLogout and checkTimeSoftLogout form a pair: the first records when the app
 * stopped, the second compares the current time against it, and both act only while
 * "biometrics_hide_vp" is true.
 */
package com.fentevio.aeropaq.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;

import com.fentevio.aeropaq.Config;
import com.fentevio.aeropaq.GoogleCS;
import com.fentevio.aeropaq.LoginActivity;
import com.fentevio.aeropaq.R;
import com.fentevio.aeropaq.SoftLoginActivity;
import com.fentevio.aeropaq.model.Recepciones;
import com.fentevio.aeropaq.webservice.DataFetcherV3;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Helpers {

    /**
     * The pattern has no grouping separator and always two decimals, so under a dot-decimal locale
     * 1234.5 becomes "$1234.50". Separators follow the default locale, which changeLang replaces.
     * On any exception the plain double text is returned.
     */
    public static String formatPrice(double value)
    {
        try {
            DecimalFormat formatter = new DecimalFormat("$###0.00");
            return formatter.format(value);
        } catch (Exception e) {
            return value+"";
        }
    }

    /**
     * Parses the text first, then formats with grouping, so "1234.5" becomes "1,234.50" under a
     * dot-decimal locale. Text that does not parse, such as "abc", is returned unchanged.
     */
    public static String formatPriceSimple(String value)
    {
        try {
            double nvalue = Double.parseDouble(value);
            DecimalFormat formatter = new DecimalFormat("#,##0.00");
            return formatter.format(nvalue);
        } catch (Exception e) {
            return value+"";
        }
    }

    /**
     * Returns true only for SUCCESS. Any other status returns false, and when the error is one the
     * user can resolve, the library's resolution dialog is shown first.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if(status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Uppercases only the first character and leaves the rest as is, so "hELLO" becomes "HELLO".
     * Null and empty strings come back unchanged.
     */
    public static String capitalize(String str)
    {
        if(str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Applies the saved language and returns the spinner index to show: 1 for "en", 0 for anything
     * else. When nothing is saved, SaveData yields "", so "es" is applied and stored for next
     * time. The context must be an Activity because of the casts.
     */
    public static int setLang(Context context)
    {
        int spinnerPos = 0;
        String currentLang = SaveData.getString(context, "lang");
        if(currentLang.equals("")) {
            changeLang((Activity) context, "es");
            SaveData.setString(context, "lang", "es");
        } else {
            if(currentLang.equals("en")) {
                spinnerPos = 1;
            }
            changeLang((Activity) context, currentLang);
        }
        return spinnerPos;
    }

    /**
     * Does nothing for a null or finishing activity. Otherwise it sets the JVM default locale and
     * updates the activity's base resources, so strings loaded afterwards use the new language.
     */
    public static void changeLang(Activity activity, String lang)
    {
        if(activity != null && !activity.isFinishing()) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getBaseContext().getResources().updateConfiguration(config,
                    activity.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Converts using the display density, so 16 dp on a density of 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Shows a single-button message with no callback. Any exception from building or showing the
     * dialog is swallowed, so a failed show leaves neither a dialog nor an error.
     */
    public static void showDialogMessage(Context context, String message)
    {
        if (null != context) {
            try {
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(context.getString(R.string.btn_ok), null)
                        .create().show();
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Cancel only dismisses the dialog, while OK runs the given callback. Exceptions are swallowed
     * as in the single-button version.
     */
    public static void showDialogMessage(Context context, DialogInterface.OnClickListener callback, String message, String title) {
        if (null != context) {
            try {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(context.getString(R.string.btn_cancel), null)
                        .setPositiveButton(context.getString(R.string.btn_ok), callback)
                        .create().show();
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Returns a map with "status" (Boolean) and "message" (String). Any result code other than the
     * four handled leaves the map empty, so callers must allow for a missing "status" key.
     */
    public static Map<String, Object> checkBiometrics(Context context)
    {
        BiometricManager biometricManager = BiometricManager.from(context);
        Map<String, Object> data = new HashMap<>();
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                data.put("status", true);
                data.put("message", "OK");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                data.put("status", false);
                data.put("message", context.getResources().getString(R.string.str_not_biometric_hardware));
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                data.put("status", false);
                data.put("message", context.getResources().getString(R.string.str_not_biometric));
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                data.put("status", false);
                data.put("message", context.getResources().getString(R.string.str_not_biometric_enroll));
                break;
        }
        return data;
    }

    /**
     * The context must be an Activity, since it is cast so that finish can be called at the end.
     */
    public static void closeSession(Context context, boolean remove_terms)
    {
        SharedPreferences userInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Remove storage with google
        SharedPreferences notifyStorage = context.getSharedPreferences("notifyStorage", Context.MODE_PRIVATE);
        // This runs before userInfo is cleared because the unregister call reads the "ap" value
        // from userInfo.
        if(notifyStorage.contains("notifyStorage")) {
            GoogleCS gcs = new GoogleCS();
            gcs.unRegisterUserForGCM(notifyStorage.getString("notifyStorage", ""),
                    userInfo.getString("ap", ""));
            SharedPreferences.Editor notifyDelete = notifyStorage.edit();
            notifyDelete.clear();
            notifyDelete.apply();
        }

        SharedPreferences.Editor updateUserInfo = userInfo.edit();
        updateUserInfo.clear();
        updateUserInfo.apply();

        // Terms acceptance is cleared only on request and only when the "terminosAceptados" key
        // exists.
        if(remove_terms)
        {
            // remove terms
            SharedPreferences terminos = context.getSharedPreferences("terminos", Context.MODE_PRIVATE);
            if (terminos.contains("terminosAceptados")) {
                SharedPreferences.Editor updateTerminos = terminos.edit();
                updateTerminos.clear();
                updateTerminos.apply();
            }
        }

        // Clears the biometrics and preview flags so the next user starts without them.
        SaveData.remove(context,"biometrics");
        SaveData.remove(context,"preview");
        SaveData.remove(context,"biometrics_hide_vp");
        SaveData.remove(context,"preview_hide_vp");

        // Go to login
        Intent GoTo = new Intent(context, LoginActivity.class);
        GoTo.setAction(Intent.ACTION_MAIN);
        GoTo.addCategory(Intent.CATEGORY_HOME);
        GoTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GoTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each setFlags replaces the previous flags, so only NEW_TASK plus CLEAR_TASK take effect.
        // Together they start login in a fresh task with the old back stack removed.
        GoTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(GoTo);
        ((Activity)context).finish();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Must be called on the thread that owns viewProgress, since the view is made visible before
     * the worker starts. The worker always posts exactly one message with what = 500 and a list
     * under "result". Without a "sessionID" in userInfo, no fetch is made and the list is empty.
     * This method never hides viewProgress.
     */
    public static void getReception(final Handler handler, ProgressBar viewProgress, final SharedPreferences userInfo, final String from, final String to)
    {
        viewProgress.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                ArrayList<Recepciones> result = new ArrayList<>();

                if(userInfo.contains("sessionID")) {
                    String sessionId = userInfo.getString("sessionID", "");
                    DataFetcherV3 dfv3 = new DataFetcherV3();
                    result = dfv3.getRecepciones(sessionId, from, to);
                }

                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("result", result);
                message.setData(bundle);
                message.what = 500;
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Stores the current time under "timesoftlogout" as whole seconds (milliseconds divided by
     * 1000, cast to int), but only while "biometrics_hide_vp" is true.
     */
    public static void setTimeSoftLogout(Context context)
    {
        if(SaveData.getBoolean(context, "biometrics_hide_vp"))
        {
            SaveData.setInt(context, "timesoftlogout", (int) (new Date().getTime()/1000));
            Log.d("ECR", "setTimeSoftLogout: El app se ha detenido");
        }
    }

    /**
     * A null context skips the check, but the log line at the end still runs.
     */
    public static void checkTimeSoftLogout(Context context)
    {
        if(context != null) {
            if(SaveData.getBoolean(context, "biometrics_hide_vp"))
            {
                // Both values are whole seconds, so their difference is the number of seconds
                // since setTimeSoftLogout ran.
                int currentTime = (int) (new Date().getTime()/1000);
                int storedTime = SaveData.getInt(context, "timesoftlogout");
                // The threshold is SHOW_SOFT_LOGOUT_AFTER minutes, 1800 seconds. If no time was
                // stored, getInt returns 0, so the difference exceeds it and soft login opens.
                if((currentTime - storedTime) >= Config.SHOW_SOFT_LOGOUT_AFTER*60) {
                    // remove data
                    SaveData.remove(context, "timesoftlogout");
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity. The stored time was just removed, so a later check reads 0
                    // unless setTimeSoftLogout runs again.
                    Intent goLogin = new Intent(context, SoftLoginActivity.class);
                    goLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(goLogin);
                }
            }
        }
        Log.d("ECR", "checkTimeSoftLogout: El app se iniciado");
    }
}
