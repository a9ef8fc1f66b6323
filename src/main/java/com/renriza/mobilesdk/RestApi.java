package com.renriza.mobilesdk;

import static com.renriza.mobilesdk.EndpointTemplate.HttpMethod.*;

import com.renriza.im.ServerManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * List of urls and http verbs to use to access each endpoint.
 *
 */
class RestApi {
	/**
	 * Used whenever ServerManager gives no override. It is static, so each setBaseUrl call
	 * replaces it for the whole process.
	 */
	private static String defaultBaseUrl = "https://www.cloud-api.example/cxs/api";
	/**
	 * Same as getUrl(null): the override or default base url, with its full path kept.
	 */
	static String getBaseUrl() {
		return getUrl(null);
	}

	/**
	 * A non-null, non-empty ServerManager override always wins over the default. Only
	 * MOBILE_PAGE_URLS changes the result; null and every other endpoint get the base url
	 * unchanged.
	 */
	static String getUrl(Endpoint endpoint) {
		String overrideBaseUrl = ServerManager.getRestAPIBaseUrl();
		String baseUrl = null;
		if ((overrideBaseUrl != null) && (!overrideBaseUrl.isEmpty())) {
			baseUrl = overrideBaseUrl;
		}
		else {
			baseUrl = defaultBaseUrl;
		}
		// Check if endpoint needs to return custom url
		if(endpoint != null) {
			switch(endpoint) {
				case MOBILE_PAGE_URLS:
					// For MOBILE_PAGE_URLS, use the scheme, host name and port only
					try {
						URI uri = new URI(baseUrl);
						String scheme = uri.getScheme();
						baseUrl = uri.getHost();
						if (uri.getPort() != -1)
							baseUrl += ":" + uri.getPort();
						if (scheme != null)
							baseUrl = scheme + "://" + baseUrl;
					} catch (URISyntaxException e) {
						// On a parse failure baseUrl keeps the full base url, path included.
						e.printStackTrace();
					}
					
					break;
				default:
					break;
			}
		}
		return baseUrl;
	}
	

	/**
	 * Sets the default base url, appending "/cxs/api" and an https scheme where missing.
	 * @param baseRenrizaServerUrl
	 */
	static void setBaseUrl(String baseRenrizaServerUrl) {
		// Null or blank input leaves the current default untouched.
		if((baseRenrizaServerUrl == null) || baseRenrizaServerUrl.trim().equals(""))
			return;
		
		if(baseRenrizaServerUrl.endsWith("/cxs/api"))
			defaultBaseUrl = baseRenrizaServerUrl;
		else
			defaultBaseUrl = baseRenrizaServerUrl + "/cxs/api";
		// This tests the input, not the built value. Any "http" prefix counts, so a given http or
		// https scheme is kept.
		if(!baseRenrizaServerUrl.startsWith("http"))
			defaultBaseUrl = "https://" + defaultBaseUrl;
		LogUtils.println("New default REST API base url: " + defaultBaseUrl);
	}

	/**
	 * Each constant binds one http verb to a path relative to the base url. Paths use
	 * java.util.Formatter positional placeholders: %1$s takes the first argument and %2$s the
	 * second, so arguments must come in that order.
	 */
	enum Endpoint {
		AUTH_LOGIN                (new EndpointTemplate(POST, "/auth/login")),
		AUTH_LOGIN_SID            (new EndpointTemplate(POST, "/auth/login/sid")),
		AUTH_LOGOUT               (new EndpointTemplate(POST, "/auth/logout")),
		AUTH_GET_CUR_USER         (new EndpointTemplate(GET, "/auth/current")),
		// Create a new account
		AUTH_SIGNUP				  (new EndpointTemplate(POST, "/auth/signup")),
		// Starts the forgot password procedure
		AUTH_FORGOT_PASSWORD	  (new EndpointTemplate(POST, "/auth/forgotPassword/initiate")),
		// Starts the forgot username procedure
		AUTH_FORGOT_USERNAME	  (new EndpointTemplate(POST, "/auth/forgotUsername/initiate")),
		// Change the current user's account password
		AUTH_CHANGE_PASSWORD	  (new EndpointTemplate(POST, "/auth/changePassword")),

		OAUTH_CODE_GRANT		  (new EndpointTemplate(GET, "/oauthServer/codeGrant")),


