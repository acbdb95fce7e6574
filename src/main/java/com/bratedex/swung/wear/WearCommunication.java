/*
 * Sends access-token and logout messages from the handheld to wearable nodes through the Wearable
 * MessageClient. Target nodes come from a capability lookup on the verify capability name. Both
 * token replies and logout notices end in sendMessage, which turns a JSON object into UTF-8 bytes.
 * Lookups complete asynchronously, and the Task returned by each send is not awaited.
 */
package com.bratedex.swung.wear;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.PreferencesManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class WearCommunication {

  /**
   * Message path telling a wearable that the handheld holds no token; it is always sent with an
   * empty JSON object.
   */
  public static final String ACCESS_TOKEN_FROM_HANDHELD_INVALIDATED_NOTIFICATION = "ACCESS_TOKEN_FROM_HANDHELD_INVALIDATED_NOTIFICATION";

  // handheld => wearable
  public static final String ACCESS_TOKEN_FROM_WEARABLE_RESPONSE = "ACCESS_TOKEN_FROM_WEARABLE_RESPONSE";

  public static final String ACCESS_TOKEN_FROM_WEARABLE_REQUEST = "ACCESS_TOKEN_FROM_WEARABLE_REQUEST";

  /**
   * Capability name that the wearable app advertises; nodesWithBratedexApplication looks nodes up
   * by it.
   */
  public static final String VERIFY_REMOTE_BRATEDEX_WEAR_APP = "verify_remote_bratedex_wear_app";


  /**
   * FILTER_ALL returns every node that declares the capability, including nodes that are not
   * currently reachable.
   */
  public Task<CapabilityInfo> nodesWithBratedexApplication(Context context) {
    CapabilityClient capabilityClient = Wearable.getCapabilityClient(context);
    return capabilityClient.getCapability(
        VERIFY_REMOTE_BRATEDEX_WEAR_APP, CapabilityClient.FILTER_ALL);
  }

  /**
   * Replies to a single node; when no token is stored, the same node gets the invalidation notice
   * instead.
   */
  public void respondWithToken(Context context, String nodeId) {
    AccessToken token = PreferencesManager.getAccessToken(context);

    if (token != null) {
      JSONObject object = new JSONObject();

      // If put throws, the exception is only printed and the possibly incomplete object is still
      // sent.
      try {
        object.put("version", "1");
        object.put("access_token", token.token);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      sendMessage(context, nodeId, ACCESS_TOKEN_FROM_WEARABLE_RESPONSE, object);
    } else {
      logoutMessage(context, nodeId);
    }

  }

  /**
   * Sends the token to every capable node; unlike the single-node overload, a null token sends
   * nothing at all.
   */
  public void respondWithToken(Context context) {
    AccessToken token = PreferencesManager.getAccessToken(context);

    if (token != null) {
      nodesWithBratedexApplication(context).addOnSuccessListener(capabilityInfo -> {
        if (capabilityInfo != null) {
          for (Node remoteNode : capabilityInfo.getNodes()) {
            if (remoteNode != null) {
              String nodeId = remoteNode.getId();

              // A fresh object is built per node, so each send serializes its own payload.
              JSONObject object = new JSONObject();

              try {
                object.put("version", "1");
                object.put("access_token", token.token);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              sendMessage(context, nodeId, ACCESS_TOKEN_FROM_WEARABLE_RESPONSE, object);
            }
          }
        }
      });
    }
  }

  private void logoutMessage(Context context, String nodeId) {
    sendMessage(context, nodeId, ACCESS_TOKEN_FROM_HANDHELD_INVALIDATED_NOTIFICATION, new JSONObject());
  }

  /**
   * Sends the invalidation notice to each capable node without checking the stored token.
   */
  public void notifyLogout(Context context) {
    Log.i("WearCommunication", "initiate logout");
    nodesWithBratedexApplication(context).addOnSuccessListener(capabilityInfo -> {
      if (capabilityInfo != null) {
        for (Node remoteNode : capabilityInfo.getNodes()) {
          if (remoteNode != null) {
            String nodeId = remoteNode.getId();

            logoutMessage(context, nodeId);
          }
        }
      }
    });
  }

  private void sendMessage(Context context, String nodeId, String path, JSONObject payload) {
    Log.i("WearCommunication", "send message " + nodeId + " " + path);
    MessageClient messageClient = Wearable.getMessageClient(context);
    // The payload is the JSON text, for example {"version":"1","access_token":…}, encoded as UTF-8
    // bytes.
    messageClient.sendMessage(nodeId, path, payload.toString().getBytes(StandardCharsets.UTF_8));
  }
}
