/*
 * Builds the recorder's custom notification in one of three layouts and posts it for the service.
 * Each public method creates or reuses the low-importance channel on O and later, and picks a dark
 * or light RemoteViews layout from the system night mode. It then sets which rows are visible and
 * wires the buttons to PendingIntents that send RecorderService an int extra under
 * "sound_meter_service_one". Finally it posts the notification through notificationManager and
 * through startForeground, both under the same notificationSign id. getLevelDescription supplies
 * the level text shown beside the amplitude in the paused and starred layouts.
 */
package app.storage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.app.MyApplication;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

public abstract class SoundMeterNotifications {

    /**
     * Maps an amplitude to one of eleven level strings. Anything below 30, including negatives,
     * gives level_20; ten-wide buckets follow, so 57 gives level_50; 120 or more gives level_120.
     */
    private static String getLevelDescription(int amp) {
        String text;
        if (amp < 20) {
            text = MyApplication.getInstance().getString(R.string.level_20);
        } else if (amp < 30) {
            text = MyApplication.getInstance().getString(R.string.level_20);
        } else if (amp >= 30 && amp < 40) {
            text = MyApplication.getInstance().getString(R.string.level_30);
        } else if (amp >= 40 && amp < 50) {
            text = MyApplication.getInstance().getString(R.string.level_40);
        } else if (amp >= 50 && amp < 60) {
            text = MyApplication.getInstance().getString(R.string.level_50);
        } else if (amp >= 60 && amp < 70) {
            text = MyApplication.getInstance().getString(R.string.level_60);
        } else if (amp >= 70 && amp < 80) {
            text = MyApplication.getInstance().getString(R.string.level_70);
        } else if (amp >= 80 && amp < 90) {
            text = MyApplication.getInstance().getString(R.string.level_80);
        } else if (amp >= 90 && amp < 100) {
            text = MyApplication.getInstance().getString(R.string.level_90);
        } else if (amp >= 100 && amp < 110) {
            text = MyApplication.getInstance().getString(R.string.level_100);
        } else if (amp >= 110 && amp < 120) {
            text = MyApplication.getInstance().getString(R.string.level_110);
        } else {
            text = MyApplication.getInstance().getString(R.string.level_120);
        }
        return text;
    }

