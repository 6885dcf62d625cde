package com.teltenex.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, not a test (mvn test leaves it out): the host's part under Robolectric. AppHarness
 * takes MainActivity through create, start and resume in the real bridge; this prints what came
 * up. Run: mvn -q test -Dtest=Launcher
 */
public class Launcher extends AppHarness {
    @Test
    public void start() throws Exception {
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Web app loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Plugins registered: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName()
                    + "), importance " + (channel.getImportance() == NotificationManager.IMPORTANCE_HIGH ? "high" : "default"));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permission requested: " + Arrays.toString(request.requestedPermissions)
                + " (request code " + request.requestCode + ")");
    }
}
