package com.mivorio.dev476632.app507460;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * The app's screens by their place in R.array.activity_000_classes (the screens call that place
 * themeId), and opening links.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The place of this screen among the app's screens; -1 if it is none of them. */
    public static int getThemeId(Context context) {
        return getThemeId(context, context.getClass().getName());
    }

    /** The place of the screen with this full class name; -1 if it is none of them. */
    public static int getThemeId(Context context, String activityClassName) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(activityClassName);
    }

    /** The title (<SimpleClassName>_activity_title) of the screen at that place; the app's name for -1. */
    public static String getAppName(Context context, int themeId) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (themeId < 0 || themeId >= classes.length) {
            return context.getString(R.string.app_name);
        }
        String simpleName = classes[themeId].substring(classes[themeId].lastIndexOf('.') + 1);
        return context.getString(context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName()));
    }

    /** Opens the URL in the app that shows it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that sends a message to an sms: or smsto: address. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** Opens the app's screen a link names by its class (mivorio://Podcast15102); false if there is none. */
    public static boolean openAppUri(Context context, Uri uri) {
        String name = uri.getHost();
        for (String activityClass : context.getResources().getStringArray(R.array.activity_000_classes)) {
            if (activityClass.equals(name) || activityClass.endsWith("." + name)) {
                context.startActivity(new Intent().setClassName(context, activityClass));
                return true;
            }
        }
        return false;
    }
}
