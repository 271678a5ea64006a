/*
 * Bridges a native layer to Android services: static helpers open URLs in a Custom Tab or a
 * full-screen WebView dialog, build email, SMS, share and dial intents, launch other installed
 * apps, read a hardware address and fetch the install referrer. Tray notifications are described
 * by JSON strings. showTrayNotification picks an id, optionally skips duplicates, builds the
 * notification with buildNotification and posts it either directly or on a one-thread executor;
 * removeTrayNotification uses the same executor, so posts and cancels queued there run in the
 * order they were submitted. Taps on notification buttons come back as broadcasts to this
 * receiver, whose onReceive passes the action id and data to a native callback; browser-closed and
 * referrer results also leave through native callbacks. Icon resource ids and the next default
 * notification id live in static fields that all calls share.
 */
package com.dalnozo.network;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dalnozo.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BroadcastReceiver so the button PendingIntents built in buildNotification can target it
 * by class; all members but onReceive are static and need no instance.
 */
public class Network extends BroadcastReceiver {

    /**
     * Action and extra keys shared by the intents built in buildNotification and the parsing in
     * onReceive; changing only one side breaks the round trip.
     */
    public static final String NOTIFICATION_ACTION = "com.dalnozo.health.extra.healthservice.NOTIFACTION_ACTION";
    public static final String EXTRA_NOTIFICATION_ACTION_DATA = "com.dalnozo.health.extra.healthservice.NOTIFICATION_JSON";
    public static final String EXTRA_NOTIFICATION_ACTION_ID = "com.dalnozo.health.extra.healthservice.ACTION_ID";

    /**
     * Request code passed to startActivityForResult in OpenURLBrowser; onActivityResult matches on
     * it to detect that the browser has returned.
     */
    public static final int OPEN_URL_ID = 953982;
    /**
     * Has a single worker thread, so notify and cancel tasks submitted here run one after another
     * in submission order.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Cached status-bar icon resource id and large icon bitmap; zero and null mean not yet
     * resolved, and buildNotification fills them on first use.
     */
    private static int m_nStatusbarIconID = 0;
    private static Bitmap m_largeIcon = null;

    /**
     * Next default notification id, starting at 1000; showTrayNotification advances it only when a
     * notification actually used it.
     */
    static int m_nNotificationID = 1000;
    /**
     * Activity class that a notification tap opens; when it is null, buildNotification targets the
     * class of the context it was given.
     */
    public static Class m_activityToOpen = null;

    /**
     * Dispatches on bExternalBrowser and returns true whichever helper ran, without passing on
     * that helper's result.
     */
    static boolean OpenURL(Activity activity, String strURL, boolean bExternalBrowser) {
        if (bExternalBrowser) {
            OpenURLBrowser(activity, strURL);
        } else {
            OpenURLWebView(activity, strURL);
        }
        return true;
    }

    /**
     * Opens the URL in a Custom Tab started for result with OPEN_URL_ID, so the host activity's
     * result callback fires when the user leaves it. A null or empty URL returns false before any
     * intent is built.
     */
    static boolean OpenURLBrowser(Activity activity, String strURL) {
        if ((strURL == null) || (strURL.equals(""))) {
            return false;
        }
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.intent.setData(Uri.parse(strURL));
        activity.startActivityForResult(intent.intent, OPEN_URL_ID);
        return true;
    }

    /**
     * Native callback reached from onActivityResult once the browser started by OpenURLBrowser
     * returns.
     */
    private native static void onBrowserClosed();

    /**
     * Handles button broadcasts from buildNotification and drops intents with any other action,
     * including button intents built without a positive action id. A missing id extra reads as 0
     * and a missing data extra as null before both go to the native handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!NOTIFICATION_ACTION.equals(action)) {
            return;
        }

        int id = intent.getIntExtra(EXTRA_NOTIFICATION_ACTION_ID, 0);
        String data = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_DATA);
        onNotificationAction(id, data);
    }

    /**
     * The host activity must forward its onActivityResult here. Only the OPEN_URL_ID request code
     * is acted on; the result code and data are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_URL_ID) {
            onBrowserClosed();
        }
    }

    /**
     * Shares one file through a chooser. The FileProvider authority is the package name plus
     * .provider, so the manifest must declare a provider with that authority whose paths cover the
     * file, or getUriForFile throws. The read-URI grant lets the chosen app open the content URI.
     */
    static void shareFile(Context context, String path) {
        if (context == null) {
            return;
        }

        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("text/plain");

        context.startActivity(Intent.createChooser(emailIntent, "Send"));
    }

