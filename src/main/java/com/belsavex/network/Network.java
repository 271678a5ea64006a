/*
 * Turns JSON strings into Android status-bar notifications, and sends intents that open URLs,
 * files, mail, the dialer, SMS, other apps and share sheets. Native callbacks report button
 * presses, the browser's return and the install referrer. Building a notification reads the
 * channel, icons, tap target and buttons from the JSON; showing it picks an ID, may skip it as a
 * duplicate, and posts it at once or on a one-thread executor. Button taps that carry an action ID
 * are broadcast back to this receiver, whose onReceive forwards them to the native
 * onNotificationAction. Icon resource IDs, the large-icon bitmap, the next automatic ID and the
 * activity to open are static state shared by all calls.
 */
package com.belsavex.network;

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
import com.belsavex.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receiver for non-URL notification buttons, which buildNotification targets explicitly by this
 * class.
 */
public class Network extends BroadcastReceiver {

    /**
     * Action that marks an intent as a notification action; onReceive ignores broadcasts without
     * it.
     */
    public static final String NOTIFICATION_ACTION = "com.belsavex.health.extra.healthservice.NOTIFACTION_ACTION";
    /**
     * Extra holding the notification ID to cancel once a button is handled; only calls-channel
     * buttons set it.
     */
    public static final String EXTRA_NOTIFICATION_ID = "com.belsavex.health.extra.healthservice.NOTIFICATION_ID";
    /**
     * Extra holding the numeric action ID, read back with 0 as the default.
     */
    public static final String EXTRA_NOTIFICATION_ACTION_ID = "com.belsavex.health.extra.healthservice.ACTION_ID";
    /**
     * Extra holding the action's string payload, taken from "actionExtra".
     */
    public static final String EXTRA_NOTIFICATION_ACTION_DATA = "com.belsavex.health.extra.healthservice.NOTIFICATION_JSON";
    /**
     * Request code OpenURL passes to startActivityForResult, matched in onActivityResult to detect
     * the browser's return.
     */
    public static final int OPEN_URL_ID = 953982;

    /**
     * One worker thread, so asynchronous posts and all cancels run one at a time in the order they
     * are queued.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Cached small-icon resource ID; 0 means no icon has been found yet, and the lookup is retried
     * on the next build.
     */
    private static int m_nStatusbarIconID = 0;
    /**
     * Cached launcher-icon bitmap, set only when a separate status-bar icon resource exists.
     */
    private static Bitmap m_largeIcon = null;
    /**
     * Next automatic notification ID, used when the JSON has no positive "id"; starts at 1000 and
     * rises by one per automatic post.
     */
    static int m_nNotificationID = 1000;
    /**
     * Activity opened when the notification body is tapped; when null, the class of the context
     * given to buildNotification is used.
     */
    public static Class m_activityToOpen = null;


    /**
     * Opens url and returns whether an activity was started. url_scheme true sends a plain
     * ACTION_VIEW so any app registered for the scheme can take it; false wraps the URL in a
     * Custom Tabs intent. force_internal_browser pins the intent to one fixed browser package. The
     * launch uses OPEN_URL_ID so onActivityResult can report the return.
     */
    static boolean OpenURL(Activity activity, String url, boolean url_scheme, boolean force_internal_browser) {
        // A null or empty URL starts nothing and reports false.
        if (url == null || url.equals(""))
            return false;

        Intent intent;
        if (url_scheme) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            intent = customTabsIntent.intent;
        }

        intent.setData(Uri.parse(url));

        if (force_internal_browser) {
            intent.setPackage("com.android.chrome");
        }

        // The retry cannot loop, because the second call passes false; an unforced launch with no
        // handler returns false.
        try {
            activity.startActivityForResult(intent, OPEN_URL_ID);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed, so allow user to choose instead
            return force_internal_browser && OpenURL(activity, url, url_scheme, false);
        }

