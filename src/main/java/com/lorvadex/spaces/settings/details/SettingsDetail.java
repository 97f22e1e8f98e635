package com.lorvadex.spaces.settings.details;

/**
 * Base class for SettingsDetail objects.
 */
public abstract class SettingsDetail {

	/**
	 * The key of the preference which is affected by the details.
	 */
	public String preferenceKey;

	/**
	 * Create a new instance of {@link SettingsDetail}.
	 * @param preferenceKey the key of the preference which is affected by this object
	 */
	public SettingsDetail(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}

	/**
	 * Returns true if the details are available and false otherwise.
	 * @return  true if the details are available and false otherwise
	 */
	public abstract boolean isAvailable();

	/**
	 * Returns true if the details are supported on this device and false otherwise.
	 * @return true if details are supported on this device and false otherwise
	 */
	public boolean isSupported() {
		// Every device counts as supported unless a subclass overrides this.
		return true;
	}
}