    /**
     * Expects JSON with an addresses array, an attachments array of objects holding filename, and
     * optional subject, body and ishtml. Both arrays are required: getJSONArray throws when either
     * is missing, and the catch then returns false. The optional keys fall back to empty strings
     * and false.
     */
    static boolean createEMail(Context context, String json) {
        if (context == null) {
            Logger.str("createEMail: invalid context");
            return false;
        }
        boolean bHasAttachment = false;
        try {
            ArrayList<Uri> attachments = new ArrayList<>();

            JSONObject email = new JSONObject(json);

            //prepare email address
            JSONArray addressList = email.getJSONArray("addresses");
            String[] addresses = new String[addressList.length()];
            for (int i = 0; i < addressList.length(); i++) {
                addresses[i] = addressList.getString(i);
            }

            //prepare attachment
            JSONArray attachmentList = email.getJSONArray("attachments");
            // Entries with an empty filename are skipped; each remaining path becomes a content
            // URI from the same provider authority that shareFile uses.
            for (int i = 0; i < attachmentList.length(); i++) {
                JSONObject file = attachmentList.getJSONObject(i);
                if(file == null){
                    continue;
                }
                String filePath = file.getString("filename");
                if(filePath.isEmpty()) {
                    continue;
                }
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
                attachments.add(fileUri);
            }

            String strSubject = getString(email, "subject");
            String strBody = getString(email, "body");
            boolean bIsHTML = getBoolean(email, "ishtml", false);


            // With no attachments a SENDTO intent with a mailto: URI is used, which email apps
            // handle. With one or more attachments it switches to SEND_MULTIPLE with a MIME type,
            // e.g. two files with ishtml true give SEND_MULTIPLE with text/html.
            String strAction = "android.intent.action.SENDTO";
            bHasAttachment = !attachments.isEmpty();
            if(bHasAttachment){
                strAction = "android.intent.action.SEND_MULTIPLE";
            }

            Intent emailIntent = new Intent(strAction);
            if (bHasAttachment) {
                emailIntent.setType(bIsHTML ? "text/html" : "text/plain");
            }else{
                emailIntent.setData(Uri.parse("mailto:"));
            }
            // Address and subject extras are set on either path. The body is added only when
            // non-empty, and the attachment list is attached even when it is empty.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            if (!strBody.isEmpty()) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, strBody);
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            // The read grant lets the receiving app open the attachment content URIs.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(emailIntent, "Send"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.str(e.toString());
            return false;
        }
    }

    /**
     * Returns true both when the notification is posted and when it is skipped as a duplicate, so
     * callers cannot tell the two apart. The id comes from the JSON or, failing that, from the
     * running counter.
     */
    static boolean showTrayNotification(Context context, final String jnotification) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int id = getNotificationID(jnotification, m_nNotificationID);
        if (!shouldShowNotification(context, jnotification, id)) {
            // do nothing
            return true;
        }
        final Notification notification = buildNotification(context, jnotification);