        return true;
    }


    /**
     * Renders a drawable into a new ARGB_8888 bitmap at its intrinsic size. The drawable must
     * report a positive intrinsic width and height, since createBitmap rejects sizes below 1.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable){

        final Bitmap bmp = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        // The bounds are set to the whole canvas so the drawable fills the bitmap, whatever bounds
        // it had before.
        drawable.setBounds(
                0,
                0,
                canvas.getWidth(),
                canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }

    /**
     * Builds with a default ID of 1, which is used only when the JSON has no positive "id".
     */
    public static Notification buildNotification(Context context, String notificationStr) {
        return buildNotification(context, notificationStr, 1);
    }

    /**
     * Builds a notification from a JSON string and returns null only for a null context.
     * Unparseable JSON leaves notification null, so every getX helper returns its default and the
     * result has empty texts and an empty channel ID. nDefaultID replaces a missing "id" and
     * becomes the request code of the tap and button pending intents.
     */
    static Notification buildNotification(Context context, String notificationStr, int nDefaultID) {

        if (context == null)
            return null;

        // Parse failures are swallowed here; the helpers below treat the null object as if every
        // key were missing.
        JSONObject notification = null;
        try {
            notification = new JSONObject(notificationStr);
        } catch (Exception ex) {
        }

        String szTitle = getString(notification, "title");
        String szSubTitle = getString(notification, "subtitle");
        String szText = getString(notification, "text");
        // Parses the string a second time, so a missing, non-numeric or non-positive "id" falls
        // back to nDefaultID.
        int nNotificationID = getNotificationID(notificationStr, nDefaultID);
        String channelId = getString(notification, "channelId");
        // Only these two exact channel IDs get high importance, priority and a category; any other
        // ID, including the empty one, is handled as a normal channel.
        boolean remindersChannel = "RemindersChannel".equals(channelId);
        boolean callsChannel = "CallsChannel".equals(channelId);


        // Channels exist only from Android 8.0; there the channel, not the builder, decides sound
        // and vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(notification, "channelName");
            String channelDescription = getString(notification, "channelDescription");
            // Example: channelId "CallsChannel" gives IMPORTANCE_HIGH, and "News" gives
            // IMPORTANCE_DEFAULT.
            int importance = remindersChannel || callsChannel ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is registered on every build. Re-registering an existing ID updates its
            // name and description but keeps the importance and sound it was first created with.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);

            // Sound is off unless "playSound" is true; a missing or non-boolean value counts as
            // false.
            if (!getBoolean(notification, "playSound", false)) {
                channel.setSound(null, null);
            }

            if (remindersChannel) {
                channel.enableVibration(true);
            }

            NotificationManager notifyMgr = context.getSystemService(NotificationManager.class);
            notifyMgr.createNotificationChannel(channel);
        }


        // On older releases the channel ID passed here is ignored, and the builder settings below
        // take effect.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        if (!szTitle.isEmpty())
            builder.setContentTitle(szTitle);

        if (!szSubTitle.isEmpty())
            builder.setSubText(szSubTitle);

        if (!szText.isEmpty()) {
            // Texts of 1 to 39 characters go in the single collapsed line. Texts of 40 or more
            // become BigTextStyle so the full text shows when expanded; a 45-character text, for
            // example, sets no content text at all.
            if (szText.length() < 40) {
                // A short message
                builder.setContentText(szText);
            } else {
                // Longer message, which expands
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(szText);
                builder.setStyle(bigTextStyle);
            }
        }

        // A launcher bitmap cached by an earlier build is applied before the icon lookup below.
        if (m_largeIcon != null) {
            builder.setLargeIcon(m_largeIcon);
        }

        // After the first successful lookup only the cached ID is applied here; the large icon
        // came from the block above.
        if (m_nStatusbarIconID != 0) {
            builder.setSmallIcon(m_nStatusbarIconID);
        } else {
            // Icon which appears in status bar
            m_nStatusbarIconID = context.getResources().getIdentifier("statusbar_icon", "drawable", context.getPackageName());
            // The launcher icon is read from the mipmap "ic_launcher", or from the drawable "icon"
            // when that is absent; getIdentifier returns 0 for a resource that does not exist.
            int nLauncherIconID = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            int nIconID = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

            if (nLauncherIconID == 0) {
                // "ic_launcher" is not defined, so use "icon" instead
                nLauncherIconID = nIconID;
            }

            // With a dedicated status-bar icon, the launcher icon becomes the cached large icon.
            // Without one, the launcher icon is the small icon and no large icon is cached. If
            // every lookup returns 0, the cache stays 0 and the lookup repeats on the next build.
            if (m_nStatusbarIconID != 0) {
                m_largeIcon = getBitmapFromDrawable(context.getResources().getDrawable(nLauncherIconID));
                builder.setLargeIcon(m_largeIcon).setSmallIcon(m_nStatusbarIconID);
            } else {
                // statusbar_icon is not defined, so use the launcher icon as the small icon
                m_nStatusbarIconID = nLauncherIconID;
                builder.setSmallIcon(nLauncherIconID);
            }
        }

        // Before Android 8.0 this makes the notification play the default notification sound and
        // vibrate after a 1 s pause for 1 s.
        if (getBoolean(notification, "playSound", false)) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            builder
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{1000, 1000});
        }

        // Ongoing notifications cannot be swiped away and stay after a tap; all others dismiss
        // themselves when tapped.
        if (getBoolean(notification, "ongoing", false)) {
            builder.setOngoing(true);
        } else {
            builder.setAutoCancel(true);
        }

        // Notifications are grouped per channel, for example "<package>.RemindersChannel", so the
        // system can bundle one channel's notifications together.
        builder.setGroup(context.getPackageName() + "." + channelId);

        // A "bigIconPath" image replaces any large icon set above, since it is applied last; a
        // file that cannot be decoded yields a null bitmap.
        String szBigIcon = getString(notification, "bigIconPath");
        if (!szBigIcon.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(szBigIcon);
            builder.setLargeIcon(bitmap);
        }

        // A positive "actionId" turns the body tap into an action that carries that ID and
        // "actionExtra" to the opened activity.
        int nActionID = getInt(notification, "actionId", 0);

        Intent intent;
        if (m_activityToOpen != null)
            intent = new Intent(context, m_activityToOpen);
        else
            intent = new Intent(context, context.getClass());


        if (nActionID > 0) {
            intent.setAction(NOTIFICATION_ACTION);
            intent.putExtra(EXTRA_NOTIFICATION_ACTION_ID, nActionID);
            intent.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, getString(notification, "actionExtra"));
        }


        PendingIntent pendingIntent;

        // The notification ID is the request code, so each ID gets its own tap intent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same ID is posted again.
        // FLAG_IMMUTABLE is passed only from Android 6.0 on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, nNotificationID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, nNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        builder.setContentIntent(pendingIntent);

        // Before 8.0 the high priority decides how prominently reminders and calls appear; the
        // category is applied only on Android 6.0 and later.
        if (remindersChannel || callsChannel) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder.setCategory(remindersChannel ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_CALL);
        }


        // getArray never returns null, so a missing or malformed "buttons" value gives zero
        // buttons.
        JSONArray buttons = getArray(notification, "buttons");

        PendingIntent buttonIntent;


        // An entry that fails, such as one that is not an object, is skipped alone; the remaining
        // buttons are still added.
        for (int i = 0; i < buttons.length() ; i++) {
            try {
                JSONObject button = (JSONObject) buttons.get(i);

                int action_id = getInt(button, "actionId", 0);
                String title = getString(button, "title");
                String action_extra = getString(button, "actionExtra");

                boolean url = false;
                // Action ID 6 means "open the URL in actionExtra"; such a button launches a viewer
                // directly instead of going through onReceive.
                if (action_id == 6) {
                    // open URL
                    url = true;
                }

                Intent _intent;
                if (url) {
                    Uri web_page = Uri.parse(action_extra);
                    _intent = new Intent(Intent.ACTION_VIEW, web_page);
                } else {
                    // Every non-URL button targets this receiver with its own data URI, such as
                    // "button:2". All buttons share one request code, so the differing data is
                    // what keeps their pending intents separate.
                    _intent = new Intent(context, Network.class).setData(Uri.parse("button:" + i));
                }

                // A non-URL button with actionId 0 gets no action, so onReceive ignores its
                // broadcast.
                if (action_id > 0 && url == false) {
                    _intent.setAction(NOTIFICATION_ACTION);
                    _intent.putExtra(EXTRA_NOTIFICATION_ACTION_ID, action_id);
                    _intent.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, action_extra);

                    // Used by calls channel
                    if (callsChannel)
                        _intent.putExtra(EXTRA_NOTIFICATION_ID, nNotificationID);
                }


                // FLAG_ONE_SHOT lets each button's pending intent be sent only once.
                int flags = PendingIntent.FLAG_ONE_SHOT;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = flags | PendingIntent.FLAG_IMMUTABLE;
                }


                if (url == true) {
                    buttonIntent = PendingIntent.getActivity(context, nNotificationID, _intent, flags);
                } else {
                    buttonIntent = PendingIntent.getBroadcast(context, nNotificationID, _intent, flags);
                }

                // Buttons are added with icon 0, so only their titles identify them.
                builder.addAction(new NotificationCompat.Action.Builder(0, title, buttonIntent).build());
            } catch (Exception ex) {
                // Do nothing
            }
        }


        return builder.build();
    }


    /**
     * Returns the positive integer "id" from the JSON, or nDefaultID when the string does not
     * parse, has no "id", or holds a value that is 0 or less or not a number. Example: {"id":7}
     * gives 7, while {"id":0} and {"id":"x"} give nDefaultID.
     */
    public static int getNotificationID(String json, int nDefaultID) {

        try {
            JSONObject notification = new JSONObject(json);
            if (notification.has("id")) {
                int nID = notification.getInt("id");
                if (nID > 0)
                    return nID;
            }
        } catch (Exception ex) {
        }

        return nDefaultID;
    }


    /**
     * Returns "scheduleAsync" from the JSON; unparseable JSON, a missing key or a non-boolean
     * value gives false.
     */
    public static boolean shouldScheduleNotificationAsync(String json) {
        try {
            JSONObject notification = new JSONObject(json);
            if (notification.has("scheduleAsync")) {
                return notification.getBoolean("scheduleAsync");
            }
        } catch (Exception ex) {
        }

        return false;
    }


    /**
     * Decides whether to post. The answer is true unless the JSON sets "allowDuplicate" to false
     * and a notification with the same ID is already showing. The check is made only on Android
     * 6.0 and later, so below that duplicates are allowed.
     */
    static boolean shouldShowNotification (Context context, String json, int nNotificationId) {

        JSONObject notification = null;

        // Default true
        boolean showNotification = true;

        try {
            notification = new JSONObject(json);
        } catch (Exception ex) {
        }

        if (getBoolean(notification, "allowDuplicate", true) == false && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // check if any notification is active
            try {
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Only the ID is compared; the tag of the active notification is not considered.
                StatusBarNotification activeNotifications[] = notificationManager.getActiveNotifications();

                for (StatusBarNotification activeNotification : activeNotifications) {
                    if (activeNotification.getId() == nNotificationId) {
                        // Don't duplicate this notification
                        showNotification = false;
                        break;
                    }
                }
            } catch (NullPointerException ex) {
                // A null service or result is logged, and the notification is shown anyway.
                Logger.err("shouldShowNotification", ex);
            }
        }

        return showNotification;
    }


    /**
     * Posts the notification described by json and returns true, even when it is skipped as a
     * duplicate. JSON without a positive "id" takes m_nNotificationID.
     */
    static boolean showTrayNotification(Context context, String json) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int nNotificationId = getNotificationID(json, m_nNotificationID);

        boolean showNotification = shouldShowNotification(context, json, nNotificationId);
        if (showNotification == false)
            return true;

        // The notification is built on the calling thread; only the post itself can be deferred.
        final Notification notification = buildNotification(context, json, nNotificationId);

        // Asynchronous posts go through the single worker thread, so they run in queue order
        // together with removeTrayNotification's cancels.
        if (shouldScheduleNotificationAsync(json)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    notificationManager.notify(nNotificationId, notification);
                }
            });
        } else {
            notificationManager.notify(nNotificationId, notification);
        }

        // The counter advances when the posted ID equals it. Example: with the counter at 1000,
        // JSON without "id" posts as 1000 and moves the counter to 1001, while {"id":5} leaves it
        // at 1000. JSON whose own "id" equals the counter also advances it.
        if (nNotificationId == m_nNotificationID) {
            m_nNotificationID++;
        }
        return true;
    }


    /**
     * Cancels the notification with this ID on the worker thread, behind any asynchronous posts
     * already queued; the method returns before the cancel runs.
     */
    public static void removeTrayNotification(Context context, final int nNotificationId) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(nNotificationId);
            }
        });

    }


    /*
     * Handler called when the user triggers a notification action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only broadcasts carrying NOTIFICATION_ACTION are handled, which excludes buttons with
        // actionId 0.
        if (intent != null && NOTIFICATION_ACTION.equals(intent.getAction())) {
            int action_id = intent.getIntExtra(EXTRA_NOTIFICATION_ACTION_ID, 0);
            String action_extra = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_DATA);
            // -1 means there is no ID to dismiss. buildNotification adds the ID only for
            // calls-channel buttons, so other buttons leave their notification showing.
            int nNotificationID = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

            if (nNotificationID >= 0) {
                // Automatically dismiss this notification
                removeTrayNotification(context, nNotificationID);
            }

            // The action ID and payload reach native code; a missing payload arrives as null.
            onNotificationAction(action_id, action_extra);

        }
    }

    /**
     * This method is static, so it runs only when the activity's own onActivityResult forwards to
     * it. Any result for OPEN_URL_ID, whatever resultCode, signals that the opened browser
     * returned.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_URL_ID) {
            onBrowserClosed();
        }
    }


    /**
     * Offers the file to other apps through a chooser titled "Send", as a content URI from this
     * app's FileProvider with read access granted. The authority is the package name plus
     * ".provider", and getUriForFile throws IllegalArgumentException for a file outside the
     * provider's configured paths. No new-task flag is added, so context is expected to be an
     * Activity.
     */
    static void shareFile(Context context, String szRealFilename) {
        if (context == null)
            return;

        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(szRealFilename));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The type is text/plain for every file.
        shareIntent.setType("text/plain"); //$NON-NLS-1$

        context.startActivity(Intent.createChooser(shareIntent, "Send")); //$NON-NLS-1$
    }


    /**
     * Opens the file in a viewer chosen by its extension, using the same FileProvider authority as
     * shareFile.
     */
    static void openFile(Context context, String szRealFilename) {
        if (context == null)
            return;

        Logger.str("open file = " + szRealFilename);

        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(szRealFilename));

        Intent shareIntent = new Intent(Intent.ACTION_VIEW);

        String imageType;

        if (szRealFilename.endsWith(".wav")) {
            imageType = "audio/vnd.wave";
        } else if (szRealFilename.endsWith(".mp4")) {
            imageType = "video/*";
        } else {
            imageType = "image/*";
        }

        shareIntent.setDataAndType(contentUri, imageType);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(shareIntent);
    }


    /**
     * Opens a mail composer from JSON with "addresses", "attachments" (objects with a "filename"),
     * "subject", "body" and "ishtml". Returns false when context is null or when any step throws.
     * That covers a missing "addresses" or "attachments" array, which getJSONArray rejects, and
     * the case where no app can take the intent.
     */
    static boolean createEMail(Context context, String json) {
        if (context == null) {
            Logger.str("createEMail: invalid context");
            return false;
        }

        try {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            JSONObject email = new JSONObject(json);

            JSONArray addresses_array = email.getJSONArray("addresses");
            String[] addresses = new String[addresses_array.length()];
            for (int j = 0; j < addresses_array.length(); j++) {
                addresses[j] = addresses_array.getString(j);
            }

            JSONArray attachments_array = email.getJSONArray("attachments");
            for (int j = 0; j < attachments_array.length(); j++) {
                JSONObject fileObj = attachments_array.getJSONObject(j);
                if (fileObj != null) {
                    String szRealFilename = fileObj.getString("filename");

                    // Entries with an empty filename are skipped rather than failing the whole
                    // mail.
                    if (!szRealFilename.isEmpty()) {

                        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(szRealFilename));
                        attachments.add(contentUri);
                    }
                }
            }

            String subject = getString(email, "subject");
            String body = getString(email, "body");
            boolean isHTML = getBoolean(email, "ishtml", false);

            Intent emailIntent;

            // Without attachments, ACTION_SENDTO with a "mailto:" URI limits the choice to mail
            // apps. With attachments, ACTION_SEND_MULTIPLE carries several streams and takes a
            // MIME type from "ishtml" instead of data.
            if (attachments.isEmpty()) {
                emailIntent = new Intent(Intent.ACTION_SENDTO);
            } else {
                emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            }

            if (attachments.size() == 0) {
                emailIntent.setData(Uri.parse("mailto:"));
            } else {
                emailIntent.setType(isHTML ? "text/html" : "text/plain");
            }

            emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (!body.isEmpty())
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            // The stream list is attached even when it is empty.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            // setFlags replaces all flags with the read grant, so receiving apps can open the
            // attachment URIs.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            context.startActivity(emailIntent);
            return true;
        } catch (Exception ex) {
            Logger.err("createEMail", ex);
        }

        return false;
    }


    /**
     * Implemented in native code; receives the action ID and payload of a handled notification
     * action.
     */
    private native static void onNotificationAction(int action_id, String action_extra);


    /*
     * Read the string defined by key in the given JSON object.
     *
     * @return The JSON element defined by key or "" if invalid
     */
    public static String getString(JSONObject json, String key) {
        // A null object, a null key or an empty key returns "" without touching the JSON, so
        // callers can pass an object that failed to parse.
        if (json == null || key == null || key.equals(""))
            return "";

        String val = "";
        try {
            // org.json coerces non-string values here, so a number stored under key comes back as
            // its text.
            val = json.getString(key);
        } catch (Exception ex) {
            // return the default value
        }
        return val;
    }


    /**
     * Returns key's value as an int, or defaultVal when json is null, key is null or empty, the
     * key is missing, or the value cannot be coerced, such as "abc"; a numeric string such as "3"
     * is accepted.
     */
    public static int getInt(JSONObject json, String key, int defaultVal) {
        if (json == null || key == null || key.equals(""))
            return defaultVal;

        int val = defaultVal;
        try {
            val = json.getInt(key);
        } catch (Exception ex) {
            // return the default value
        }
        return val;
    }


    /**
     * Reads a boolean the same way: true or false, or the strings "true" and "false", are
     * accepted, and anything else yields bDefaultVal.
     */
    public static boolean getBoolean(JSONObject json, String key, boolean bDefaultVal) {
        if (json == null || key == null || key.equals(""))
            return bDefaultVal;

        boolean val = bDefaultVal;
        try {
            val = json.getBoolean(key);
        } catch (Exception ex) {
            // return the default value
        }
        return val;
    }


    /**
     * Never returns null: a null object, a bad or missing key, or a non-array value all give a new
     * empty array.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        if (json == null || key == null || key.equals(""))
            return new JSONArray();

        JSONArray val = null;
        try {
            val = json.getJSONArray(key);
        } catch (Exception ex) {
            // return the default value
        }
        return val == null ? new JSONArray() : val;
    }


    /**
     * Opens the dialer with number filled in; the user still places the call, so no call
     * permission is needed. The number is appended to "tel:" as given. NEW_TASK lets a
     * non-Activity context start it.
     */
    public static boolean makePhoneCall(Context context, String number) {
        if (context == null || number == null || number.equals(""))
            return false;

        Intent call = new Intent(Intent.ACTION_DIAL);
        call.setData(Uri.parse("tel:" + number));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);

        return true;
    }


    /**
     * Returns false for a null context or an empty number. With useDialerApp, the messaging app
     * opens prefilled with message, and true means only that it was launched. Otherwise the text
     * is sent directly, and false reports a missing SmsManager or any exception from the send.
     */
    public static boolean sendSMS(Context context, String number, String message, boolean useDialerApp) {
        if (context == null || number == null || number.equals(""))
            return false;

        if (useDialerApp) {
            // This method will not require the SEND_SMS permission
            Uri uri = Uri.parse("smsto:" + number);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", message);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(smsIntent);
        } else {
            // This method requires the SEND_SMS permission
            SmsManager sm = SmsManager.getDefault();
            if (sm == null)
                return false;

            try {
                // An empty message makes sendTextMessage throw, which is reported as false.
                sm.sendTextMessage(number, null, message, null, null);
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns a hardware address string, or "" when no source is available. From Android 6.0 the
     * address comes from the Wi-Fi connection info; below that, from the local Bluetooth adapter.
     */
    static String getMAC(Context context) {
        String MACaddress="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WifiManager wm = null;

            if (context != null)
                wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wi = null;

            if (wm != null) {
                wi = wm.getConnectionInfo();
            }

            if (wi != null) {
                MACaddress = wi.getMacAddress();
            }
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Local Bluetooth adapter
            if (bluetoothAdapter != null) {
                MACaddress = bluetoothAdapter.getAddress();
            }
        }

        return MACaddress;
    }


    /**
     * Shows url in a WebView inside a dialog sized to the screen and returns true. The context
     * must be able to host a Dialog.
     */
    static boolean OpenURLWebView(Context context, String url) {

        WebView webView = getWebView(context);

        Point screenSize = getScreenSize(context);

        Dialog dialog = new Dialog(context);

        WindowManager.LayoutParams layoutParams = createLayoutParams(screenSize, dialog);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.addContentView(webView, layoutParams);

        // The dialog is shown before the load starts, so the view is on screen while the page
        // loads.
        dialog.show();
        webView.loadUrl(url);

        return true;
    }


    /**
     * Creates a WebView that keeps navigation inside itself and takes focus when touched.
     */
    private static WebView getWebView(Context context) {
        WebView webView = new WebView(context);
        // A plain WebViewClient makes clicked links load in this view rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        configureWebView(webView.getSettings());
        webView.requestFocus(View.FOCUS_DOWN);
        // Touches request focus so text fields in the page can bring up the keyboard.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !view.hasFocus()) {
                    view.requestFocus();
                }
                // Returning false leaves the touch for the WebView to handle as usual.
                return false;
            }
        });
        // A WebChromeClient lets the view handle JavaScript dialogs, titles and progress.
        webView.setWebChromeClient(new WebChromeClient());
        return webView;
    }


    /**
     * Launches the app with a fixed package name if it is installed and does nothing otherwise,
     * logging each step. No new-task flag is added, so the context should be an Activity.
     */
    public static void CallDoctorsOffice(Context context) {
        Logger.str("CallDoctorsOffice: begin");
        if (context == null)
            return;

        Logger.str("CallDoctorsOffice: context is ok");

        String packageName = "com.caresclix";

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            Logger.str("CallDoctorsOffice: intent is ok");
            context.startActivity(launchIntent);
        }

        Logger.str("CallDoctorsOffice: end");
    }

    /**
     * Launches the app with a fixed package name, returning false for a null context or when that
     * package has no launch intent.
     */
    public static boolean CallGoogleDuo(Context context) {
        if (context == null)
            return false;

        String packageName = "com.google.android.apps.tachyon";

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
            return false;

        context.startActivity(launchIntent);
        return true;
    }

    /**
     * Copies the dialog window's current attributes and overrides only the width and height with
     * the given pixel size.
     */
    private static WindowManager.LayoutParams createLayoutParams(Point point, Dialog dialog) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        return layoutParams;
    }

    /**
     * Returns the default display's size in pixels.
     */
    private static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return point;
    }

    /**
     * Turns on JavaScript, DOM storage, multiple windows, script-opened windows and built-in zoom
     * for the dialog WebView.
     */
    private static void configureWebView(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
    }


    // Open the external application, given the package name
    static boolean openExternalApp(Context context, String packageName) {
        // Returns false, after logging, for a null context, for a package with no launch intent,
        // or when the launch fails with ActivityNotFoundException.
        if (context == null)
            Logger.err("openExternalApp: context is null");

        if (context == null)
            return false;

        PackageManager manager = context.getPackageManager();
        Intent launchIntent = manager.getLaunchIntentForPackage(packageName);

        if (launchIntent == null)
        {
            Logger.err("openExternalApp: External app package not found (" + packageName + ")");
            return false;
        }

        // NEW_TASK lets the launch start from a non-Activity context.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launchIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Logger.err("openExternalApp: External app package not found (" + packageName + ")");
            return false;
        }
        return true;
    }


    // Share Application
    static boolean shareApp(Context context,String app_url, String shareVisiblePart,String shareSubject)
    {
        // Shares app_url as plain text through a chooser titled shareVisiblePart, with
        // shareSubject as the subject. Returns false for a null context, an empty URL, or a launch
        // that throws.
        if (context == null || app_url == null || app_url.isEmpty())
            return false;

        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, app_url);
            Intent chooser = Intent.createChooser(shareIntent, shareVisiblePart);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
        catch (Exception e)
        {
            Logger.err("shareApp", e);
            return false;
        }

        return true;
    }


    /**
     * Connects to the install referrer service asynchronously and returns before any result
     * arrives; on success the referrer URL is handed to native onReferrerId.
     */
    public static void requestInstallReferrerId(Context context) {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established

                        Logger.str("InstallReferrerClient.InstallReferrerResponse.OK");

                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                            // Only the referrer URL is passed to native code.
                            onReferrerId(referrerUrl);

                        } catch (RemoteException e) {
                            // A RemoteException is logged, and no referrer is reported.
                            e.printStackTrace();
                            Logger.str(e.toString());
                        }

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app

                        Logger.str("InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED");

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established

                        Logger.str("InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        break;
                }

                // The connection is closed after every response code, including ones not listed
                // above, so each client serves a single query.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect is only logged; no reconnection is attempted.
                Logger.str("onInstallReferrerServiceDisconnected()");

            }
        });
    }



    /**
     * Implemented in native code; called from onActivityResult when the OPEN_URL_ID launch
     * returns.
     */
    private native static void onBrowserClosed();

    /**
     * Implemented in native code; receives the install referrer URL.
     */
    static native void onReferrerId(String referrerURL);

}
