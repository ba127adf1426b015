package com.belriza.sdk;

/**
 * Represents a static, shared asset that is shared between various Views for common operation.
 * The getter methods give the cache key, the file name and the remote location of the asset.
 */
public enum StaticAsset {
	/*
	 * Static resources are cached under the "static_asset_<type>" key, where <type> is the
	 * lower case name of the enum value.
	 */
	INTERSTITIAL_CLOSE_BUTTON("close_button.png"),
	DIALOG_CLOSE_BUTTON("dialog_close_button.png"),
	GOOGLE_PLAY_ICON("google_play_icon.png");
	
	private String name;
	
	StaticAsset(String name) {
		this.name = name;
	}
	
	/**
	 * The key under which this asset is cached.
	 * @return The Asset key.
	 */
	public String getAssetKey() {
		// e.g. GOOGLE_PLAY_ICON gives "static_asset_google_play_icon"; toLowerCase uses the
		// default locale.
		return "static_asset_" + toString().toLowerCase();
	}
	
	/**
	 * The name of the file that the asset is represented by.
	 * @return The asset name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * For convenience only, the remote URL of this particular object.
	 * @return Url string
	 */
	public String getRemoteURL() {
		return "https://static.example/android-sdk/" + name;
	}
	
}
