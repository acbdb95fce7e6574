package standin;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a paired Wear OS watch, which can't be had here: an in-memory node with an id, a
 * display name and whether it advertises the capability verify_remote_bratedex_wear_app (the
 * watch app is installed). ShadowWearable's clients answer from the paired watches, every message
 * the phone sends to one is kept in its received list, and send() delivers the watch's own message
 * to the listeners the app added to its MessageClient.
 */
public class PairedWatch implements Node {

    /** A message as it arrived on a watch: the path and the bytes. */
    public static class Message {
        public final String path;
        public final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }
    }

    static final List<PairedWatch> paired = new CopyOnWriteArrayList<>();
    static final List<MessageClient.OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();

    private final String id;
    private final String displayName;
    final boolean hasApp;
    public final List<Message> received = new CopyOnWriteArrayList<>();

    private PairedWatch(String id, String displayName, boolean hasApp) {
        this.id = id;
        this.displayName = displayName;
        this.hasApp = hasApp;
    }

    public static PairedWatch pair(String id, String displayName, boolean hasApp) {
        PairedWatch watch = new PairedWatch(id, displayName, hasApp);
        paired.add(watch);
        return watch;
    }

    /** Forgets every watch and every listener, as a phone with none paired. */
    public static void unpairAll() {
        paired.clear();
        listeners.clear();
    }

    static PairedWatch find(String nodeId) {
        for (PairedWatch watch : paired) {
            if (watch.id.equals(nodeId)) {
                return watch;
            }
        }
        return null;
    }

    static List<Node> withApp() {
        List<Node> nodes = new ArrayList<>();
        for (PairedWatch watch : paired) {
            if (watch.hasApp) {
                nodes.add(watch);
            }
        }
        return nodes;
    }

    /** The watch sends a message to the phone. */
    public void send(String path, byte[] data) {
        MessageEvent event = new MessageEvent() {
            @Override
            public int getRequestId() {
                return 0;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public String getSourceNodeId() {
                return id;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
        for (MessageClient.OnMessageReceivedListener listener : listeners) {
            listener.onMessageReceived(event);
        }
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isNearby() {
        return true;
    }
}
