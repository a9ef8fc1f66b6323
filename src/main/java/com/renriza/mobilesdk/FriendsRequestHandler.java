/*
 * Sends friend-list and friend-delete API requests and passes their results back to caller
 * listeners. Each request is registered in RequestRegistry under its requestId, with its endpoint
 * and listener, before ApiClient.sendJson is called with this handler as the callback.
 * onResponseReceived then looks the request up by that id and branches on its endpoint. A
 * successful list caches each parsed user in FriendsManager. A successful delete removes the user
 * id saved on the request. Failures pass the HTTP code to the listener, and a send-time
 * ApiException passes code 0.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renriza.mobilesdk.ApiClient.ApiException;
import com.renriza.mobilesdk.RestApi.Endpoint;
import com.renriza.mobilesdk.FriendsManager.FriendDeleteListener;
import com.renriza.mobilesdk.FriendsManager.FriendListListener;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Includes code to implement the following API endpoints:
 * FRIENDS_LIST
 * FRIENDS_DELETE_FRIEND
 */
class FriendsRequestHandler implements ResponseListener
{
   
   void requestFriendList(String requestId, FriendListListener listener)
   {
      try
      {
         PendingRequest request = new PendingRequest(Endpoint.FRIENDS_LIST, listener);
         // Registration comes before sending so that onResponseReceived can find this request by
         // requestId.
         RequestRegistry.getInstance().register(requestId, request);
         
         ApiClient.sendJson(requestId, Endpoint.FRIENDS_LIST, null, (JsonObject)null, this);
      }
      catch(ApiException e)
      {
         if(listener != null)
         {
            // Code 0 with a null error marks a failure before any server response existed.
            listener.onFriendListRetrievalFailed(0, null);
         }
      }
   }
   
   void requestFriendDelete(String requestId, String userId, FriendDeleteListener listener)
   {
      try
      {
         PendingRequest request = new PendingRequest(Endpoint.FRIENDS_DELETE_FRIEND, listener);
         // Saved on the request because the delete branch reads it back to update the friend
         // cache, rather than reading it from the response.
         request.putExtra("userId", userId);
         RequestRegistry.getInstance().register(requestId, request);
         
         // The user id goes in the endpoint's argument array, and no JSON body is sent.
         ApiClient.sendJson(requestId, Endpoint.FRIENDS_DELETE_FRIEND, new String[]{userId}, (JsonObject)null, this);
      }
      catch(ApiException e)
      {
         if(listener != null)
         {
            listener.onFriendDeleteFailed(0, null);
         }
      }
   }
   
   /**
    * After handling the response notify the listener if one exists.
    */
   @Override
   public void onResponseReceived(String requestId, JsonServerResponse response)
   {
      PendingRequest request = RequestRegistry.getInstance().getRequest(requestId);
      
      // If either the response or the registered request is missing, the listener is never
      // notified.
      if(response == null || request == null || request.getType() == null)
      {
         return; //just return in this case we can't do anything without a valid response and original request
      }
      
      int responseCode = response.getResponseCode();
      // The listener is stored as a Marker and cast per endpoint below, so it must match the
      // endpoint it was registered with.
      Marker listener = request.getListener();
      
      switch(request.getType())
      {
         case FRIENDS_LIST:
         {
            LogUtils.println("------ FRIENDS_LIST: responseCode=" + responseCode);
            
            // Only exactly 200 is success; a 204, for example, takes the failure branch.
            if(responseCode == 200)
            {
               //parse items and add to friends list
               JsonObject jsonObject = response.getJson();
               // A 200 without "items" still reports success but caches nothing.
               if(jsonObject != null && jsonObject.get("items") != null)
               {
                  // The anonymous TypeToken subclass keeps the generic List<RenrizaUser> type that
                  // erasure would otherwise lose.
                  Type listType = new TypeToken<List<RenrizaUser>>() {}.getType();
                  // getGson excludes fields lacking @Expose, so only annotated RenrizaUser fields
                  // are filled.
                  List<RenrizaUser> friends = (List<RenrizaUser>)GsonFactory.getGson().fromJson(jsonObject.get("items"), listType);
                  
                  if(friends != null)
                  {  
                     for(RenrizaUser user : friends)
                     {
                        FriendsManager.getInstance().cacheFriend(user);
                     }
                  }
               }
               
               if(listener != null)
               {
                  ((FriendListListener)listener).onFriendListRetrievalSucceeded();
               }
            }
            else
            {
               ErrorResponse error = null;
               if(response != null && response.getJson() != null)
               {
                  // Parsed with the same expose-only Gson, so only @Expose fields of ErrorResponse
                  // are set.
                  error = GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
               }
               if(listener != null)
               {
                  ((FriendListListener)listener).onFriendListRetrievalFailed(responseCode, error);
               }
            }
            break;
         }
         case FRIENDS_DELETE_FRIEND:
         {
            if(responseCode == 200)
            {
               FriendsManager.getInstance().removeFriend(request.getExtra("userId"));
               if(listener != null)
               {
                  ((FriendDeleteListener)listener).onFriendDeleteSucceeded();
               }
            }
            else
            {
               if(listener != null)
               {
                  ((FriendDeleteListener)listener).onFriendDeleteFailed(responseCode, null);
               }
            }
            break;
         }
         default:
         {
            // Any other endpoint type is ignored without notifying its listener.
            break;
         }
      }
   }
}
