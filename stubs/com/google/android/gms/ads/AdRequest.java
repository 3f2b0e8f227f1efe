// Stand-in for the ads SDK's AdRequest: it carries nothing to any ad service.
package com.google.android.gms.ads;

public class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static class Builder
	{
		/**
		 * Ignores the id, unlike the SDK, which marks it a test device.
		 */
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