    /**
     * Posts the layout with the description line shown and no amplitude readout or stop button;
     * its single operation button sends extra 100. The service then leaves the foreground state,
     * but the notification stays posted.
     */
    public static void showRecordingNotification(Service service, int smallIconType, int notificationSign, NotificationManager notificationManager) {
        Notification.Builder builder = null;
        // If building with the channel id or creating the channel throws, the method returns
        // before anything is posted. Creating a channel that already exists does not change its
        // importance, so repeating the call on every update leaves an existing channel as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new Notification.Builder(service, "channel_1");
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            builder = new Notification.Builder(service);
        }
        try {
            // Not ongoing, so once stopForeground below detaches it, the user can swipe it away.
            builder.setOngoing(false);
            RemoteViews contentView;
            UiModeManager mode = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
            // Only MODE_NIGHT_YES selects the dark layout and black icon; auto and no night mode
            // both get the white layout.
            if (mode.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                contentView = new RemoteViews(service.getPackageName(), R.layout.notification_dark_layout);
                contentView.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop_black);

            } else {
                contentView = new RemoteViews(service.getPackageName(), R.layout.notification_white_layout);
                contentView.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop);
            }

            // INVISIBLE keeps the space of the dB description row in the layout, while GONE
            // removes the value text and stop button entirely.
            contentView.setViewVisibility(R.id.notification_ll_db_des, View.INVISIBLE);
            contentView.setViewVisibility(R.id.notification_tv_db_value, View.GONE);
            contentView.setViewVisibility(R.id.notification_iv_stop, View.GONE);
            contentView.setViewVisibility(R.id.notification_tv_des, View.VISIBLE);

            //给notification_iv_record_operation设置监听
            Intent intent = new Intent(service, RecorderService.class);
            // Request codes 2, 3 and 4 keep the service PendingIntents apart, because intents that
            // differ only in extras match the same PendingIntent. With FLAG_UPDATE_CURRENT, a
            // shared code would overwrite another button's extra.
            intent.putExtra("sound_meter_service_one", 100);
            PendingIntent pendingIntent;
            // From API level S on, an explicit mutability flag is required, so FLAG_IMMUTABLE is
            // used there. Below S, FLAG_UPDATE_CURRENT refreshes the stored extra on each call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getService(service, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(service, 2, intent, PendingIntent.FLAG_IMMUTABLE);
            }
            contentView.setOnClickPendingIntent(R.id.notification_iv_record_operation, pendingIntent);

            builder.setSmallIcon(smallIconType);
            // From N on, the same RemoteViews serves as both the collapsed and the expanded view;
            // older versions only take setContent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(contentView);
                builder.setCustomBigContentView(contentView);
            } else {
                builder.setContent(contentView);
            }

            PendingIntent mainPendingIntent;
            Intent mainIntent = new Intent(service, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context rather than from an activity.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                mainPendingIntent = PendingIntent.getActivity(service, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Tapping the notification body opens MainActivity through request code 1.
                mainPendingIntent = PendingIntent.getActivity(service, 1, mainIntent, PendingIntent.FLAG_MUTABLE);
            }
            builder.setContentIntent(mainPendingIntent);

            // With a null manager this post is skipped, but startForeground below still shows the
            // notification under the same id.
            if (notificationManager != null) {
                Notification notification = builder.build();
                notificationManager.notify(notificationSign, notification);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // From R on, startForeground declares the microphone foreground-service type;
                // earlier versions pass no type.
                service.startForeground(notificationSign, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                service.startForeground(notificationSign, builder.build());
            }

            // stopForeground(false) ends the foreground state but keeps this notification on
            // screen.
            service.stopForeground(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paused layout. It hides the description line and shows the recorded time in the pause color
     * and the amplitude with its level text. The operation button sends extra 100 and the stop
     * button sends extra 102. Like the recording variant, it leaves the foreground state
     * afterwards while keeping the notification.
     */
    public static void showPausedNotification(Service service, String currentTime, int amp, int smallIconType, int notificationSign, NotificationManager notificationManager) {
        Notification.Builder builder = null;
        // 只有在Android O或更高版本上，才需要注册渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new Notification.Builder(service, "channel_1");
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            // 如果不在Android O或更高版本上运行，则无需设置渠道ID
            builder = new Notification.Builder(service);
        }
        try {
            builder.setOngoing(false);

            RemoteViews contentView;
            UiModeManager mode = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
            if (mode.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                contentView = new RemoteViews(service.getPackageName(), R.layout.notification_dark_layout);
                contentView.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop_black);
            } else {
                contentView = new RemoteViews(service.getPackageName(), R.layout.notification_white_layout);
                contentView.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_stop);
            }

            // notification_tv_des and notification_ll_db_des swap visibility compared with the
            // recording state, since the same layout resources serve all three states.
            contentView.setViewVisibility(R.id.notification_tv_des, View.GONE);
            contentView.setViewVisibility(R.id.notification_ll_db_des, View.VISIBLE);
            // amp both selects the level text and is shown as the number beside it.
            String pauseDb = getLevelDescription(amp);
            contentView.setTextViewText(R.id.notification_tv_db_intro, pauseDb);

            // 设置布局文件里的text
            contentView.setTextViewText(R.id.notification_tv_record_time, currentTime);
            contentView.setTextViewText(R.id.notification_tv_db_value, String.valueOf(amp));
            // Only the paused state sets pause_record_time_text. The starred state picks a color
            // per theme, and the recording state keeps the layout's own color.
            contentView.setTextColor(R.id.notification_tv_record_time, service.getResources().getColor(R.color.pause_record_time_text));
            contentView.setViewVisibility(R.id.notification_tv_db_value, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_iv_stop, View.VISIBLE);

            //给notification_iv_record_operation设置监听
            Intent intent = new Intent(service, RecorderService.class);
            // Request code 2 and extra 100 match the recording notification's operation button, so
            // both states share one PendingIntent.
            intent.putExtra("sound_meter_service_one", 100);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getService(service, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(service, 2, intent, PendingIntent.FLAG_IMMUTABLE);
            }
            contentView.setOnClickPendingIntent(R.id.notification_iv_record_operation, pendingIntent);

            //给notification_iv_stop设置监听
            Intent intentStop = new Intent(service, RecorderService.class);
            // The stop button uses request code 4 with extra 102, the same pair the starred state
            // uses.
            intentStop.putExtra("sound_meter_service_one", 102);
            PendingIntent pendingIntentStop;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                pendingIntentStop = PendingIntent.getService(service, 4, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntentStop = PendingIntent.getService(service, 4, intentStop, PendingIntent.FLAG_IMMUTABLE);
            }
            contentView.setOnClickPendingIntent(R.id.notification_iv_stop, pendingIntentStop);

            builder.setSmallIcon(smallIconType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(contentView);
                builder.setCustomBigContentView(contentView);
            } else {
                builder.setContent(contentView);
            }

            PendingIntent mainPendingIntent;
            Intent mainIntent = new Intent(service, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                mainPendingIntent = PendingIntent.getActivity(service, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                mainPendingIntent = PendingIntent.getActivity(service, 1, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            }

            builder.setContentIntent(mainPendingIntent);

            if (notificationManager != null) {
                Notification notification = builder.build();
                notificationManager.notify(notificationSign, notification);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                service.startForeground(notificationSign, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                service.startForeground(notificationSign, builder.build());
            }
            service.stopForeground(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starred layout: an ongoing notification with star icons, the launcher icon and the time
     * colored per theme. It shows the amplitude with its level text; the operation button sends
     * extra 101 and the stop button sends extra 102. Unlike the other two methods it never calls
     * stopForeground, so the service stays in the foreground.
     */
    public static void showStarredNotification(Service service, String currentTime, int amp, int smallIconType, int notificationSign, NotificationManager notificationManager) {
        Notification.Builder builder = null;
        // 只有在Android O或更高版本上，才需要注册渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new Notification.Builder(service, "channel_1");
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            // 如果不在Android O或更高版本上运行，则无需设置渠道ID
            builder = new Notification.Builder(service);
        }

        try {
            // Ongoing, so the notification cannot be swiped away while it is shown.
            builder.setOngoing(true);

            RemoteViews contentView;
            UiModeManager mode = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
            if (mode.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                contentView = new RemoteViews(service.getPackageName(), R.layout.notification_dark_layout);
                contentView.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_star_black);
                contentView.setTextColor(R.id.notification_tv_record_time, service.getResources().getColor(R.color.white));
            } else {
                contentView = new RemoteViews(service.getPackageName(), R.layout.notification_white_layout);
                contentView.setImageViewResource(R.id.notification_iv_record_operation, R.drawable.ic_notice_star);
                contentView.setTextColor(R.id.notification_tv_record_time, service.getResources().getColor(R.color.notification_text));
            }

            // Only this state sets the icon view to the launcher icon; the others leave whatever
            // the layout declares.
            contentView.setImageViewResource(R.id.notification_iv_icon, R.mipmap.ic_launcher);
            contentView.setViewVisibility(R.id.notification_tv_des, View.GONE);
            contentView.setViewVisibility(R.id.notification_ll_db_des, View.VISIBLE);
            String pauseDb = getLevelDescription(amp);
            contentView.setTextViewText(R.id.notification_tv_db_intro, pauseDb);

            // 设置布局文件里的text
            contentView.setTextViewText(R.id.notification_tv_record_time, currentTime);
            contentView.setViewVisibility(R.id.notification_tv_db_value, View.VISIBLE);
            contentView.setTextViewText(R.id.notification_tv_db_value, String.valueOf(amp));
            contentView.setViewVisibility(R.id.notification_iv_stop, View.VISIBLE);

            //给notification_iv_record_operation设置监听
            Intent intent = new Intent(service, RecorderService.class);
            // Extra 101 with request code 3 gives the operation button an action separate from the
            // code-2 PendingIntent that carries 100.
            intent.putExtra("sound_meter_service_one", 101);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getService(service, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(service, 3, intent, PendingIntent.FLAG_IMMUTABLE);
            }
            contentView.setOnClickPendingIntent(R.id.notification_iv_record_operation, pendingIntent);

            //给notification_iv_stop设置监听
            Intent intentStop = new Intent(service, RecorderService.class);
            intentStop.putExtra("sound_meter_service_one", 102);
            PendingIntent pendingIntentStop;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                pendingIntentStop = PendingIntent.getService(service, 4, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntentStop = PendingIntent.getService(service, 4, intentStop, PendingIntent.FLAG_IMMUTABLE);
            }
            contentView.setOnClickPendingIntent(R.id.notification_iv_stop, pendingIntentStop);

            builder.setSmallIcon(smallIconType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(contentView);
                builder.setCustomBigContentView(contentView);
            } else {
                builder.setContent(contentView);
            }

            PendingIntent mainPendingIntent;
            Intent mainIntent = new Intent(service, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                mainPendingIntent = PendingIntent.getActivity(service, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                mainPendingIntent = PendingIntent.getActivity(service, 1, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            }

            builder.setContentIntent(mainPendingIntent);

            if (notificationManager != null) {
                Notification notification = builder.build();
                notificationManager.notify(notificationSign, notification);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                service.startForeground(notificationSign, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                service.startForeground(notificationSign, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
