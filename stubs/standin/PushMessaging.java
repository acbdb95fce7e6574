package standin;

import com.bratedex.swung.notifications.FcmService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Firebase Cloud Messaging, which needs Play services and Google's servers: the
 * device's push token that FirebaseMessaging.getToken() gives is one this stand-in makes, and
 * deliver() hands a data message to the app's FcmService as the system does. Registered for every
 * run in robolectric.properties.
 */
@Implements(FirebaseMessaging.class)
public class PushMessaging {

    private static String token;

    /** The device's current push token, made on the first ask. */
    public static synchronized String token() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(token());
    }

    /** Starts FcmService, as the system does for a push, and passes it the data message. */
    public static FcmService deliver(Map<String, String> data) {
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onMessageReceived(new RemoteMessage.Builder("stand-in@fcm.googleapis.com").setData(data).build());
        return service;
    }
}
