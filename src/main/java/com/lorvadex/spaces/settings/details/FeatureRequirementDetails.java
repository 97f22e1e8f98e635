package com.lorvadex.spaces.settings.details;

import android.os.Bundle;

import com.lorvadex.android.spaceapplibrary.DeviceInfo;
import com.lorvadex.android.ssm.SpaceManager;

import java.util.List;

/**
 * Based on {@link Bundle} contents decides whether a particular feature is available on this device or not.
 */
public class FeatureRequirementDetails extends SettingsDetail {

	private SpaceManager spaceManager;
	private List<String> unsupportedDevices;
	private List<String> requiredFeatures;

	public FeatureRequirementDetails(Bundle arguments, SpaceManager spaceManager) {
		super(arguments.getString("preference"));
		// Both lists must be present in the bundle; isAvailable and isSupported iterate or search
		// them without null checks.
		this.unsupportedDevices = arguments.getStringArrayList("unsupported_devices");
		this.requiredFeatures = arguments.getStringArrayList("required_feature");
		this.spaceManager = spaceManager;
	}

	@Override
	public boolean isAvailable() {

		boolean allSupported = true;

		// An empty list leaves allSupported true, and &= queries every feature even after one
		// fails.
		for (String feature : requiredFeatures) {
			allSupported &= spaceManager.hasSystemFeature(feature);
		}

		return isSupported() && allSupported;
	}

	@Override
	public boolean isSupported() {
		// A device is excluded only on an exact match of its maker.
		return !unsupportedDevices.contains(DeviceInfo.getManufacturer());
	}
}
