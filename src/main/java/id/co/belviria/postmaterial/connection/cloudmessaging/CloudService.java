/*
 * Receives cloud messages and routes them by their msgtype data field. DATA and NEWNOTICE fetch a
 * fresh notice list, STOCKPRICE marks the named notice as sent and then shows a notification, and
 * every other type, including a missing one, is shown as a notification. showNotification builds
 * the notification from the data fields when a body is present, otherwise from the notification
 * block, and picks channel, priority and notification id from the type. Any exception in handling
 * is reported through MainActivity.showNotice rather than propagated.
 */
package id.co.belviria.postmaterial.connection.cloudmessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;

public class CloudService extends FirebaseMessagingService
{


    private void showNotification(RemoteMessage notice) {

        Bitmap bigImages = BitmapFactory.decodeResource(this.getResources(), R.drawable.notice_big_image);

        Uri defaultSoundUri= RingtoneManager. getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String stockid = notice.getData().get("stockid");
        String noticetype = null;

        // A missing msgtype falls back to the ALL channel, which the switch below treats as an
        // unknown type.
        if(notice.getData().get("msgtype") != null) {
            noticetype = notice.getData().get("msgtype");
        }else {
            noticetype = "ALL";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), noticetype)
                .setSmallIcon(R.drawable.ic_notice_small);

        String title = null;
        String text = null;
        boolean isDataMsg = false;

        // A data body takes precedence over the notification block; isDataMsg is true only for
        // messages with a data body and no notification block, and those are never posted below.
        if(notice. getData().get("body") != null) {

            title = notice. getData().get("title");
            text = notice. getData().get("body");

            isDataMsg = notice.getNotification() == null;

        } else {
            title = notice.getNotification().getTitle();
            text = notice.getNotification().getBody();

        }

        // Defaults for unrecognised types: id 2000, channel name General, normal priority.
        String noticeTitle = "General";
        int priority = 0;
        int noticeId = 2000;

        // Example: msgtype STOCKPRICE posts with id 1000 at high priority, so a second STOCKPRICE
        // message replaces the first notification instead of adding another; unknown types such as
        // ALL also use the body as the title.
        switch(noticetype) {

            case "STOCKPRICE":
                priority = 1;
                noticeId = 1000;
                noticeTitle = "Stock Price";

                break;
            case "CORPACTION":
                noticeId = 3000;
                priority = 1;
                noticeTitle = "Corporate Action";
                break;

            case "GENERAL":
                priority = 1;

                break;

            default:
                title = text;
                break;

        }
        // Priority 1 is NotificationCompat's high priority, and -1 turns on every default sound,
        // vibration and light.
        if(priority == 1) {
            notificationBuilder
                    .setPriority(1)
                    .setDefaults(-1)
            ;

        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(bigImages)
                .setSound(defaultSoundUri)
        ;

        if(!isDataMsg) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The id of the channel.
                String id = noticetype;

                // The user-visible name of the channel.
                CharSequence name = noticeTitle;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // An existing channel is reused unchanged, so its name and importance are fixed by
                // the first message of that type.
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(id, name, importance);

                    // Register the channel with the system.
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                mNotificationManager.notify(noticeId, notificationBuilder.build());

            } else {


                NotificationManagerCompat.from(getApplicationContext()).notify(noticeId, notificationBuilder.build());

            }
        }


    }


    @Override
    public void onMessageReceived(RemoteMessage notice) {

        super.onMessageReceived(notice);

        try {

            String text = notice. getData().get("body");
            String category = notice.getData().get("msgtype");
            String noticeId = notice.getData().get("noticeid");

            // Null becomes NONE so the switch can run; NONE reaches the default branch and is
            // shown.
            if(category == null) category = "NONE";

            // The log line prefers the data body and falls back to the notification body.
            MainActivity.showNotice("Notice",String.format("Notice:get message (%s) %s\n", category, text != null ? text : notice.getNotification().getBody()));

            switch(category) {
                case "DATA":

                    CloudBot.fetchNoticeList(getApplicationContext());

                    break;

                case "STOCKPRICE":
                    if(noticeId != null) {
                        CloudBot.updateSentStatus(getApplicationContext(), noticeId, true);
                    }

                    showNotification(notice);

                    break;

                case "NEWNOTICE":
                    CloudBot.fetchNoticeList(getApplicationContext());
                    break;


                default:
                    showNotification(notice);
                    break;

            }
        } catch (Exception e) {
            MainActivity.showNotice("Notice","Notice:Cloud Service Error " + e.getMessage());
        }

    }
}
