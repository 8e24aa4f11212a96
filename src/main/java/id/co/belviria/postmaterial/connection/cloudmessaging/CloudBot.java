/*
 * Keeps process-wide notice state: the messaging token, plus the current notice list held both in
 * order and by notice id. Static helpers pass inbox, list, register, submit, delete and resend
 * requests to ServiceRequests, and print any exception to standard output instead of rethrowing
 * it. onTokenRefresh fills the token, or registerDevice fetches it on first use. setNotices
 * replaces the list, and updateSentStatus flags one entry and broadcasts a reload.
 */
package id.co.belviria.postmaterial.connection.cloudmessaging;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.ArrayList;
import java.util.HashMap;

public class CloudBot extends FirebaseInstanceIdService {

    /**
     * Null until onTokenRefresh or registerDevice obtains one; until then fetchNoticeList sends
     * null.
     */
    private static String token = null;
    /**
     * Both collections are guarded by the monitor of notices and hold the same StockNotice
     * objects, rebuilt together in setNotices.
     */
    private static ArrayList<StockNotice> notices = new ArrayList<>();
    private static HashMap<String,StockNotice> noticesById = new HashMap<>();



    public static String getToken() {
        return token;
    }

    /**
     * The copy is made under the lock, so callers can iterate while setNotices runs; the
     * StockNotice objects are shared, so a later updateSentStatus shows through the copy.
     */
    public static ArrayList<StockNotice> getNotices() {
        ArrayList<StockNotice> ret;

        synchronized (notices) {
            ret = new ArrayList<>(notices);
        }
        return ret;
    }


    public static void fetchInbox(Context context) {
        try {

            ServiceRequests.sendQuery(context, "INBOX");

        } catch (Exception e) {
            System.out.printf("Notice:Error Request new notice %s:%s\n", e.getClass().getName(),e.getMessage());
        }
    }

    public static void fetchNoticeList(Context context) {
        try {

            ServiceRequests.requestNoticeList(context,  token );

        } catch (Exception e) {
            System.out.printf("Error Request notice list %s:%s\n", e.getClass().getName(),e.getMessage());
        }
    }

    /**
     * Stores the refreshed token and registers the device with it.
     */
    @Override
    public void onTokenRefresh() {
        token = FirebaseInstanceId.getInstance().getToken();
        registerDevice(getApplicationContext());
    }

    public static void registerDevice(Context context) {

        try {
            // Fetch the token only if no refresh has stored one yet; if it is still unavailable,
            // registration is skipped until onTokenRefresh calls back.
            if(token == null) {
                token = FirebaseInstanceId.getInstance().getToken();
            }

            if(token != null ) {
                ServiceRequests.registerNotice(context, token);
            }
        } catch (Exception e) {
            System.out.printf("Notice:Error Reg Device %s:%s\n", e.getClass().getName(),e.getMessage());
        }
    }

    /**
     * Any exception here is logged and not rethrown, so callers get no failure signal.
     */
    public static void sendRequest(Context context, NoticeRequest nr) {
        try {

            ServiceRequests.submitNotice( context, nr);

        } catch (Exception e) {
            System.out.printf("Notice:Error Submit notice %s:%s\n", e.getClass().getName(),e.getMessage());
        }
    }

    public static void deleteNotices(Context context, String[] noticesDeleted) {
        try {

            ServiceRequests.sendCustomRequest(context, "DELETE", noticesDeleted);

        } catch (Exception e) {
            System.out.printf("Notice:Error Request new notice %s:%s\n", e.getClass().getName(),e.getMessage());
        }

    }

    /**
     * Both collections are refilled in one locked block so readers never see them out of step;
     * with duplicate notice ids the later entry wins in the map.
     */
    public static void setNotices(ArrayList<StockNotice> noticeList) {
        synchronized (notices) {
            notices.clear();
            notices.addAll(noticeList);
            noticesById.clear();
            for(StockNotice sn : notices) {
                noticesById.put( sn.getNoticeId(), sn);
            }
        }
    }

    public static void resendNotices(Context context, String[] noticesDeleted) {
        try {

            ServiceRequests.sendCustomRequest(context, "RESEND", noticesDeleted);

        } catch (Exception e) {
            System.out.printf("Notice:Error Resend notices %s:%s\n", e.getClass().getName(),e.getMessage());
        }
    }

    public static void updateSentStatus(Context context, String noticeId, boolean sent) {
        StockNotice sn = null;
        // Only the lookup is locked; the flag is set afterwards on the shared object.
        synchronized(notices) {
            sn = noticesById.get(noticeId);
        }

        if(sn != null) {
            sn.setSent(sent);
        }
        // The broadcast goes out even when the id is unknown; setAction replaces the constructor's
        // action, so receivers must match reload_list and the broadcast category.
        Intent iLoad = new Intent("id.co.belviria.postmaterial.action_notice");
        iLoad.addCategory("id.co.belviria.postmaterial.category_broadcast");
        iLoad.setAction("id.co.belviria.postmaterial.reload_list");

        LocalBroadcastManager.getInstance(context).sendBroadcast(iLoad);

    }


}
