/*
 * Static helpers for the SDK: null-like string checks, environment-based host and URL selection,
 * package version and signature lookups, the update-dialog decision with its download-and-install
 * flow, logout flows, and connectivity and error dialogs. isShowUpdateDialog combines the server
 * version config with a flag stored in "selravan_pref", and showUpdateDialog hands a downloaded
 * APK to the installer only after isSignedLikeInstalledApp accepts it. Environments "develop" and
 * "sandbox" select staging hosts; any other value, null included, selects production.
 */
package com.selravan.game.sdk.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selravan.game.R;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.auth.entity.UserInfo;
import com.selravan.game.sdk.core.SelravanSdkCore;
import com.selravan.game.sdk.download.DownloadClient;
import com.selravan.game.sdk.download.DownloadFileProvider;
import com.selravan.game.sdk.download.DownloadRequest;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public final class SelravanUtil {

    public final static class Preferences {
        public final static String PREF_NAME = "selravan_pref";
        final static String PREF_KEY_IS_SHOW_UPDATE = "isShowUpdate";
    }

    private SelravanUtil() {}

    /**
     * The value is cast to Integer, so a value of another type throws ClassCastException; a
     * missing key or null value returns def, e.g. map {"a"=3}, key "b", def 7 gives 7.
     */
    public static <TKey> int getInt(Map<TKey, ?> map, TKey key, int def) {
        Integer i = (Integer)map.get(key);
        return i != null ? i : def;
    }

    /**
     * Glue is added only when the builder already has text, so an empty iterable gives "" and a
     * leading element whose text is empty gets no glue after it: ["", "b"] with "," gives "b",
     * while [1, 2, 3] with ", " gives "1, 2, 3". A null element throws on toString.
     */
    public static String join(Iterable<?> list, String glue) {
        StringBuilder sb = new StringBuilder();
        for (Object v : list) {
            if (sb.length() > 0) {
                sb.append(glue);
            }
            sb.append(v.toString());
        }
        return sb.toString();
    }

    /**
     * Calling equals on the literal lets a null environment through to the production endpoint.
     */
    public static String getSelravanApiEndpoint(String environment) {

        return "develop".equals(environment)?"https://stage-mobileapi.adultportal.example/":
                "sandbox".equals(environment)?"https://sbox-mobileapi.gameportal.example/":
                        "https://mobileapi.gameportal.example/";

    }

   public static String getSocialEndpoint(String environment) {

        return "develop".equals(environment)?"http://stage-osapi.stageportal.example/social_android/rest/":
                "sandbox".equals(environment)?"https://sbox-osapi.gameportal.example/social_android/rest/":
                        "https://osapi.gameportal.example/social_android/rest/";

    }

    public static String getMenuDomain(String environment, boolean isAdult) {
        return "develop".equals(environment)?
                (isAdult ? "stage-frontend.adultportal.example" : "stage-frontend.gameportal.example"):
                "sandbox".equals(environment)?
                        (isAdult ? "sbox-www.adultportal.example" : "sbox-www.gameportal.example") :
                        (isAdult ? "www.adultportal.example" : "www.gameportal.example");


    }

    public static String getTopUrl(String environment, boolean isAdult) {
        return String.format("https://%s/home/", getMenuDomain(environment, isAdult));
    }

    public static String getGoldPurchaseUrl(String environment, boolean isAdult) {
        return String.format("https://%s/members/cart/purchase/gold/", getMenuDomain(environment, isAdult));
    }

    /**
     * Returns null when the package is not installed; the lookup exception is printed, not
     * rethrown.
     */
    public static PackageInfo getPackageInfo(Context context, String pkgName) {
        PackageManager manager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Stays -1 if package info is unavailable. From API 28 getLongVersionCode is used, which also
     * carries versionCodeMajor in the upper 32 bits; older releases read the int versionCode.
     */
    public static long getVersionCode(Context context) {
        long versionCode = -1;
        PackageInfo packageInfo = getPackageInfo(context, context.getPackageName());

        if (packageInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else{
                versionCode = packageInfo.versionCode;
            }
        }
        return versionCode;
    }

    public static void setShowNextUpdateDialog(Context context, boolean isShow) {
        SharedPreferences pref = context.getSharedPreferences(Preferences.PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putBoolean(Preferences.PREF_KEY_IS_SHOW_UPDATE, isShow).apply();
    }

    public static boolean isShowNextUpdateDialog(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Preferences.PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the optional update dialog shows until false has been stored.
        return pref.getBoolean(Preferences.PREF_KEY_IS_SHOW_UPDATE, true);
    }

    /**
     * Strictly greater: config 12 against installed 11 is true, 12 against 12 is false. Since a
     * failed lookup gives -1, any non-negative config code then counts as newer.
     */
    public static boolean checkUpdateVersion(Context context) {

        return  SelravanSdkCore.getVersionConfig().getCode() > getVersionCode(context);

    }

    public static boolean isShowUpdateDialog(Context context) {
        // A forced update ignores the stored choice, but nothing shows unless a newer version
        // exists.
        return checkUpdateVersion(context) && (SelravanSdkCore.getVersionConfig().isForceUpdate() || isShowNextUpdateDialog(context));
    }

    /**
     * A null-like path gives false, and the comparison is strict, so a file exactly as large as
     * the available bytes reports false.
     */
    public static boolean isEnoughFreeStorageAvailable(String storagePath, long fileSizeBytes) {
        boolean result = false;
        if (!isEmpty(storagePath)) {
            StatFs statFs = new StatFs(storagePath);

            if (fileSizeBytes < statFs.getAvailableBytes()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The auto-login token is cleared before any UI work. The activity's task is finished, then
     * the logout page is opened in a viewer through the same activity, so the app leaves the
     * screen while the page loads.
     */
    public static void logoutAndExit(final Activity activity, Context context){


        final String logoutUrl = String.format("https://%s/logout", getMenuDomain(SelravanSdk.getSettings().getEnvironment(), SelravanSdk.getSettings().isAdult()));

        UserInfo userInfo = new UserInfo(context);
        userInfo.clearAutoLoginToken();

        Toast.makeText(context,
                "You are now logging out and exiting....", Toast.LENGTH_LONG).show();

        activity.finishAffinity();

        Uri uri = Uri.parse(logoutUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    public static void logoutAndRestart(final Activity activity, Context context){


        final String logoutUrl = String.format("https://%s/logout", getMenuDomain(SelravanSdk.getSettings().getEnvironment(), SelravanSdk.getSettings().isAdult()));

        UserInfo userInfo = new UserInfo(context);
        userInfo.clearAutoLoginToken();

        Toast.makeText(context,
            "You are now logging out and restarting....", Toast.LENGTH_LONG).show();

        Uri uri = Uri.parse(logoutUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);

        // Requires the package to have a launch intent; CLEAR_TASK with NEW_TASK makes the
        // relaunch start a fresh task.
        final Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; ONE_SHOT lets the
        // intent fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Schedules the relaunch one second ahead on the wall clock before the current activities
        // finish; RTC does not wake a sleeping device, so the launch may wait until it wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        activity.finishAffinity();
    }     

    /**
     * Shows nothing when no inflater is available. The dialog cannot be dismissed by back or
     * outside touch, so only its buttons close it; the negative button just closes, while the
     * positive one downloads the configured update URL through DownloadClient.
     */
    public static void showUpdateDialog(Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.update_dialog_layout, activity.findViewById(R.id.update_dialog_root));
            TextView description = layout.findViewById(R.id.update_dialog_description);
            description.setText(SelravanSdkCore.getVersionConfig().getDescription());

            dialog.setView(layout);

            dialog.setTitle(R.string.update_title);

            dialog.setNegativeButton(activity.getString(R.string.download_cancel), null);
            dialog.setPositiveButton(R.string.update_run, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    DownloadRequest request = new DownloadRequest();
                    request.setUrl(SelravanSdkCore.getVersionConfig().getUpdateUrl());
                    request.setListener(new DownloadRequest.DownloadRequestListener() {
                        @Override
                        public void onSuccess(DownloadRequest request) {
                            Log.d("#### DownloadRequest Success");
                            // An APK whose package name or signatures differ from the installed
                            // app is logged and dropped, and no installer is started.
                            if (!isSignedLikeInstalledApp(activity, request.getFilePath())) {
                                Log.d("#### DownloadRequest signature mismatch");
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            File apk = new File(request.getFilePath());
                            // From API 24 the file is shared through a content URI from
                            // DownloadFileProvider, since file URIs passed to other apps throw
                            // there; the read-permission flag lets the installer open it.
                            intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? DownloadFileProvider.getUriForFile(apk) : Uri.fromFile(apk), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            activity.startActivity(intent);
                            activity.finish();
                        }

                        @Override
                        public void onCancel(DownloadRequest request) {
                            Log.d("#### DownloadRequest cancel");
                        }

                        @Override
                        public void onFailed(DownloadRequest request) {
                            Log.d("#### DownloadRequest failed");
                        }
                    });
                    DownloadClient.getInstance().startDownload(activity, request);
                }
            });

            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public static boolean isEmpty(final String value) {
        // Treats null, "", the literal text "null" and a pair of double quotes as empty;
        // whitespace such as " " is not empty.
        return value == null || "".equals(value) || "null".equals(value) || "\"\"".equals(value);
    }

    @SuppressWarnings("deprecation")
    private static boolean isSignedLikeInstalledApp(Context context, String apkPath) {
        if (isEmpty(apkPath)) {
            return false;
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo archiveInfo = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        PackageInfo installedInfo;
        try {
            installedInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
            return false;
        }
        return context.getPackageName().equals(archiveInfo.packageName)
                && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
    }

    @SuppressWarnings("null")
	public static boolean checkNetworkConnect(final Context context)
    {
    	boolean isConnected = false;
    	final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
        {
        	final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        	
        	if (networkInfo != null && networkInfo.isConnected())
        	{
        		isConnected = true;
        	}
        }
        
        return isConnected;
    }
    
    /**
     * With killApp the button sends the task to the background and ends the process; otherwise it
     * dismisses the dialog and finishes the activity. The builder stays cancelable, so back closes
     * the dialog without running either action.
     */
    public static void showErrorDialog(final Activity activity, final String title, final String message, final boolean killApp) {
    	
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    	
    	// Setting Dialog Title
    	alertDialog.setTitle(title);
 
    	// Setting Dialog Message
    	alertDialog.setMessage(message);
    	
    	if(killApp) {
    		// Setting OK Button
        	alertDialog.setPositiveButton("OK (Close App)", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				activity.moveTaskToBack(true);
    				android.os.Process.killProcess(android.os.Process.myPid());
    			}
    		});
    	} else {
    		// Setting Close Button
        	alertDialog.setPositiveButton("OK (Close)", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			activity.finish();
        		}
        	});
    	}
    	
    	// Showing Alert Message
    	alertDialog.show();
 
    }
}
