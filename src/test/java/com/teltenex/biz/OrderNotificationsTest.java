/*
 * Robolectric tests for the app's push-message handling. Each test gives a Bundle to a real
 * TeltenexMessagingService as a RemoteMessage and reads the notification posted under a tag and id
 * from the shadow NotificationManager. It then checks the PendingIntents saved in the content
 * intent and action buttons. A button tap sends its PendingIntent, runs idle(), and reads the
 * notification again to see how it changed. Server effects are checked on the AppHarness order
 * stub, whose requests list records calls in order, and on the latest toast text.
 */
package com.teltenex.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;

import orderapi.OrderApiStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OrderNotificationsTest extends AppHarness {
    /**
     * Four action specs in the JSON form a message carries. Only three buttons are expected from
     * them, with view_order at index 2.
     */
    private static final String ACTIONS = "[{\"action\":\"accept_order\",\"title\":\"Accept\"},"
            + "{\"action\":\"wa_bill\",\"title\":\"WA Bill\"},{\"action\":\"view_order\",\"title\":\"View\"},"
            + "{\"action\":\"pay_cash\",\"title\":\"Cash\"}]";

    /**
     * JUnit builds a new test instance per test, so each test gets its own created service.
     */
    private final TeltenexMessagingService service = Robolectric.buildService(TeltenexMessagingService.class).create().get();

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    /** Delivers a push message as FCM would and returns the notification posted under tag and id. */
    private Notification receive(String tag, int id, String... keyValues) {
        Bundle bundle = new Bundle();
        // Values are read in key/value pairs, so an odd-length array throws on keyValues[i + 1]. A
        // repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        // Returns null when nothing is posted under that exact tag and id pair.
        return shadowOf(notifications()).getNotification(tag, id);
    }

    private Notification order(String... more) {
        String[] base = {"title", "New order", "body", "2 items", "order_id", "42", "order_code", "A42",
                "auth_token", "tok", "total_amount", "1,250.00", "can_settle", "1", "actions", ACTIONS};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return receive("teltenex-orders", 42, all);
    }

    /** Taps a notification button as the user would, and lets its work finish. */
    private Notification tap(Notification n, String title) throws Exception {
        // Every action whose title matches exactly is sent. With no match nothing is sent, but the
        // method still idles and returns the current notification.
        for (Notification.Action action : n.actions) {
            if (action.title.toString().equals(title)) action.actionIntent.send();
        }
        idle();
        // Always reads teltenex-orders/42, so callers tapping other notifications ignore the
        // result.
        return shadowOf(notifications()).getNotification("teltenex-orders", 42);
    }

    private static Intent saved(Notification n, int action) {
        // An action index below zero selects the notification's content intent instead of a
        // button.
        return shadowOf(action < 0 ? n.contentIntent : n.actions[action].actionIntent).getSavedIntent();
    }

    private Notification posted(String title) {
        // Finds a notification by title when its tag or id is not the one passed to receive.
        return shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> title.equals(title(n))).findFirst().orElse(null);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", call("PushNotifications", "addListener", data("eventName", "registration"))
                .getJSONObject("data").getString("value"));
    }

    @Test
    public void messagePostsAnOrderNotificationWithItsButtons() throws Exception {
        Notification n = order("url", "/orders?tab=new", "customer_contact", "98765 43210", "customer_name", "Asha");
        assertEquals("orders", n.getChannelId());
        assertEquals("New order", title(n));
        assertEquals("2 items", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = saved(n, -1);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/orders?tab=new&highlight_order=42", open.getStringExtra("url"));
        assertEquals("42", open.getStringExtra("order_id"));

        assertEquals(3, n.actions.length);
        Intent accept = saved(n, 0);
        assertEquals(NotificationActionReceiver.class.getName(), accept.getComponent().getClassName());
        assertEquals("accept_order", accept.getStringExtra("action_id"));
        assertEquals("A42", accept.getStringExtra("order_code"));
        assertEquals("tok", accept.getStringExtra("auth_token"));
        assertEquals(42, accept.getIntExtra("notification_id", 0));
        // Decoded so the assertions can compare readable text.
        String wa = URLDecoder.decode(saved(n, 1).getDataString(), "UTF-8");
        assertTrue(wa, wa.startsWith("https://api.whatsapp.com/send?phone=919876543210&text=Namaste Asha!\n"));
        assertTrue(wa.contains("Order: #A42\nTotal: \u20b91,250.00"));
        assertEquals("view_order", saved(n, 2).getStringExtra("action_id"));

        assertTrue(call("PushNotifications", "addListener", data("eventName", "pushNotificationReceived"))
                .getJSONObject("data").toString().contains("\"order_code\":\"A42\""));
    }

    @Test
    public void messageRulesForTextLinksAndIds() throws Exception {
        // With no plain title or body, both are taken from the gcm.notification.* keys of the FCM
        // notification payload.
        Notification fromPayload = receive("t1", 7, "tag", "t1", "order_id", "7", "gcm.n.e", "1",
                "gcm.notification.title", "Waiter call", "gcm.notification.body", "Table 4");
        assertEquals("Waiter call", title(fromPayload));
        assertEquals("Table 4", fromPayload.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/live-orders?highlight_order=7", saved(fromPayload, -1).getStringExtra("url"));

        Notification defaults = receive("teltenex-orders", 8, "order_id", "8", "url", "/x?highlight_order=8",
                "actions", "[{\"action\":\"wa_bill\",\"title\":\"Bill\"},{\"action\":\"\",\"title\":\"Empty\"}]",
                "customer_contact", "098765 43210");
        assertEquals("Brightleaf App", title(defaults));
        assertEquals("New Order Alert", defaults.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/x?highlight_order=8", saved(defaults, -1).getStringExtra("url"));
        assertEquals(1, defaults.actions.length);
        assertTrue(saved(defaults, 0).getDataString().contains("phone=09876543210&"));

        // A non-numeric order_id still ends up in the highlight link.
        receive("teltenex-orders", 0, "order_id", "A-17", "title", "Odd id");
        Notification odd = posted("Odd id");
        assertEquals("/live-orders?highlight_order=A-17", saved(odd, -1).getStringExtra("url"));
    }

    @Test
    public void acceptThenPayUpdatesTheNotificationAndTheOrder() throws Exception {
        OrderApiStub.Order order = api.addOrder(42, "A42", "T4");
        Notification n = order("customer_contact", "9876543210");

        n = tap(n, "Accept");
        assertEquals("Order #A42: Accepted & Preparing \u2713", ShadowToast.getTextOfLatestToast());
        // The title is rebuilt from total "1,250.00" as ₹1250, with the comma and decimals gone.
        assertEquals("Order #A42 \u2022 \u20b91250 \u2022 Unpaid", title(n));
        assertEquals("\u2713 Accepted", n.actions[0].title.toString());
        assertEquals(3, n.actions.length);
        // The server update reaches the stub after the tap returns, so the test polls for it.
        await(() -> "Preparing".equals(order.status));
        assertTrue(api.requests.get(0).endsWith("{\"order_id\":42,\"action\":\"update_status\",\"status\":\"Preparing\",\"token\":\"tok\"}"));

        n = tap(n, "Paid (UPI)");
        assertEquals("Order #A42 \u2022 \u20b91250 \u2022 Paid via UPI \u2713", title(n));
        assertEquals("\u2713 Paid (UPI)", n.actions[0].title.toString());
        assertEquals("WA Bill", n.actions[1].title.toString());
        await(() -> order.paid);
        assertEquals("UPI", order.paymentMethod);

        tap(n, "\u2713 Paid (UPI)");
        assertEquals("Order #A42: Already paid via UPI \u2713", ShadowToast.getTextOfLatestToast());
        OrderApiStub.Order other = api.addOrder(43, "A43", "T5");
        // The payload has no order_code, so the later toast falls back to the numeric id, "#43".
        tap(receive("teltenex-orders", 43, "order_id", "43", "actions", "[{\"action\":\"verify_order\",\"title\":\"Verify\"}]"), "Verify");
        tap(shadowOf(notifications()).getNotification("teltenex-orders", 43), "\u2713 Accepted");
        assertEquals("Order #43: Already accepted \u2713", ShadowToast.getTextOfLatestToast());
        await(() -> other.verified);
        assertEquals("Preparing", other.status);
        tap(order("auth_token", "owner", "actions", "[{\"action\":\"pay_cash\",\"title\":\"Cash\"}]"), "Cash");
        await(() -> "Cash".equals(order.paymentMethod));
        assertTrue(api.requests.get(3).endsWith("{\"order_id\":42,\"action\":\"toggle_paid\",\"payment_method\":\"Cash\"}"));
        assertEquals("Cash", order.paymentMethod);
    }

    @Test
    public void refusedOrUnsendableUpdatesAreReported() throws Exception {
        // No order was added to the stub, so the accept update is refused and reported as HTTP
        // 404.
        tap(order(), "Accept");
        await(() -> ShadowToast.getTextOfLatestToast().contains("HTTP"));
        assertEquals("Order update note: HTTP 404", ShadowToast.getTextOfLatestToast());

        // Broadcast with a non-numeric id and no token. The toast still appears, but the request
        // count stays at 1.
        activity.sendBroadcast(new Intent(activity, NotificationActionReceiver.class)
                .putExtra("action_id", "accept_order").putExtra("order_id", "A-42"));
        idle();
        assertEquals("Order #A-42: Accepted & Preparing \u2713", ShadowToast.getTextOfLatestToast());
        // Gives any stray request time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, api.requests.size());
    }

    @Test
    public void viewWhatsAppAndWaiterCallButtons() throws Exception {
        tap(order("url", "/tables"), "View");
        // The View button removes the notification before the app opens.
        assertNull(shadowOf(notifications()).getNotification("teltenex-orders", 42));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("/tables?highlight_order=42", opened.getStringExtra("url"));
        assertEquals("42", opened.getStringExtra("order_id"));

        Intent waIntent = new Intent(activity, NotificationActionReceiver.class).putExtra("action_id", "wa_bill");
        activity.sendBroadcast(waIntent);
        idle();
        assertEquals("No customer phone number available", ShadowToast.getTextOfLatestToast());
        // putExtra changes the same intent object. "98765-43210" loses its dash and gains 91, and
        // with no name the greeting uses "Customer".
        activity.sendBroadcast(waIntent.putExtra("customer_contact", "98765-43210").putExtra("order_id", "42"));
        idle();
        String wa = shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(wa.startsWith("https://api.whatsapp.com/send?phone=919876543210&text=Namaste+Customer%21%0AHere+is+your+bill"));

        api.calls.put(7, false);
        receive("waiter", 0, "tag", "waiter", "title", "Table 4 needs help", "call_id", "7", "auth_token", "tok",
                "actions", "[{\"action\":\"resolve_waiter_call\",\"title\":\"Attend\"}]");
        tap(posted("Table 4 needs help"), "Attend");
        assertEquals("Table assistance attended \u2713", ShadowToast.getTextOfLatestToast());
        // Attending the call removes its notification.
        assertNull(posted("Table 4 needs help"));
        await(() -> api.calls.get(7));
        assertTrue(api.requests.get(0).endsWith("/includes/ajax/resolve_waiter_call.php {\"call_id\":7,\"token\":\"tok\"}"));
    }
}
