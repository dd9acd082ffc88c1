/*
 * Drives the SMS side of the app. Incoming messages are built as PDUs and sent as ordered
 * broadcasts, and the tests check the outgoing request SMS and the requests and shares stored in
 * the "REQUESTS" and "SHARES" preferences. They also check the notifications and the dialogs
 * NotificationHandler raises for them. setUp seeds four mobile contacts in unsorted order, one
 * home number and one contact with only an email, then builds the activity. It also registers a
 * lower-priority receiver that records whether a broadcast got past the app. Rows are read through
 * row, which idles the looper first so that data changes are laid out.
 */
package com.lorriro.friendfinderar.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsFlowTest {
    private static final String ANNA = "+41791110001";
    private SearchActivity activity;
    private ListView list;
    /**
     * Set by the receiver below and cleared by receiveSms before each broadcast, so it tells
     * whether that one message reached the lower receiver.
     */
    private boolean lowerReceiverGotIt;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        AppTestSupport.context().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("dont_show_intro", true).commit();
        // The contacts are inserted out of alphabetical order, so the list test checks that the
        // adapter sorts by name.
        AppTestSupport.addContact(3, "Carla", "+41791110003");
        AppTestSupport.addContact(1, "Anna", ANNA);
        AppTestSupport.addContact(2, "Ben", "+41791110002");
        AppTestSupport.addContact(4, "Bob", "+41791110004");
        // A home number, which the list must leave out.
        AppTestSupport.addContact(5, "Dora", "+41441110005", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        // A contact that has only an email row, typed TYPE_WORK.
        ContentValues email = new ContentValues();
        email.put(ContactsContract.Data.CONTACT_ID, 6);
        email.put(ContactsContract.Data.DISPLAY_NAME, "Eve");
        email.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        email.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "eve@work.example");
        email.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        AppTestSupport.context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = activity.findViewById(R.id.friendslist);
        // a receiver after the app's: it only hears SMS that the app does not take
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(0);
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lowerReceiverGotIt = true;
            }
        }, filter);
    }

    /** An SMS-DELIVER PDU from the number, in the GSM 7-bit alphabet. */
    private void receiveSms(String from, String text) throws Exception {
        // The number loses its leading '+', and its digit count goes into the header. The digits
        // are then written in swapped pairs and padded with F when the count is odd: "12345"
        // becomes "12345F" and the bytes 0x21, 0x43, 0xF5. The text follows, packed in the GSM
        // 7-bit alphabet.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(new byte[] {0x00, 0x00, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU goes into the "pdus" array with the "3gpp" format, the extras an incoming SMS
        // broadcast carries.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        lowerReceiverGotIt = false;
        // The broadcast is ordered, so receivers run by priority and the app can stop it before
        // the lower receiver; idling delivers it.
        activity.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that changes to the friend data are laid out before a row is read; positions
     * count the list's visible children.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void friendListShowsMobileContactsByNameWithLetterIndex() {
        // Dora's number is a home number, and Eve has a work email only, whose type has the mobile
        // number's code: neither is listed
        FriendListAdapter adapter = (FriendListAdapter) list.getAdapter();
        // Four of the six contacts are listed, in name order.
        assertEquals(4, adapter.getCount());
        String[] names = {"Anna", "Ben", "Bob", "Carla"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], adapter.getItem(i).getName());
        }
        // The sections are first letters: "B", section 1, starts at position 1, and "C", section
        // 2, starts at position 3, after the two B names.
        assertArrayEquals(new Object[] {"A", "B", "C"}, adapter.getSections());
        assertEquals(1, adapter.getPositionForSection(1));
        assertEquals(3, adapter.getPositionForSection(2));
    }

    @Test
    public void expandButtonCollapsesThePanelToItsWidthAndOpensIt() {
        View panel = activity.findViewById(R.id.friendsSelector);
        View button = activity.findViewById(R.id.expandBtn);
        // The first click collapses the panel with a negative left margin equal to its width minus
        // the button's, so only the button stays in view: a 300 px panel with a 40 px button ends
        // at −260. The second click opens it back to 0.
        button.performClick();
        runAnimation(panel);
        assertEquals(-(panel.getWidth() - button.getMeasuredWidth()), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
        button.performClick();
        runAnimation(panel);
        assertEquals(0, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
    }

    private static void runAnimation(View view) {
        // Starting at 0 and asking for time 10000 puts any animation shorter than 10 s at its end,
        // so the test need not wait for it.
        view.getAnimation().setStartTime(0);
        view.getAnimation().getTransformation(10000, new Transformation());
    }

    @Test
    public void requestSendsTheSmsAndStaysPendingForItsTime() throws Exception {
        // Row 0 is the contact whose name comes first in alphabetical order.
        row(0).findViewById(R.id.btn_request).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Request location of Anna", shadowOf(dialog).getTitle().toString());
        ((Button) dialog.findViewById(R.id.btn_positive)).performClick();

        assertEquals(ANNA, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()
                .contains(activity.getString(R.string.sms_request_msg_identifier)));
        // After sending, the pending button takes the request button's place.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_request_pending).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.btn_request).getVisibility());

        // once REQUEST_PENDING_TIME has passed, the request button is back
        Friend anna = FriendsManager.instance.getFriends(activity).get(0);
        // Backdating the private send time by REQUEST_PENDING_TIME plus 1 ms puts the request just
        // past its pending window.
        Field sent = Friend.class.getDeclaredField("mRequestPendingTime");
        sent.setAccessible(true);
        sent.set(anna, System.currentTimeMillis() - activity.getResources().getInteger(R.integer.REQUEST_PENDING_TIME) - 1);
        FriendsManager.instance.notifyDataSetChanged();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_request).getVisibility());
    }

    @Test
    public void requestSmsIsStoredNotifiedAndAnsweredInTheShareDialog() throws Exception {
        // The identifier followed by the additional text makes a request.
        receiveSms(ANNA, activity.getString(R.string.sms_request_msg_identifier) + activity.getString(R.string.sms_request_msg_additional));
        // The app took the broadcast, so the lower receiver never heard it.
        assertFalse(lowerReceiverGotIt);
        SharedPreferences requests = activity.getSharedPreferences("REQUESTS", Context.MODE_PRIVATE);
        // Stored requests are counted under "count" and indexed from 0, here with the sender's
        // number under "phonenumber_0".
        assertEquals(1, requests.getInt("count", 0));
        assertEquals(ANNA, requests.getString("phonenumber_0", null));
        assertEquals("Anna asks for your location", notifications().get(0).tickerText.toString());

        // Showing the stored request as a dialog also clears its notification.
        NotificationHandler.instance.updateRequestAndShareStats(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Anna asks for your location", shadowOf(dialog).getTitle().toString());
        assertTrue(notifications().isEmpty());
        // yes: the stored request is gone and sharing starts for Anna
        ((Button) dialog.findViewById(R.id.btn_positive)).performClick();
        // Accepting removes the stored request and starts ShareService for the sender, whose
        // contact id travels in the package-prefixed "contactid" extra.
        assertEquals(0, requests.getInt("count", -1));
        Intent share = shadowOf(activity).getNextStartedService();
        assertEquals(ShareService.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra(activity.getPackageName() + ".contactid", -1));

        // no: dropped as well, and no share
        receiveSms(ANNA, activity.getString(R.string.sms_request_msg_identifier));
        NotificationHandler.instance.updateRequestAndShareStats(activity);
        ((Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_negative)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests.getInt("count", -1));
        assertNull(shadowOf(activity).getNextStartedService());

        // the back key is a no too, and the next request asks again
        receiveSms(ANNA, activity.getString(R.string.sms_request_msg_identifier));
        NotificationHandler.instance.updateRequestAndShareStats(activity);
        AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
        // Back closes the dialog, and the stored request is dropped just as for no.
        closed.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests.getInt("count", -1));
        receiveSms(ANNA, activity.getString(R.string.sms_request_msg_identifier));
        NotificationHandler.instance.updateRequestAndShareStats(activity);
        // A new dialog appears, so closing with back left nothing that blocks later requests.
        assertNotSame(closed, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aQuickPauseAndResumeLeaveOneNotificationCheck() throws Exception {
        // the activity's pause and resume
        NotificationHandler.instance.onPause();
        NotificationHandler.instance.onResume(activity);
        // longer than NOTIFICATION_CHECK_SLEEP_TIME: the paused check has woken
        Thread.sleep(3000);
        // Counts live threads whose class name ends in "$NotificationCheckThread"; after the
        // pause, the resume and the wake-up of the paused check, exactly one must remain.
        int checks = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith("$NotificationCheckThread") && thread.isAlive()) checks++;
        assertEquals(1, checks);
    }

    @Test
    public void shareSmsTurnsTheFriendsRequestOn() throws Exception {
        // A share SMS holds the identifier, the additional text and the separator, then share id 7
        // and its key separated by a comma.
        String text = activity.getString(R.string.sms_share_msg_identifier) + activity.getString(R.string.sms_share_msg_additional)
                + activity.getString(R.string.sms_share_msg_separator) + "7,0f8fad5b-d9cb-469f-a165-70867728950e";
        receiveSms(ANNA, text);
        assertFalse(lowerReceiverGotIt);
        SharedPreferences shares = activity.getSharedPreferences("SHARES", Context.MODE_PRIVATE);
        // The share is stored under index 0 in "SHARES".
        assertEquals(7, shares.getInt("id_0", -1));
        assertEquals("Anna shares a location with you", notifications().get(0).tickerText.toString());

        // Applying the stored share turns on the friend's request with the id and key from the
        // SMS. It also gives the friend the first friend colour, which shows as the row's active
        // border and active request button.
        NotificationHandler.instance.updateRequestAndShareStats(activity);
        Friend anna = FriendsManager.instance.getFriends(activity).get(0);
        assertTrue(anna.getRequest());
        assertEquals(7, anna.getRequestId());
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", anna.getRequestKey());
        assertEquals(activity.getResources().getColor(R.color.friendcolor1), anna.getColor());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.active_border).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_request_active).getVisibility());
    }

    @Test
    public void unknownNumberBecomesOnePlaceholderFriendAndOtherSmsAreLeftAlone() throws Exception {
        String request = activity.getString(R.string.sms_request_msg_identifier);
        // The same request arrives twice from a number that belongs to no contact.
        receiveSms("+41799990000", request);
        receiveSms("+41799990000", request);
        // One placeholder friend is appended after the four contacts, named by its number and
        // given contact id −2, although two requests arrived and both are stored.
        List<Friend> friends = FriendsManager.instance.getFriends(activity);
        assertEquals(5, friends.size());
        assertEquals("+41799990000", friends.get(4).getName());
        assertEquals(-2, friends.get(4).getContactId());

        // A message without the identifier passes on to the lower receiver and changes nothing:
        // there are still five friends, two stored requests and a single notification.
        receiveSms(ANNA, "See you at eight");
        assertTrue(lowerReceiverGotIt);
        assertEquals(5, friends.size());
        assertEquals(2, activity.getSharedPreferences("REQUESTS", Context.MODE_PRIVATE).getInt("count", 0));
        assertEquals(1, notifications().size());
    }
}
