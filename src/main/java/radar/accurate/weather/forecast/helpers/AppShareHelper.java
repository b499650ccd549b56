/*
 * Launches outward-facing intents: the store listing for rating, targeted share sheets and a
 * feedback email. The store-opening methods try a market: URI first and fall back to the web
 * listing when no app handles it, giving up silently if that also fails. storeParams is shared
 * static state. rateOrFetchStoreParams fills it through MoreAppsLoader and setStoreParamsAndOpen,
 * and later calls reuse it without loading again while it is non-empty. shareApp builds one
 * targeted send intent per known app through createShareIntent and merges them into a single
 * chooser.
 */
package radar.accurate.weather.forecast.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.network.MoreAppsLoader;

public class AppShareHelper {
    public static String storeParams = "";

    /**
     * Opens this app's store page, with FLAG_ACTIVITY_NEW_TASK so it can start from a non-Activity
     * context. ActivityNotFoundException means nothing handles market: URIs, so the same intent is
     * retried with the https page. A failure there is ignored.
     */
    public static void rateApp(Context context) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=radar.accurate.weather.forecast"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=radar.accurate.weather.forecast"));
                context.startActivity(intent);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Stores the string under the MORE_APPS_INFO preference key, replacing any earlier value.
     */
    public static void setMoreAppsInfo(Context context, String info) {
        SharedPreference.setString(context, "MORE_APPS_INFO", info);
    }

    /**
     * Returns a send intent aimed at the first installed activity whose lower-cased package or
     * class name contains the keyword, or null if there is none. Matching is by substring, so the
     * keyword twitter matches any package containing it. The keyword itself is not lower-cased, so
     * it must be passed in lower case.
     */
    private static Intent createShareIntent(Context context, String app) {
        Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
        String type = "text/plain";
        if (app.equals("gmail")) {
            type = "*/*";
        }
        targetShareIntent.setType(type);
        boolean found = false;
        // The type is set before querying, so only activities that accept this MIME type are
        // considered.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(targetShareIntent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                String baseName = resInfo.activityInfo.name;
                String packageLowerCase = packageName.toLowerCase();
                String baseLowerCase = baseName.toLowerCase();
                if (packageLowerCase.contains(app) ||
                        baseLowerCase.contains(app)) {
                    targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    targetShareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=radar.accurate.weather.forecast");
                    // setPackage pins the intent to the matched app, so its chooser entry opens
                    // that app directly.
                    targetShareIntent.setPackage(packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
            return targetShareIntent;
        }
        return null;
    }

    public static void openStoreListing(Context context) {
        String params = storeParams;
        if (params.isEmpty()) {
            params = "details?id=radar.accurate.weather.forecast";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://" + params));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            String url = "https://play.google.com/store/apps/" + params;
            try {
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Behaves like rateApp: market URI first, the web page on ActivityNotFoundException, and any
     * other failure ignored.
     */
    public static void openPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=radar.accurate.weather.forecast"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=radar.accurate.weather.forecast"));
                context.startActivity(intent);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Callback target for MoreAppsLoader. It stores params in storeParams before opening, so
     * openStoreListing reads the new value, then dismisses the loading indicator shown by
     * rateOrFetchStoreParams.
     */
    private static void setStoreParamsAndOpen(Context context, String params) {
        storeParams = params;
        AppShareHelper.openStoreListing(context);
        WeatherFormatter.hideLoading();
    }

    /**
     * Unlike the store launchers, this adds no FLAG_ACTIVITY_NEW_TASK, so startActivity can throw
     * when called from a non-Activity context. The subject joins the report-problem label and the
     * app name with a space.
     */
    public static void sendFeedbackEmail(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.lbl_report_problem) + " " + context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.lbl_report_problem)));
    }

    /**
     * Builds a targeted intent for each keyword whose app is installed and drops keywords with no
     * match. If none match, nothing is shown.
     */
    public static void shareApp(Context context) {
        if (context == null) {
            return;
        }
        List<Intent> targetShareIntents = new ArrayList<>();

        // Array order decides priority: the first matched app becomes the chooser's main intent.
        String[] apps = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        for (String app : apps) {
            Intent intent = createShareIntent(context, app);
            if (intent != null) {
                targetShareIntents.add(intent);
            }
        }
        try {
            Intent chooserIntent;
            if (!targetShareIntents.isEmpty()) {
                //Create a chooser from the main  intent
                chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share app");
                //Add all other intents
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The remaining intents are passed as initial intents and shown alongside the main
                // one. remove(0) above keeps the main intent from appearing twice.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                context.startActivity(chooserIntent);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens the listing at once when storeParams is already known. Otherwise it shows a wait
     * indicator and lets MoreAppsLoader fetch the params; the callback stores them, opens the
     * listing and hides the indicator. If the loader returns "", openStoreListing still falls back
     * to the default page, and the next call fetches again.
     */
    public static void rateOrFetchStoreParams(Context context) {
        if (!TextUtils.isEmpty(storeParams)) {
            openStoreListing(context);
            return;
        }
        WeatherFormatter.showLoading(context, context.getString(R.string.lbl_please_wait));
        new MoreAppsLoader(context, (params) -> setStoreParamsAndOpen(context, params)).loadMoreApps();
    }
}
