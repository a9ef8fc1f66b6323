package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a URL that gets retrieved from the URL
 * management server.  The URL may be used to launch a page on the mobile
 * web page.
 *
 */
public class MobilePageUrl {
	@Expose @SerializedName("descr")
	private String description;

	@Expose @SerializedName("urlPattern")
	private String urlPattern;

	@Expose @SerializedName("params")
	private List<String> params;

	@Expose @SerializedName("routeParams")
	private List<String> routeParams;

	/**
	 * Fills the {{authority}}, {{params}} and {{routeParams}} tokens of the pattern. Returns null
	 * when there is no pattern. Only keys listed by the server with non-null values are used, and
	 * their order follows the map's iteration order. For example, with params ["locale"] and an
	 * empty map this gives "?locale=en_US&", with the trailing '&' kept.
	 */
	public String getMobilePageUrl(Map<String,String> params,
			Map<String,String> routeParams) {
		String result = null;

		// Without a URL pattern there is no mobile URL to build
		if(urlPattern != null) {
			String authority = RestApi.getUrl(RestApi.Endpoint.MOBILE_PAGE_URLS);
			String paramStr= "?";

			// Fill in the query string parameters with their
			// values first
			if(this.params != null) {
				if(params != null) {
					for(String key: params.keySet()) {
						if(this.params.contains(key) && params.get(key) != null) {
							paramStr+=key+"="+params.get(key)+"&";
						}
					}
				}

				// Add in special parameters
				if(this.params.contains("locale")) {
					// Only if the locale wasn't set explicitly.
					if(params ==  null || !params.containsKey("locale")) {
						paramStr+="locale="+Locale.getDefault().toString()+"&";
					}
				}

				if(this.params.contains("partnerId")) {
					// Only if the partner ID wasn't set explicitly.
					if(params ==  null || !params.containsKey("partnerId")) {
						paramStr+="partnerId="+SdkConfig.getPartnerId()+"&";
					}
				}
			}

			// We have at least one param, otherwise we only
			// have the "?", in which case leave the paramStr empty
			if(paramStr.length() <= 1) {
				paramStr="";
			}

			// Route params are path fragments, each value written as "/value".
			String routeParamStr= "";

			// Fill in the route params with their values.
			if(this.routeParams != null) {
				if(routeParams != null) {
					for(String key: routeParams.keySet()) {
						if(this.routeParams.contains(key) && routeParams.get(key) != null) {
							routeParamStr+="/"+routeParams.get(key);
						}
					}
				}
			}

			// String.replace substitutes every occurrence of a token. Tokens missing from the
			// pattern are simply unused.
			result = urlPattern.replace("{{authority}}", authority)
					.replace("{{params}}",paramStr)
					.replace("{{routeParams}}", routeParamStr);
		}
		return result;
	}

	/**
	 * Gets the URL with replacement/substitution tokens or
	 * wildcards inserted.
	 * @return URL with replacement/substitution tokens or
	 *   wildcards inserted.
	 */
	public String getUrlPattern() {
		return urlPattern;
	}

	/**
	 * Gets the possible query string parameters associated
	 * with this URL.
	 * @return List of possible query string parameters.
	 */
	public List<String> getParams() {
		return params;
	}

	/**
	 * Gets possible "route parameters" or path fragments
	 * associated with this URL.
	 * @return List of possible route parameters.
	 */
	public List<String> getRouteParams() {
		return routeParams;
	}

	/**
	 * Gets descriptive text associated with this URL.
	 * @return Descriptive text.
	 */
	public String getDescription() {
		return description;
	}
}