		// DEVICES_SERVICE_INFO and DEVICES_SERVICE_CAPABILITIES share the paths of
		// DEVICES_GET_INFO and DEVICES_CAPABILITIES.
		DEVICES_LIST              (new EndpointTemplate(GET, "/devices")),
		DEVICES_GET_INFO          (new EndpointTemplate(GET, "/devices/%1$s")),
		DEVICES_SERVICE_INFO	  (new EndpointTemplate(GET, "/devices/%1$s")),

		DEVICES_CAPABILITIES       (new EndpointTemplate(GET, "/devices/%1$s/cap")),
		DEVICES_SERVICE_CAPABILITIES(new EndpointTemplate(GET, "/devices/%1$s/cap")),

		DEVICES_UPDATE			  (new EndpointTemplate(PUT, "/devices/%1$s/settings")),
		DEVICES_GET_SETTINGS	  (new EndpointTemplate(GET, "/devices/%1$s/settings")),
		DEVICES_FIRMWARE_UPGRADE   (new EndpointTemplate(POST, "/devices/%1$s/hw/do/startFwUpgrade")),
		/**
		 * This has the same path as DEVICES_GET_INFO. Only the verb differs, so the verb picks the
		 * action.
		 */
		DEVICES_DELETE_DEVICE 	  (new EndpointTemplate(DELETE, "/devices/%1$s")),
		DEVICES_CAM_FRAME         (new EndpointTemplate(GET, "/devices/%1$s/cam/frame")),
		DEVICES_PLAY_AUDIO_TRACK  (new EndpointTemplate(POST, "/devices/%1$s/audio/player/do/play")),
		DEVICES_GET_AUDIO_TRACK_LIST(new EndpointTemplate(GET, "/devices/%1$s/audio/tracks")),

		// Privacy endpoints for a given device.
		DEVICES_GET_PRIVACY_LIST   (new EndpointTemplate(GET,    "/devices/%1$s/privacy")),
		DEVICES_ADD_PRIVACY        (new EndpointTemplate(POST,   "/devices/%1$s/privacy")),
		/**
		 * The device id comes first, then the entry id: ("d1", "p7") gives
		 * "/devices/d1/privacy/p7".
		 */
		DEVICES_UPDATE_PRIVACY     (new EndpointTemplate(PUT,    "/devices/%1$s/privacy/%2$s")),
		DEVICES_DELETE_PRIVACY     (new EndpointTemplate(DELETE, "/devices/%1$s/privacy/%2$s")),

		// User access endpoints for a given device.
		DEVICES_GET_USER_ACCESS_LIST         (new EndpointTemplate(GET   , "/devices/%1$s/userAccess")),
		DEVICES_ADD_USER_ACCESS              (new EndpointTemplate(POST  , "/devices/%1$s/userAccess")),
		DEVICES_UPDATE_USER_ACCESS           (new EndpointTemplate(PUT   , "/devices/%1$s/userAccess/%2$s")),
		DEVICES_DELETE_USER_ACCESS			 (new EndpointTemplate(DELETE, "/devices/%1$s/userAccess/%2$s")),

		/**
		 * No placeholder here. "userAccessForAllDevices" is a fixed segment, not a device id.
		 */
		DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES   (new EndpointTemplate(GET, "/devices/userAccessForAllDevices"  )),
		DEVICES_SEND_USER_INVITATION			  (new EndpointTemplate(POST, "/devices/%1$s/do/sendUserInvitation")),
		DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES (new EndpointTemplate(GET,"/devices/userInvitationsForAllDevices")),


		DEVICES_RETRIEVE_FIRMWARE_INFO(new EndpointTemplate(GET, "/devices/%1$s/hw/firmwareInfo")),
		SCHEDULERS_LIST			  (new EndpointTemplate(GET, "/schedulers")),
		// Return only specified scheduler by given schedulerId
		SCHEDULERS_GET_BY_ID	  (new EndpointTemplate(GET, "/schedulers/%1$s")),
		// Updates a specified scheduler with the given schedulerId
		SCHEDULERS_UPDATE_BY_ID	  (new EndpointTemplate(POST, "/schedulers/%1$s")),
		// Adds a scheduler
		SCHEDULERS_ADD			  (new EndpointTemplate(POST, "/schedulers")),
		// Deletes the specified scheduler with the given schedulerId
		SCHEDULERS_DELETE_BY_ID	  (new EndpointTemplate(DELETE, "/schedulers/%1$s")),

