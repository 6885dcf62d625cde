/*
 * Handles taps on order and table-call notification buttons. Toast-only actions, opening the app
 * and opening a WhatsApp chat return at once. Accept, verify and payment actions do two things.
 * First, updateNotificationInPlace reposts the same notification, with a new title and new
 * buttons, on the main thread. Then a background thread POSTs JSON to the order endpoint. Each
 * rebuilt button is a copy of the incoming intent with a new action_id and state extras. The next
 * tap therefore arrives with the same order, tag and notification id, plus the state so far.
 */
package com.teltenex.biz;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Handles notification action button taps.
 * - Updates status/payment in background
 * - Edits the notification in-place to reflect the new state
 * - Once paid → paid confirmation button (plus WA Bill if phone exists)
 * - Once accepted (but unpaid) → accepted confirmation plus remaining buttons
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * The rebuilt notification is posted on this channel id. On Android 8 and later a notification
     * posted to a channel that does not exist on the device is not shown.
     */
    private static final String CHANNEL_ID = "orders";
    /**
     * Receives a JSON body with order_id, action, and optionally payment_method, status and token.
     */
    private static final String API_ENDPOINT = "/features/Orders/api_update_status.php";
    /**
     * Receives a JSON body with call_id and an optional token.
     */
    private static final String RESOLVE_CALL_ENDPOINT = "/includes/ajax/resolve_waiter_call.php";

    /**
     * The order API's base URL, which the endpoints above and the KOT feed hang off; the system
     * property teltenex.api.base points runs and tests at another server.
     */
    static String apiBase() {
        return System.getProperty("teltenex.api.base", "https://app.brightcart.example");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // action_id picks the branch below; its null check waits until every extra has been read.
        String actionId = intent.getStringExtra("action_id");
        String orderId = intent.getStringExtra("order_id");
        // Try to get the human-readable order_code from intent
        String orderCode = intent.getStringExtra("order_code");
        // Prefers order_code, then order_id, then "". For example order_code null and order_id
        // "57" gives "#57"; both missing gives just "#".
        String displayOrderCode = (orderCode != null && !orderCode.isEmpty()) ? orderCode : (orderId != null ? orderId : "");
        if (!displayOrderCode.startsWith("#")) {
            displayOrderCode = "#" + displayOrderCode;
        }

        String callId      = intent.getStringExtra("call_id");
        String customerPhone = intent.getStringExtra("customer_contact");
        String customerName  = intent.getStringExtra("customer_name");
        String amount        = intent.getStringExtra("total_amount");
        String businessName  = intent.getStringExtra("business_name");

        String canSettle   = intent.getStringExtra("can_settle");
        String originalUrl = intent.getStringExtra("url");
        String body        = intent.getStringExtra("body");
        String authToken   = intent.getStringExtra("auth_token");
        String tag         = intent.getStringExtra("tag");
        // 0 is the default when the extra is absent and is treated as "no notification", so the
        // cancel steps are skipped.
        int notifId = intent.getIntExtra("notification_id", 0);
        // These two extras carry state from an earlier rebuild. They are merged with this tap's
        // result, so accepting and then paying keeps both facts.
        boolean existingAccepted = intent.getBooleanExtra("is_already_accepted", false);
        String existingPaidMethod = intent.getStringExtra("already_paid_method");

        // Checked only after the extras are read; nothing above depends on it.
        if (actionId == null) return;

        // Already accepted / already paid confirmation — show toast, do nothing else
        if ("already_accepted".equals(actionId)) {
            // Tapping the confirmation button only repeats the state; no request is made and the
            // notification is left as it is.
            Toast.makeText(context, "Order " + displayOrderCode + ": Already accepted \u2713", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("already_paid".equals(actionId)) {
            // Falls back to "UPI/Cash" when the rebuilt intent carries no method.
            String method = existingPaidMethod != null ? existingPaidMethod : "UPI/Cash";
            Toast.makeText(context, "Order " + displayOrderCode + ": Already paid via " + method + " \u2713", Toast.LENGTH_SHORT).show();
            return;
        }

        // "View Table" / "View Order" routes directly to MainActivity in order to open page
        if ("view_order".equals(actionId) || "view_table".equals(actionId)) {
            // Cancel the notification
            if (notifId != 0) {
                // Cancels both the tagged and the untagged form of the id, since a notification is
                // matched by tag and id together.
                if (tag != null && !tag.isEmpty()) {
                    NotificationManagerCompat.from(context).cancel(tag, notifId);
                }
                NotificationManagerCompat.from(context).cancel(notifId);
            }

            // Open the main app at the requested URL (or /live-orders as default)
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setAction(Intent.ACTION_VIEW);
            // A receiver has no activity task of its own, so NEW_TASK is needed to start an
            // activity from here; CLEAR_TOP reuses an existing MainActivity.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The URL extra comes from the notification payload; only an absent or empty value
            // falls back to the live orders page.
            String target = (originalUrl != null && !originalUrl.isEmpty()) ? originalUrl : "/live-orders";
            mainIntent.putExtra("url", target);
            if (orderId != null && !orderId.isEmpty()) {
                mainIntent.putExtra("order_id", orderId);
            }
            context.startActivity(mainIntent);
            return;
        }

        // "Attend table assistance" / "I've gone there" resolve action
        if ("resolve_waiter_call".equals(actionId)) {
            // Cancel the notification
            if (notifId != 0) {
                if (tag != null && !tag.isEmpty()) {
                    NotificationManagerCompat.from(context).cancel(tag, notifId);
                }
                NotificationManagerCompat.from(context).cancel(notifId);
            }

            // Give user instant feedback
            Toast.makeText(context, "Table assistance attended \u2713", Toast.LENGTH_SHORT).show();
            
            // The toast and cancel happen even without a call id; the server is told only when one
            // exists.
            if (callId == null || callId.isEmpty()) return;

            // goAsync keeps the broadcast alive after onReceive returns, until finish is called in
            // the finally block on the worker thread.
            final PendingResult pendingResult = goAsync();
            new Thread(() -> {
                try {
                    // Set up JSON payload
                    JSONObject payload = new JSONObject();
                    // A non-numeric call_id throws NumberFormatException here; the catch logs it
                    // and no request is sent.
                    payload.put("call_id", Integer.parseInt(callId));
                    
                    // Add auth tokens if available
                    if (authToken != null && !authToken.isEmpty() && !"owner".equals(authToken)) {
                        payload.put("token", authToken);
                    }

                    // Send POST request
                    URL url = new URL(apiBase() + RESOLVE_CALL_ENDPOINT);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    // Each of connect and read is capped at 8 seconds, so the worker and the held
                    // broadcast end within a bounded time.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setDoOutput(true);

                    byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(postData);
                    }

                    // Reading the response code makes the request actually go out; the code itself
                    // is not checked.
                    conn.getResponseCode(); // execute
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // finish must run on every path, including failures, or the held broadcast
                    // would never complete.
                    pendingResult.finish();
                }
            }).start();
            return;
        }

        // "WA Bill" link from the update in-place buttons will open via URL automatically, 
        // but if triggered directly:
        if ("wa_bill".equals(actionId)) {
            if (customerPhone != null && !customerPhone.trim().isEmpty()) {
                // Keeps digits only, then prefixes 91 when exactly ten remain. For example "(555)
                // 123-4567" becomes "915551234567"; longer or shorter digit strings are used
                // unchanged.
                String cleaned = customerPhone.replaceAll("[^0-9]", "");
                if (cleaned.length() == 10) cleaned = "91" + cleaned;

                String biz  = (businessName != null && !businessName.isEmpty()) ? businessName : "Brightcart";
                String cust = (customerName != null && !customerName.isEmpty()) ? customerName : "Customer";
                // An absent amount leaves out the Total line below instead of printing an empty
                // value.
                String amt  = (amount != null && !amount.isEmpty()) ? amount : "";
                String billUrl = intent.getStringExtra("bill_url");

                StringBuilder msg = new StringBuilder();
                msg.append("Namaste ").append(cust).append("!\n");
                msg.append("Here is your bill receipt from *").append(biz).append("*:\n");
                msg.append("Order: ").append(displayOrderCode);
                if (!amt.isEmpty()) msg.append("\nTotal: \u20b9").append(amt);
                if (billUrl != null && !billUrl.isEmpty()) msg.append("\n\nView Bill: ").append(billUrl);
                msg.append("\n\nThank you for choosing us!\nPowered by Brightcart");

                try {
                    // Form encoding turns spaces into '+' and newlines into %0A, so the whole
                    // message fits in one query parameter.
                    String encoded = URLEncoder.encode(msg.toString(), "UTF-8");
                    String url = "https://api.whatsapp.com/send?phone=" + cleaned + "&text=" + encoded;
                    Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(waIntent);
                } catch (Exception e) {
                    // Covers an encoding failure or no activity being able to open the link.
                    Toast.makeText(context, "Could not open WhatsApp", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "No customer phone number available", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Every remaining action needs an order id; without one the tap is ignored with no toast.
        if (orderId == null || orderId.isEmpty()) return;

        // ── Determine action endpoint payload ─────────────────────────────
        String apiAction;
        String paymentMethod = null;
        String newStatus = null;
        String toastMsg;
        boolean isPaid = false;
        boolean isAccepted = false;

        // Any action_id not listed, including an unknown one, falls through to default and is
        // treated as accept, setting status Preparing.
        switch (actionId) {
            case "pay_upi":
                apiAction     = "toggle_paid";
                paymentMethod = "UPI";
                toastMsg      = "Order " + displayOrderCode + ": Paid via UPI \u2713";
                isPaid        = true;
                break;
            case "pay_cash":
                apiAction     = "toggle_paid";
                paymentMethod = "Cash";
                toastMsg      = "Order " + displayOrderCode + ": Paid via Cash \u2713";
                isPaid        = true;
                break;
            case "verify_order":
                // Verify Order button
                apiAction  = "verify_order";
                toastMsg   = "Order " + displayOrderCode + ": Verified & Preparing \u2713";
                isAccepted = true;
                break;
            case "accept_order":
            default:
                apiAction  = "update_status";
                newStatus  = "Preparing";
                toastMsg   = "Order " + displayOrderCode + ": Accepted & Preparing \u2713";
                isAccepted = true;
                break;
        }

        // Show immediate feedback
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();

        // ── Edit the notification in-place IMMEDIATELY ─────────────────────
        // Build new state: mark accepted/paid
        boolean nowAccepted = existingAccepted || isAccepted;
        // A payment tap replaces any earlier method. Otherwise the carried method is kept; for
        // example a verify tap after an earlier "Cash" keeps "Cash".
        String nowPaidMethod = isPaid ? paymentMethod : existingPaidMethod;

        // Runs on the main thread before the request starts, so the buttons change at once,
        // whatever the server later answers.
        updateNotificationInPlace(context, intent, isPaid, isAccepted, nowAccepted, nowPaidMethod,
                orderCode, orderId, tag, notifId, body, canSettle, customerPhone, originalUrl);

        // ── API call in background ─────────────────────────────────────────
        final PendingResult pendingResult = goAsync();
        // paymentMethod and newStatus are assigned again in the switch, so they are not
        // effectively final and the lambda cannot capture them; these final copies can be
        // captured.
        final String finalPaymentMethod = paymentMethod;
        final String finalStatus = newStatus;

        new Thread(() -> {
            try {
                // POST to the JSON REST endpoint
                JSONObject payload = new JSONObject();
                // A non-numeric order id throws here; it is caught below and nothing is sent,
                // though the notification was already rebuilt.
                payload.put("order_id", Integer.parseInt(orderId));
                payload.put("action", apiAction);
                
                if (finalPaymentMethod != null) {
                    payload.put("payment_method", finalPaymentMethod);
                }
                if (finalStatus != null) {
                    payload.put("status", finalStatus);
                }
                // Uses the same token rule as the table-call request: omitted when empty or equal
                // to "owner".
                if (authToken != null && !authToken.isEmpty() && !"owner".equals(authToken)) {
                    payload.put("token", authToken);
                }

                URL url = new URL(apiBase() + API_ENDPOINT);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                // Reading the response code sends the request and blocks until the status line
                // arrives or the read timeout expires.
                int responseCode = conn.getResponseCode();
                conn.disconnect();

                // Show error toast if the server rejects
                if (responseCode != 200 && responseCode != 204) {
                    // A Toast needs a thread with a Looper, so it is posted to the main thread
                    // instead of being shown from this worker.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context, "Order update note: HTTP " + responseCode, Toast.LENGTH_SHORT).show()
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the held broadcast whether the request succeeded, failed or threw.
                pendingResult.finish();
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Rebuild the notification in-place (same notification ID & tag).
    //  - Once PAID  → "Paid" confirmation button, plus WA Bill (if phone exists).
    //  - Once ACCEPTED (but unpaid) → "Accepted" confirmation plus payment buttons
    //    (or WA Bill if settling is not allowed and phone exists).
    //  - Neither    → no action buttons.
    // ─────────────────────────────────────────────────────────────────────────
    private void updateNotificationInPlace(
            Context context,
            Intent originalIntent,
            boolean justPaid,
            boolean justAccepted,
            boolean nowAccepted,
            String nowPaidMethod,
            String orderCode,
            String orderId,
            String tag,
            int notifId,
            String body,
            String canSettle,
            String customerPhone,
            String originalUrl) {
        // Any exception while building or posting is logged and swallowed, so a bad extra cannot
        // crash the receiver; the old notification then stays as it was.
        try {
            // Follows the same rule as displayOrderCode in onReceive, so the toast and the title
            // show the same code.
            String cleanCode = (orderCode != null && !orderCode.isEmpty())
                    ? orderCode : (orderId != null ? orderId : "");
            if (!cleanCode.startsWith("#")) cleanCode = "#" + cleanCode;

            // Build the amount line
            String totalAmount = originalIntent.getStringExtra("total_amount");
            if (totalAmount == null) totalAmount = "";
            String formattedAmount = "";
            if (!totalAmount.trim().isEmpty()) {
                try {
                    // Strips everything but digits and dots before parsing. For example "1,250.00"
                    // becomes "1250.00", then 1250.0, which is whole and shows as "₹1250"; "99.5"
                    // shows as "₹99.50".
                    double amt = Double.parseDouble(totalAmount.replaceAll("[^0-9.]", ""));
                    if (amt == (long) amt) {
                        formattedAmount = "\u20b9" + (long) amt;
                    } else {
                        formattedAmount = String.format(Locale.US, "\u20b9%.2f", amt);
                    }
                } catch (Exception ignored) {
                    // Parsing fails on input such as "abc", which strips to "", or "1.2.3"; the
                    // raw text is then shown after the rupee sign.
                    formattedAmount = "\u20b9" + totalAmount;
                }
            }

            // Build new title
            String newTitle;
            // A paid method decides the title: paid titles name the method, and anything else is
            // labelled Unpaid, even an accepted order.
            if (nowPaidMethod != null && !nowPaidMethod.isEmpty()) {
                if (!formattedAmount.isEmpty()) {
                    newTitle = "Order " + cleanCode + " \u2022 " + formattedAmount + " \u2022 Paid via " + nowPaidMethod + " \u2713";
                } else {
                    newTitle = "Order " + cleanCode + " \u2022 Paid via " + nowPaidMethod + " \u2713";
                }
            } else {
                if (!formattedAmount.isEmpty()) {
                    newTitle = "Order " + cleanCode + " \u2022 " + formattedAmount + " \u2022 Unpaid";
                } else {
                    newTitle = "Order " + cleanCode + " \u2022 Unpaid";
                }
            }

            // Content intent PendingIntent
            Intent contentIntent = new Intent(context, MainActivity.class);
            contentIntent.setAction(Intent.ACTION_VIEW);
            contentIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // Example: with no url and order id "42" the target is
            // "/live-orders?highlight_order=42". A given "/orders?x=1" becomes
            // "/orders?x=1&highlight_order=42" in the next step.
            String targetUrl = (originalUrl != null && !originalUrl.isEmpty()) ? originalUrl : "/live-orders" + (orderId != null && !orderId.isEmpty() ? "?highlight_order=" + orderId : "");
            if (orderId != null && !orderId.isEmpty()) {
                // The contains check stops highlight_order from being added twice when the given
                // URL already has it.
                if (!targetUrl.contains("highlight_order")) {
                    targetUrl += (targetUrl.contains("?") ? "&" : "?") + "highlight_order=" + orderId;
                }
            }
            contentIntent.putExtra("url", targetUrl);
            contentIntent.putExtra("order_id", orderId);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent already in
            // place, so a tap opens the latest URL. Android 12 and later require a mutability flag
            // such as FLAG_IMMUTABLE.
            PendingIntent pendingContent = PendingIntent.getActivity(context, notifId, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // setOnlyAlertOnce keeps the repost of an already shown notification from sounding or
            // vibrating again; setAutoCancel removes it when the body is tapped.
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(newTitle)
                    .setContentText(body != null ? body : "")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(Color.parseColor("#EAB308"))
                    .setContentIntent(pendingContent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // ── WA Bill needs a customer phone ─────────────
            boolean hasPhone = customerPhone != null && !customerPhone.trim().isEmpty();
            // Each button gets request code notifId*10 + btnIdx. For example notifId 7 gives 70,
            // 71 and 72. Intents differing only in extras would otherwise share one PendingIntent,
            // and FLAG_UPDATE_CURRENT would overwrite the earlier button's action_id.
            int btnIdx = 0;

            // ── PAID → only show confirmed button + WA Bill ──────────────
            if (nowPaidMethod != null && !nowPaidMethod.isEmpty()) {
                // Copying the incoming intent carries over order_id, tag, notification_id, phone
                // and the other extras, so the next tap can rebuild this same notification.
                Intent paidDone = new Intent(originalIntent);
                paidDone.putExtra("action_id", "already_paid");
                // The method travels with the button, so the already_paid toast can name it.
                paidDone.putExtra("already_paid_method", nowPaidMethod);
                PendingIntent piPaidDone = PendingIntent.getBroadcast(context,
                        notifId * 10 + btnIdx++, paidDone,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                b.addAction(0, "\u2713 Paid (" + nowPaidMethod + ")", piPaidDone);

                if (hasPhone) {
                    // WA Bill
                    String cleaned = customerPhone.replaceAll("[^0-9]", "");
                    // Uses the same digit cleanup and ten-digit prefix rule as the wa_bill branch
                    // in onReceive.
                    if (cleaned.length() == 10) cleaned = "91" + cleaned;

                    String biz  = originalIntent.getStringExtra("business_name");
                    if (biz == null || biz.isEmpty()) biz = "Brightcart";
                    String cust = originalIntent.getStringExtra("customer_name");
                    if (cust == null || cust.isEmpty()) cust = "Customer";
                    String billUrl = originalIntent.getStringExtra("bill_url");

                    StringBuilder msg = new StringBuilder();
                    msg.append("Namaste ").append(cust).append("!\n");
                    msg.append("Here is your bill receipt from *").append(biz).append("*:\n");
                    msg.append("Order: ").append(cleanCode);
                    // Uses the raw total_amount text, not formattedAmount; for example "1,250.00"
                    // appears as "₹1,250.00" here but as "₹1250" in the title.
                    if (!totalAmount.isEmpty()) msg.append("\nTotal: \u20b9").append(totalAmount);
                    if (billUrl != null && !billUrl.isEmpty()) msg.append("\n\nView Bill: ").append(billUrl);
                    msg.append("\n\nThank you for choosing us!\nPowered by Brightcart");

                    try {
                        String encoded = URLEncoder.encode(msg.toString(), "UTF-8");
                        String waUrl = "https://api.whatsapp.com/send?phone=" + cleaned + "&text=" + encoded;
                        Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl));
                        waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // WA Bill opens an activity directly rather than returning to this
                        // receiver, so the tap does not go through onReceive.
                        PendingIntent piWa = PendingIntent.getActivity(context,
                                notifId * 10 + btnIdx++, waIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        b.addAction(0, "WA Bill", piWa);
                    } catch (Exception ignored) {}
                }
            } else if (nowAccepted) {
                // ── NOT PAID but nowAccepted → accepted button + remaining payment buttons ──
                Intent acceptedDone = new Intent(originalIntent);
                acceptedDone.putExtra("action_id", "already_accepted");
                // Marks the copy as accepted, so a later tap on any button still sees the order as
                // accepted.
                acceptedDone.putExtra("is_already_accepted", true);
                PendingIntent piAccDone = PendingIntent.getBroadcast(context,
                        notifId * 10 + btnIdx++, acceptedDone,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                b.addAction(0, "\u2713 Accepted", piAccDone);

                // Only "1" or "true" in any letter case allows settling; null or any other value
                // shows WA Bill instead, or no further button when there is no phone.
                boolean canSettleBill = "1".equals(canSettle) || "true".equalsIgnoreCase(canSettle);
                if (canSettleBill) {
                    Intent payUpi = new Intent(originalIntent);
                    payUpi.putExtra("action_id", "pay_upi");
                    // The payment buttons also carry the accepted flag, so a payment tap rebuilds
                    // with both states, such as "✓ Paid (UPI)" after acceptance.
                    payUpi.putExtra("is_already_accepted", true);
                    PendingIntent piPayUpi = PendingIntent.getBroadcast(context,
                            notifId * 10 + btnIdx++, payUpi,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    b.addAction(0, "Paid (UPI)", piPayUpi);

                    Intent payCash = new Intent(originalIntent);
                    payCash.putExtra("action_id", "pay_cash");
                    payCash.putExtra("is_already_accepted", true);
                    PendingIntent piPayCash = PendingIntent.getBroadcast(context,
                            notifId * 10 + btnIdx++, payCash,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    b.addAction(0, "Paid (Cash)", piPayCash);
                } else if (hasPhone) {
                    // WA Bill only
                    String cleaned = customerPhone.replaceAll("[^0-9]", "");
                    // Same cleanup and prefix rule as the other WA Bill paths.
                    if (cleaned.length() == 10) cleaned = "91" + cleaned;

                    String biz  = originalIntent.getStringExtra("business_name");
                    if (biz == null || biz.isEmpty()) biz = "Brightcart";
                    String cust = originalIntent.getStringExtra("customer_name");
                    if (cust == null || cust.isEmpty()) cust = "Customer";
                    String billUrl = originalIntent.getStringExtra("bill_url");

                    StringBuilder msg = new StringBuilder();
                    msg.append("Namaste ").append(cust).append("!\n");
                    msg.append("Here is your bill receipt from *").append(biz).append("*:\n");
                    msg.append("Order: ").append(cleanCode);
                    if (!totalAmount.isEmpty()) msg.append("\nTotal: \u20b9").append(totalAmount);
                    if (billUrl != null && !billUrl.isEmpty()) msg.append("\n\nView Bill: ").append(billUrl);
                    msg.append("\n\nThank you for choosing us!\nPowered by Brightcart");

                    try {
                        String encoded = URLEncoder.encode(msg.toString(), "UTF-8");
                        String waUrl = "https://api.whatsapp.com/send?phone=" + cleaned + "&text=" + encoded;
                        Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl));
                        waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent piWa = PendingIntent.getActivity(context,
                                notifId * 10 + btnIdx++, waIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        b.addAction(0, "WA Bill", piWa);
                    } catch (Exception ignored) {}
                }
            }

            // Post the updated notification silently
            NotificationManagerCompat.from(context).notify(tag, notifId, b.build());
        } catch (Exception e) {
            // Logged only; the caller has already shown its toast, and the background request goes
            // ahead regardless.
            e.printStackTrace();
        }
    }
}
