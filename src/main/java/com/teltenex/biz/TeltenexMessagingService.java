/*
 * Handles Firebase Cloud Messaging callbacks. New tokens and every incoming message go to the
 * Capacitor push plugin first, and messages with a non-empty data map are also turned into a
 * native high-priority notification. onMessageReceived reads title, body, order and action fields
 * from the data map, derives a deep-link path and a notification id, and builds a PendingIntent
 * that reopens MainActivity with url and order_id extras, which MainActivity reads to steer its
 * WebView. Up to three action buttons are added: either a WhatsApp send link or a broadcast to
 * NotificationActionReceiver carrying the message's fields.
 */
package com.teltenex.biz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeltenexMessagingService extends FirebaseMessagingService {

    /**
     * Must equal the id MainActivity registers, since both create this channel and whichever runs
     * first fixes its importance, vibration and lights.
     */
    private static final String CHANNEL_ID = "orders";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Hands the refreshed token to the Capacitor push plugin after the base service has seen
        // it.
        PushNotificationsPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The plugin forwarding below runs for every message, including notification-only ones
        // with an empty data map, which get no native notification from this method.
        super.onMessageReceived(remoteMessage);

        // Forward notification to Capacitor WebView/Plugin bridge
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);

        // Extract data
        Map<String, String> data = remoteMessage.getData();

        // Parse payload to build a high-priority native Android notification
        if (data != null && !data.isEmpty()) {
            // Title and body come from the data map first; the notification payload is read only
            // when the data title is missing or empty, and then its body replaces the data body
            // even if that was set.
            String title = data.get("title");
            String body = data.get("body");

            // Fallback to notification payload if custom title is missing
            if (title == null || title.isEmpty()) {
                RemoteMessage.Notification notif = remoteMessage.getNotification();
                if (notif != null) {
                    title = notif.getTitle();
                    body = notif.getBody();
                }
            }

            // Apply defaults
            if (title == null || title.isEmpty()) title = "Brightleaf App";
            if (body == null || body.isEmpty()) body = "New Order Alert";

            String orderId = data.get("order_id");
            String orderCode = data.get("order_code");
            String authToken = data.get("auth_token");
            String actionsJson = data.get("actions");
            String deepLinkUrl = data.get("url");
            
            String url = null;
            if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
                url = deepLinkUrl;
                // Appends highlight_order only when the link lacks it, choosing & or ? by whether
                // a query exists, e.g. url "/orders?tab=new" with order_id "42" gives
                // "/orders?tab=new&highlight_order=42".
                if (orderId != null && !orderId.isEmpty() && !deepLinkUrl.contains("highlight_order")) {
                    String separator = deepLinkUrl.contains("?") ? "&" : "?";
                    url = deepLinkUrl + separator + "highlight_order=" + orderId;
                }
            } else {
                // With no url field the live orders path is used, e.g. order_id "42" gives
                // "/live-orders?highlight_order=42", and no order id gives just "/live-orders".
                url = "/live-orders" + (orderId != null && !orderId.isEmpty() ? "?highlight_order=" + orderId : "");
            }

            String tag = data.get("tag");

            // notify keys notifications by tag and id together, so two messages with the same tag
            // and id replace one another instead of stacking.
            if (tag == null || tag.isEmpty()) {
                tag = "teltenex-orders";
            }

            // Generate notification ID
            int notificationId = (int) (System.currentTimeMillis() % 100000);
            // The fallback id is the clock in milliseconds modulo 100000, so it lies in 0 to
            // 99999; a numeric order_id such as "4521" replaces it with 4521, while "A-17" fails
            // to parse and keeps the time-based id.
            if (orderId != null && !orderId.isEmpty()) {
                try {
                    notificationId = Integer.parseInt(orderId);
                } catch (NumberFormatException e) {
                    // Keep time-based ID
                }
            }

            Context context = getApplicationContext();

            // Create PendingIntent to launch MainActivity with order details
            Intent contentIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive this through
            // onNewIntent instead of a new instance being stacked, and both paths run its
            // deep-link handling on these extras.
            contentIntent.setAction(Intent.ACTION_VIEW);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent.putExtra("url", url);
            contentIntent.putExtra("order_id", orderId);

            // The notification id doubles as request code, so a later message for the same order
            // reuses this PendingIntent and FLAG_UPDATE_CURRENT overwrites its extras; a
            // mutability flag is required when targeting Android 12 and later.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(
                    context,
                    notificationId,
                    contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Initialize Notification Channel on Android 8.0+ (API 26+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creates the channel only when absent; Android ignores later changes to an
                // existing channel's importance, vibration and lights anyway.
                if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel channel = new NotificationChannel(
                            CHANNEL_ID,
                            "Order Alerts",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.setDescription("New order notifications, waiter calls, and payment alerts");
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{0, 250, 100, 250, 100, 250});
                    channel.enableLights(true);
                    channel.setLightColor(Color.parseColor("#EAB308"));
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.setShowBadge(true);
                    manager.createNotificationChannel(channel);
                }
            }

            // Build main Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(Color.parseColor("#EAB308"))
                    .setContentIntent(contentPendingIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Add Action buttons to notification (at most 3)
            if (actionsJson != null && !actionsJson.isEmpty()) {
                try {
                    JSONArray actionsArray = new JSONArray(actionsJson);
                    // The limit counts array positions, not buttons: entries lacking an action or
                    // a title still use up one of the three slots, so fewer than three buttons may
                    // appear even when later entries are valid.
                    for (int i = 0; i < actionsArray.length() && i < 3; i++) {
                        JSONObject act = actionsArray.getJSONObject(i);
                        String actionId = act.optString("action", "");
                        String actionTitle = act.optString("title", "");

                        if (!actionId.isEmpty() && !actionTitle.isEmpty()) {
                            // Request codes are id times ten plus index, e.g. id 4521 gives 45210,
                            // 45211 and 45212, keeping each button's PendingIntent apart from the
                            // others and from the content intent with code 4521.
                            int reqCode = notificationId * 10 + i;
                            if ("wa_bill".equals(actionId)) {
                                String custContact = data.get("customer_contact");
                                String cleanPhone = "";
                                if (custContact != null) {
                                    // Keeps digits only and prefixes 91 to a ten-digit result,
                                    // e.g. "98765 43210" becomes "919876543210"; any other length,
                                    // including empty, is used unchanged.
                                    cleanPhone = custContact.replaceAll("[^0-9]", "");
                                }
                                if (cleanPhone.length() == 10) {
                                    cleanPhone = "91" + cleanPhone;
                                }
                                
                                String businessName = data.get("business_name");
                                if (businessName == null || businessName.isEmpty()) {
                                    businessName = "Brightleaf";
                                }
                                String customerName = data.get("customer_name");
                                if (customerName == null || customerName.isEmpty()) {
                                    customerName = "Customer";
                                }
                                String totalAmount = data.get("total_amount");
                                String billUrl = data.get("bill_url");
                                // Prefers order_code over order_id and always starts with #, e.g.
                                // code "A12" shows "#A12"; with neither field set it is just "#".
                                String displayOrder = orderCode != null && !orderCode.isEmpty() ? orderCode : (orderId != null ? orderId : "");
                                if (!displayOrder.startsWith("#")) {
                                    displayOrder = "#" + displayOrder;
                                }

                                // Lines are joined with newlines; the total and bill link lines
                                // appear only when those fields are non-empty.
                                StringBuilder waMessage = new StringBuilder();
                                waMessage.append("Namaste ").append(customerName).append("!\n");
                                waMessage.append("Here is your bill receipt from *").append(businessName).append("*:\n");
                                waMessage.append("Order: ").append(displayOrder);
                                if (totalAmount != null && !totalAmount.isEmpty()) {
                                    waMessage.append("\nTotal: ₹").append(totalAmount);
                                }
                                if (billUrl != null && !billUrl.isEmpty()) {
                                    waMessage.append("\n\nView Bill: ").append(billUrl);
                                }
                                waMessage.append("\n\nThank you for choosing us!");
                                waMessage.append("\nPowered by Brightleaf");

                                try {
                                    // Percent-encodes the whole message so newlines, asterisks and
                                    // the rupee sign fit in the text query parameter; URLEncoder
                                    // also turns spaces into plus signs.
                                    String encodedMessage = URLEncoder.encode(waMessage.toString(), "UTF-8");
                                    String waUrl = "https://api.whatsapp.com/send?phone=" + cleanPhone + "&text=" + encodedMessage;
                                    
                                    Uri waUri = Uri.parse(waUrl);
                                    Intent waIntent = new Intent(Intent.ACTION_VIEW, waUri);
                                    // NEW_TASK is set because the link is opened by whichever
                                    // outside activity handles it, not by this app's task.
                                    waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    
                                    PendingIntent waPendingIntent = PendingIntent.getActivity(
                                            context,
                                            reqCode,
                                            waIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                    );
                                    builder.addAction(0, actionTitle, waPendingIntent);
                                } catch (Exception e) {
                                    // A failure here drops only this button; the loop continues
                                    // with the next entry.
                                    e.printStackTrace();
                                }
                            } else {
                                // Other actions become an explicit broadcast to
                                // NotificationActionReceiver that carries the message fields along
                                // with the tag and id under which this notification is posted.
                                Intent actionIntent = new Intent(context, NotificationActionReceiver.class);
                                actionIntent.setAction("com.teltenex.biz.NOTIFICATION_ACTION");
                                actionIntent.putExtra("action_id", actionId);
                                actionIntent.putExtra("order_id", orderId != null ? orderId : "");
                                // Same order_code then order_id preference as the WhatsApp text,
                                // but without the # prefix.
                                actionIntent.putExtra("order_code", orderCode != null && !orderCode.isEmpty() ? orderCode : (orderId != null ? orderId : ""));
                                actionIntent.putExtra("call_id", data.get("call_id"));
                                actionIntent.putExtra("customer_contact", data.get("customer_contact"));
                                actionIntent.putExtra("customer_name", data.get("customer_name"));
                                actionIntent.putExtra("total_amount", data.get("total_amount"));
                                actionIntent.putExtra("bill_url", data.get("bill_url"));
                                actionIntent.putExtra("business_name", data.get("business_name"));
                                actionIntent.putExtra("can_settle", data.get("can_settle"));
                                actionIntent.putExtra("url", url);
                                actionIntent.putExtra("title", title);
                                actionIntent.putExtra("body", body);
                                actionIntent.putExtra("auth_token", authToken != null ? authToken : "");
                                actionIntent.putExtra("tag", tag);
                                actionIntent.putExtra("notification_id", notificationId);

                                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
                                        context,
                                        reqCode,
                                        actionIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                );
                                builder.addAction(0, actionTitle, actionPendingIntent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed actions string stops adding buttons at the failing entry, but
                    // the notification is still built and posted with any buttons already added.
                    e.printStackTrace();
                }
            }

            // Fire notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            try {
                // Any SecurityException from posting is swallowed, so the message is dropped
                // without stopping the service.
                notificationManager.notify(tag, notificationId, builder.build());
            } catch (SecurityException e) {
                // Notification permission not granted
            }
        }
    }
}