        // With scheduleAsync true the post is queued on the shared executor behind any earlier
        // queued posts or cancels; otherwise it happens on the calling thread.
        if (shouldScheduleNotificationAsync(jnotification)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    notificationManager.notify(id, notification);
                }
            });
        } else {
            notificationManager.notify(id, notification);
        }

        // The counter moves only when its value was used. E.g. with the counter at 1000, JSON
        // without an id posts as 1000 and leaves the counter at 1001, while JSON with id 7 posts
        // as 7 and leaves it at 1000.
        if (id == m_nNotificationID) {
            ++m_nNotificationID;
        }
        return true;
    }

    /**
     * Cancels on the shared executor, so the cancel runs after any async post for the same id that
     * was queued before it.
     */
    static void removeTrayNotification(Context context, final int nNotificationId) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(nNotificationId);
            }
        });
    }

    /**
     * Returns the positive id from the JSON; a missing, zero or negative id, or unparsable JSON,
     * yields nDefaultId. E.g. an id of -3 with default 1000 returns 1000.
     */
    public static int getNotificationID(String jnotification, int nDefaultId) {
        int notificationId = nDefaultId;
        try {
            JSONObject notification = new JSONObject(jnotification);
            if (notification.has("id")) {
                notificationId = notification.getInt("id");
                if (notificationId <= 0) {
                    notificationId = nDefaultId;
                }
            }
        } catch (Exception e) {
        }
        return notificationId;
    }

    /**
     * Reads scheduleAsync, defaulting to false for a missing key or bad JSON.
     */
    public static boolean shouldScheduleNotificationAsync(String jnotification) {
        boolean bShouldSchedule = false;
        try {
            JSONObject notification = new JSONObject(jnotification);
            if (notification.has("scheduleAsync")) {
                bShouldSchedule = notification.getBoolean("scheduleAsync");
            }
        } catch (Exception e) {
        }
        return bShouldSchedule;
    }

    /**
     * Unparsable JSON leaves jobject null, so allowDuplicate defaults to true and the notification
     * is shown. The active-notification check runs only when duplicates are disallowed and on API
     * 23 and above, where getActiveNotifications exists. It compares ids only, so any active
     * notification with the same id blocks the new one whatever its content.
     */
    static boolean shouldShowNotification(Context context, String jnotification, int notificationId) {
        JSONObject jobject = null;
        try {
            jobject = new JSONObject(jnotification);
        } catch (Exception e) {
        }
        boolean bAllowDuplicates = getBoolean(jobject, "allowDuplicate", true);
        if (!bAllowDuplicates && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                for (StatusBarNotification sbn : notifications) {
                    if(sbn.getId() == notificationId){
                        return false;
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Builds from the JSON keys title, subtitle, text, channelId, channelName, channelDescription,
     * playSound, ongoing, bigIconPath, actionId, actionExtra and buttons. A null context returns
     * null, and bad JSON yields a notification built from defaults. A channelId of
     * RemindersChannel marks it important, which raises channel importance and priority and
     * enables vibration.
     */
    public static Notification buildNotification(Context context, String jnotification) {
        if (context == null) {
            return null;
        }
        JSONObject notification = null;
        try {
            notification = new JSONObject(jnotification);
        } catch (Exception e) {
        }

        String strTitle = getString(notification, "title");
        String strSubTitle = getString(notification, "subtitle");
        String strText = getString(notification, "text");
        String strChannelId = getString(notification, "channelId");
        boolean isImportant = "RemindersChannel".equals(strChannelId);


        // On API 26 and above the channel is created before posting, and its sound and importance
        // settings govern the notification there; the builder's sound and priority calls below
        // apply on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String strChannelName = getString(notification, "channelName");
            String strChannelDescription = getString(notification, "channelDescription");

            int importance = isImportant ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(strChannelId, strChannelName, importance);
            channel.setDescription(strChannelDescription);
            boolean playSound = getBoolean(notification, "playSound", false);
            if (!playSound) {
                channel.setSound(null, null);
            }

            if (isImportant) {
                channel.enableVibration(true);
            }

            // Register the channel with the system.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // The builder uses the same channel id, so on API 26 and above it refers to the channel
        // just registered.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, strChannelId);
        if (!strTitle.isEmpty()) {
            builder.setContentTitle(strTitle);
        }
        if (!strSubTitle.isEmpty()) {
            builder.setSubText(strSubTitle);
        }
        if (!strText.isEmpty()) {
            // Short text goes in the collapsed line, while 40 or more characters use BigTextStyle
            // so the full text shows when expanded. E.g. a 39-character text uses setContentText
            // and a 40-character one does not.
            if(strText.length()<40) {
                builder.setContentText(strText);
            }else{
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strText));
            }
        }

        // icons
        if (m_largeIcon != null) {
            builder.setLargeIcon(m_largeIcon);
        }
        // The small icon is resolved once. The first call looks up the drawable statusbar_icon and
        // a launcher icon (mipmap ic_launcher, else drawable icon). If statusbar_icon exists it
        // becomes the small icon and the launcher icon is cached as the large bitmap; otherwise
        // the launcher id itself becomes the small icon and no large icon is cached. Later calls
        // reuse the cached values.
        if (m_nStatusbarIconID != 0) {
            builder.setSmallIcon(m_nStatusbarIconID);
        } else {
            m_nStatusbarIconID = context.getResources().getIdentifier("statusbar_icon", "drawable", context.getPackageName());
            int iconResId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            int iconDrawableResId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
            if (iconResId == 0) {
                iconResId = iconDrawableResId;
            }
            if (m_nStatusbarIconID != 0) {
                m_largeIcon = getBitmapFromDrawable(context.getResources().getDrawable(iconResId));
                builder.setLargeIcon(m_largeIcon).setSmallIcon(m_nStatusbarIconID);
            } else {
                m_nStatusbarIconID = iconResId;
                builder.setSmallIcon(m_nStatusbarIconID);
            }
        }

        // sound
        boolean playSound = getBoolean(notification, "playSound", false);
        // The builder sound is the default notification ringtone; the pattern waits 1000 ms, then
        // vibrates for 1000 ms.
        if (playSound) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            long[] vibrate = {1000, 1000}; // Delay, VibratePattern
            builder.setSound(soundUri).setVibrate(vibrate);
        }

        // ongoing
        boolean ongoing = getBoolean(notification, "ongoing", false);
        // Ongoing notifications cannot be swiped away and need removeTrayNotification; the others
        // are cancelled when tapped.
        if (ongoing) {
            builder.setOngoing(true);
        } else {
            builder.setAutoCancel(true);
        }

        // group
        builder.setGroup(context.getPackageName() + "." + strChannelId);

        // large icon
        String strBigIconPath = getString(notification, "bigIconPath");
        // An image at bigIconPath overrides the large icon set above.
        if (!strBigIconPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(strBigIconPath);
            builder.setLargeIcon(bitmap);
        }

        // A positive actionId turns the tap intent into a NOTIFICATION_ACTION intent carrying the
        // id and actionExtra; a zero or missing actionId leaves a plain launch of the target
        // activity.
        int actionId = getInt(notification, "actionId", 0);

        Intent intent = new Intent(context, m_activityToOpen != null ? m_activityToOpen : context.getClass());
        if (actionId > 0) {
            intent.setAction(NOTIFICATION_ACTION);
            intent.putExtra(EXTRA_NOTIFICATION_ACTION_ID, actionId);
            intent.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, getString(notification, "actionExtra"));
        }
        // FLAG_UPDATE_CURRENT refreshes the extras when an equal pending intent already exists;
        // FLAG_IMMUTABLE, available from API 23, stops senders from altering it.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is the JSON id or 1, so notifications with different ids get separate
        // pending intents. Those without an id share request code 1, so for equal intents the
        // latest extras replace earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationID(jnotification, 1), intent, flag);

        builder.setContentIntent(pendingIntent);

        if (isImportant) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // buttons
        JSONArray buttons = getArray(notification, "buttons");
        // Each button broadcasts to this receiver. The data URI button:0, button:1 and so on makes
        // each button's intent distinct, because PendingIntent matching ignores extras; buttons
        // that share a request code therefore still get separate pending intents. A button without
        // a positive actionId gets no action and onReceive ignores it, and an element that is not
        // an object is skipped by the catch.
        for (int i = 0; i < buttons.length(); i++) {
            try {
                JSONObject button = (JSONObject) buttons.get(i);
                int nActionId = getInt(button, "actionId", 0);
                String strButtonTitle = getString(button, "title");
                String strActionArgument = getString(button, "actionExtra");
                Intent iAction = new Intent(context, Network.class).setData(Uri.parse("button:" + i));
                if (nActionId > 0) {
                    iAction.setAction(NOTIFICATION_ACTION);
                    iAction.putExtra(EXTRA_NOTIFICATION_ACTION_ID, nActionId);
                    iAction.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, strActionArgument);
                }

                // FLAG_ONE_SHOT lets each button's pending intent be sent only once.
                int buttonFlag = PendingIntent.FLAG_ONE_SHOT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    buttonFlag |= PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent pi = PendingIntent.getBroadcast(context, getNotificationID(jnotification, 1), iAction, buttonFlag);
                builder.addAction(new NotificationCompat.Action.Builder(0, strButtonTitle, pi).build());
            } catch (Exception e) {
            }
        }
        return builder.build();
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB bitmap. Drawables without an
     * intrinsic size report -1, for which createBitmap throws.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns an empty string when json is null, the key is null or empty, or the value is missing
     * or unreadable, so callers can test isEmpty without null checks.
     */
    public static String getString(JSONObject json, String key) {
        String result = "";
        if (json == null || key == null || key.equals("")) {
            return result;
        }
        try {
            result = json.getString(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same fallback rules as getString, but returns defaultValue instead of an empty string.
     */
    public static int getInt(JSONObject json, String key, int defaultValue) {
        int result = defaultValue;
        if (json == null || key == null || key.equals("")) {
            return result;
        }
        try {
            result = json.getInt(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same fallback rules as getString, but returns defaultValue, which lets each caller choose
     * whether a missing flag means true or false.
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        boolean result = defaultValue;
        if (json == null || key == null || key.equals("")) {
            return result;
        }
        try {
            result = json.getBoolean(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns a new empty array on any failure, so loops over the result simply run zero times.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        JSONArray arr = new JSONArray();
        if (json == null || key == null || key.equals("")) {
            return arr;
        }
        try {
            arr = json.getJSONArray(key);
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * Native handler that receives the action id and data from onReceive.
     */
    private static native void onNotificationAction(int id, String data);

    /**
     * Native callback given the referrer string from requestInstallReferrerId.
     */
    static native void onReferrerId(String referrerId);

    /**
     * ACTION_DIAL only fills the dialer with the number for the user to confirm. NEW_TASK allows
     * starting it from a non-activity context. A null context or empty number returns false.
     */
    public static boolean makePhoneCall(Context context, String number) {
        if (context == null || number == null || number.equals("")) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    /**
     * With bShowAppChooserUI the messaging app opens via smsto: with the text prefilled, and true
     * is returned once it is started. Otherwise the text is sent directly through SmsManager,
     * which needs the SEND_SMS permission, and any thrown exception returns false.
     */
    public static boolean sendSMS(Context context, String number, String text, boolean bShowAppChooserUI) {
        if (context == null || number == null || number.equals("")) {
            return false;
        }
        if (bShowAppChooserUI) {
            Uri smsTo = Uri.parse("smsto:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsTo);
            intent.putExtra("sms_body", text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            SmsManager smsManager = SmsManager.getDefault();
            if (smsManager == null) {
                return false;
            }
            try {
                smsManager.sendTextMessage(number, null, text, null, null);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the Wi-Fi MAC from API 23 upward and the Bluetooth adapter address below it, or an
     * empty string when the service, connection info or adapter is unavailable.
     */
    static String getMAC(Context context) {
        String macAddress = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            WifiManager wifiMan = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
            WifiInfo wifiInf = wifiMan != null ? wifiMan.getConnectionInfo() : null;
            macAddress = wifiInf != null ? wifiInf.getMacAddress() : macAddress;

        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            macAddress = bluetoothAdapter != null ? bluetoothAdapter.getAddress() : macAddress;
        }

        return macAddress;
    }

    /**
     * Shows the page in a dialog sized to the display and adds the WebView with the same layout
     * params. The URL loads after show, and true is returned without waiting for the load.
     */
    static boolean OpenURLWebView(Context context, String strURL) {
        final WebView webview = getWebView(context);
        Point screenSize = getScreenSize(context);
        Dialog dialog = new Dialog(context);
        WindowManager.LayoutParams lp = createLayoutParams(screenSize, dialog);

        dialog.getWindow().setAttributes(lp);
        dialog.addContentView(webview, lp);
        dialog.show();
        webview.loadUrl(strURL);
        return true;
    }

    /**
     * A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
     * another app.
     */
    private static WebView getWebView(Context context) {
        WebView webview = new WebView(context);
        webview.setWebViewClient(new WebViewClient());
        configureWebView(webview.getSettings());
        webview.requestFocus(View.FOCUS_DOWN);
        // Requesting focus on touch down and up lets input fields in the page take keyboard input;
        // returning false leaves the touch for the WebView itself.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webview.setWebChromeClient(new WebChromeClient());
        return webview;
    }

    /**
     * Launches the hard-coded package when it has a launch intent and logs each stage. Nothing
     * happens when the package is missing, and no result is returned.
     */
    public static void CallDoctorsOffice(Context context) {
        Logger.str("CallDoctorsOffice: begin");
        if (context == null) {
            return;
        }
        Logger.str("CallDoctorsOffice: context is ok");
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.caresclix");
        if (intent != null) {
            Logger.str("CallDoctorsOffice: intent is ok");
            context.startActivity(intent);
        }
        Logger.str("CallDoctorsOffice: end");
    }

    /**
     * Returns false for a null context or when the hard-coded package has no launch intent, and
     * true once startActivity is called.
     */
    public static boolean CallGoogleDuo(Context context) {
        if (context == null) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.tachyon");
        if(intent == null){
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Copies the dialog window's current attributes, then overrides width and height with the
     * display size in pixels.
     */
    private static WindowManager.LayoutParams createLayoutParams(Point screenSize, Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = screenSize.x;
        lp.height = screenSize.y;
        return lp;
    }

    /**
     * Display.getSize reports the area available to the app, which may be smaller than the
     * physical screen.
     */
    private static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize;
    }

    /**
     * Enables JavaScript, DOM storage, multiple windows, script-opened windows and built-in pinch
     * zoom for pages shown by OpenURLWebView.
     */
    private static void configureWebView(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
    }

    /**
     * Logs an error and returns false for a null context, an uninstalled package, or an
     * ActivityNotFoundException on start. NEW_TASK lets it start from a non-activity context.
     */
    static boolean openExternalApp(Context context, String package_id) {
        if (context == null) {
            Logger.err("openExternalApp: context is null");
            return false;
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(package_id);
        if (launchIntent == null) {
            Logger.err("openExternalApp: External app package not found (" + package_id + ")");
            return false;
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException ex) {
                Logger.err("openExternalApp: External app package not found (" + package_id + ")");
                return false;
            }
            return true;
        }
    }

    /**
     * A null or empty mailText returns false before any intent is built. The chooser gets NEW_TASK
     * so any context works, and exceptions are logged and yield false.
     */
    static boolean shareApp(Context context, String mailText, String chooserTitle, String subject) {
        if (context == null || mailText == null || mailText.isEmpty()) {
            return false;
        }
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailText);
            Intent chooser = Intent.createChooser(shareIntent, chooserTitle);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.str(e.toString());
        }
        return false;
    }

    /**
     * Connects to the install referrer service asynchronously; the listener runs later, so the
     * result arrives through onReferrerId rather than as a return value.
     */
    public static void requestInstallReferrerId(Context context) {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the OK case reads the referrer details and passes the referrer string to
                // onReferrerId; the other listed codes just log, and unlisted codes do nothing
                // here.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        Logger.str("InstallReferrerClient.InstallReferrerResponse.OK");
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerId = response.getInstallReferrer();
                            final long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            final long appInstallTime = response.getInstallBeginTimestampSeconds();
                            final boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            onReferrerId(referrerId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Logger.str(e.toString());
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Logger.str("InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        Logger.str("InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        break;
                }
                // The connection is closed after every setup result, so each call to
                // requestInstallReferrerId makes one query.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Logger.str("onInstallReferrerServiceDisconnected()");
            }
        });
    }
}
