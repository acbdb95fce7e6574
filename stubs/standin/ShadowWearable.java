/*
 * Each getter hands back a new client, but every client reads and writes the static lists in
 * PairedWatch, so added listeners and sent messages outlive the client and stay until
 * PairedWatch.unpairAll(). A sent message lands in the watch's received list before its already
 * completed Task is returned.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' Wearable API (no Play services here): Wearable's message, node and
 * capability clients answer from the watches paired through PairedWatch. Registered for every run
 * in robolectric.properties. Only the calls the app makes do anything.
 */
@Implements(Wearable.class)
public class ShadowWearable {

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new WatchMessageClient(context);
    }

    @Implementation
    protected static NodeClient getNodeClient(Activity activity) {
        return new WatchNodeClient(activity);
    }

    @Implementation
    protected static CapabilityClient getCapabilityClient(Context context) {
        return new WatchCapabilityClient(context);
    }

    static class WatchMessageClient extends MessageClient {

        WatchMessageClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener) {
            PairedWatch.listeners.add(listener);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            // Unlike Play services, which removes the listener, this stub throws, so a listener
            // once added stays until unpairAll().
            throw new UnsupportedOperationException();
        }

        /** Fails like Play services when no paired watch has that id. */
        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            PairedWatch watch = PairedWatch.find(nodeId);
            if (watch == null) {
                return Tasks.forException(new IllegalStateException("no watch " + nodeId));
            }
            watch.received.add(new PairedWatch.Message(path, data));
            // The result is that watch's count of received messages, not a request id the service
            // assigns.
            return Tasks.forResult(watch.received.size());
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addRpcService(RpcService service, String path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addRpcService(RpcService service, String path, String nodeId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> removeRpcService(RpcService service) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<byte[]> sendRequest(String nodeId, String path, byte[] data) {
            throw new UnsupportedOperationException();
        }
    }

    static class WatchNodeClient extends NodeClient {

        WatchNodeClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<List<Node>> getConnectedNodes() {
            return Tasks.forResult(new ArrayList<>(PairedWatch.paired));
        }

        @Override
        public Task<String> getCompanionPackageForNode(String nodeId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Node> getLocalNode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<String> getNodeId(String address) {
            throw new UnsupportedOperationException();
        }
    }

    static class WatchCapabilityClient extends CapabilityClient {

        WatchCapabilityClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        /** Only the watch app's capability is advertised, by the watches that have the app. */
        @Override
        public Task<CapabilityInfo> getCapability(String capability, int filter) {
            Set<Node> nodes = new HashSet<>();
            if ("verify_remote_bratedex_wear_app".equals(capability)) {
                nodes.addAll(PairedWatch.withApp());
            }
            return Tasks.forResult(new CapabilityInfo() {
                @Override
                public String getName() {
                    return capability;
                }

                @Override
                public Set<Node> getNodes() {
                    return nodes;
                }
            });
        }

        @Override
        public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addLocalCapability(String capability) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> removeLocalCapability(String capability) {
            throw new UnsupportedOperationException();
        }
    }
}
