package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Checks settings changes against the capabilities of the cached device before they are sent.
 * Only values present in the changes are checked, each against the range or list the camera
 * reports; a range the camera does not report (maximum 0) is not checked. After a failed check,
 * or before any check, getErrorResponse describes the failure as {"errors":[{"code":...}]}.
 */
class DeviceSettingsValidation {

	static final String DEVICE_NOT_FOUND = "device-not-found";

	private String errorCode = DEVICE_NOT_FOUND;

	boolean isSettingsValid(String deviceId, DeviceSettings settings) {
		errorCode = findError(deviceId, settings);
		return errorCode == null;
	}

	/**
	 * Null after a successful check.
	 */
	ErrorResponse getErrorResponse() {
		if (errorCode == null) {
			return null;
		}
		JsonObject error = new JsonObject();
		error.addProperty("code", errorCode);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject body = new JsonObject();
		body.add("errors", errors);
		return new Gson().fromJson(body, ErrorResponse.class);
	}

	private String findError(String deviceId, DeviceSettings settings) {
		Device device = deviceId == null ? null : DevicesManager.getInstance().getOriginalDeviceById(deviceId);
		if (device == null || settings == null) {
			return DEVICE_NOT_FOUND;
		}

		String displayName = settings.getDisplayName();
		if (displayName != null && displayName.trim().length() == 0) {
			return "invalid-display-name";
		}

		DeviceCapabilities caps = device.getCapabilities();
		CamSettings cam = settings.getCamSettings();
		CamCapabilities camCaps = caps == null ? null : caps.getCamCapabilities();
		if (cam != null && camCaps != null) {
			Double fps = cam.getFps();
			List<Double> fpsList = camCaps.getFpsList();
			if (fps != null) {
				if (fpsList != null && fpsList.size() > 0) {
					if (!fpsList.contains(fps)) {
						return "invalid-fps";
					}
				} else if (camCaps.getFpsMax() > 0 && (fps < camCaps.getFpsMin() || fps > camCaps.getFpsMax())) {
					return "invalid-fps";
				}
			}

			Integer quality = cam.getQuality();
			if (quality != null && camCaps.getQualityMax() > 0
					&& (quality < camCaps.getQualityMin() || quality > camCaps.getQualityMax())) {
				return "invalid-quality";
			}

			String resolutionId = cam.getResolutionId();
			if (resolutionId != null && camCaps.getResolutionList() != null
					&& camCaps.getResolutionById(resolutionId) == null) {
				return "invalid-resolution";
			}

			Integer sensitivity = cam.getMotionSensitivity();
			if (sensitivity != null && camCaps.getMotionSensitivityMax() > 0
					&& (sensitivity < camCaps.getMotionSensitivityMin() || sensitivity > camCaps.getMotionSensitivityMax())) {
				return "invalid-motion-sensitivity";
			}
		}

		SpeakerSettings speaker = settings.getSpeakerSettings();
		SpeakerCapabilities speakerCaps = caps == null ? null : caps.getSpeakerCapabilities();
		if (speaker != null && speakerCaps != null && speakerCaps.getVolumeMax() > 0
				&& (speaker.getVolume() < speakerCaps.getVolumeMin() || speaker.getVolume() > speakerCaps.getVolumeMax())) {
			return "invalid-volume";
		}

		return null;
	}
}