		SERVICES_PRODUCTS		  (new EndpointTemplate(GET, "/services/forDevice/%1$s/products")),
		SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS(new EndpointTemplate(GET, "/services/subscription/change/%1$s/availProducts")),
		SERVICES_STATUS_FULL	  (new EndpointTemplate(GET, "/services/forDevice/%1$s/statusFull")),

		SERVICE_ACTIVATE_FREE_TRIAL	(new EndpointTemplate(POST, "/service/activateTrialForDevice")),
		
		USERS_CURRENT			  (new EndpointTemplate(GET, "/users/self")),
		USERS_CURRENT_UPDATE	  (new EndpointTemplate(PUT, "/users/self")),

		USERS_GET_EMAIL_SUBSCRIPTION_LIST (new EndpointTemplate(GET, "/users/self/emailLists")),
		USERS_EMAIL_SUBSCRIBE             (new EndpointTemplate(PUT,"/users/self/emailLists/%1$s")),

		FRIENDS_LIST			  (new EndpointTemplate(GET, "/friends")),
		// Removes a given friend from current logged in user
		FRIENDS_DELETE_FRIEND	  (new EndpointTemplate(DELETE, "/friends/%1$s")),
		
		EVENTS_GET_INFO			  (new EndpointTemplate(GET, "/events/%1$s")),
		EVENTS_DELETE_INFO		  (new EndpointTemplate(DELETE, "/events/%1$s")),
		EVENTS_PUT_INFO			  (new EndpointTemplate(PUT, "/events/%1$s")),
		EVENTS_GET_LIST			  (new EndpointTemplate(GET, "/events")),
		EVENTS_POST_INFO		  (new EndpointTemplate(POST, "/events")),

		// Lists the ids of devices that have events
		EVENTS_GET_DEVICEID_WITH_EVENTS	(new EndpointTemplate(GET, "/events/deviceIdsWithEvents")),

		ACTIVITY_LOG_ENTRIES					  (new EndpointTemplate(POST, "/activityLog/entries")),
		HIGHLIGHTS_BACKGROUND_MUSIC               (new EndpointTemplate(GET, "/highlights/bgMusic")),

		// Gets the highlight status
		HIGHLIGHTS_STATUS						  (new EndpointTemplate(GET, "/highlights/status")),

		// Generates a highlight
		HIGHLIGHTS_GENERATE						  (new EndpointTemplate(POST, "/highlights/do/generate")),
		// Gets the UI settings for a device
		UI_SETTINGS_GET_DEVICE					  (new EndpointTemplate(GET,  "/uiSettings/devices/%1$s")),
		UI_SETTINGS_UPDATE_DEVICE				  (new EndpointTemplate(POST, "/uiSettings/devices/%1$s")),

		// Creates an identity
		FACES_POST_IDENTITIES					  (new EndpointTemplate(POST, "/faces/identities")),

		// Lists identities
		FACES_GET_IDENTITIES					  (new EndpointTemplate(GET, "/faces/identities")),

		// Gets the specified identity
		FACES_GET_IDENTITIES_ID					  (new EndpointTemplate(GET, "/faces/identities/%1$s")),

		// Updates the specified identity
		FACES_PUT_IDENTITIES_ID					  (new EndpointTemplate(PUT, "/faces/identities/%1$s")),

		// Deletes the specified identity
		FACES_DELETE_IDENTITIES_ID				  (new EndpointTemplate(DELETE, "/faces/identities/%1$s")),

		// Adds images to the specified identity
		FACES_POST_IDENTITIES_ID_IMAGE			  (new EndpointTemplate(POST, "/faces/identities/%1$s/images")),

		// Gets a specified image of a specified identity
		FACES_GET_IDENTITIES_ID_IMAGE_ID		  (new EndpointTemplate(GET, "/faces/identities/%1$s/images/%2$s")),

		// Removes the image for the specified identity.
		FACES_DELETE_IDENTITIES_ID_IMAGE_ID       (new EndpointTemplate(DELETE, "/faces/identities/%1$s/images/%2$s")),
		// Resolved against the scheme, host and port of the base url only
		MOBILE_PAGE_URLS						  (new EndpointTemplate(GET, "/app/c/url.json"))
		
		;

		/**
		 * Set once by the constructor and never reassigned in this file.
		 */
		private EndpointTemplate route;

		private Endpoint(EndpointTemplate route) {
			this.route = route;
		}

		/**
		 * @return Url route path and http verb of this endpoint.
		 */
		protected EndpointTemplate getRoute() {
			return route;
		}
	}
}
