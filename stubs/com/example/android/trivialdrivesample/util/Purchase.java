// Stand-in for Google Play in-app billing (the IabHelper API, com.example.android.trivialdrivesample.util),
// which cannot run here: a paid purchase. No purchase is ever paid here, so none is made.
package com.example.android.trivialdrivesample.util;

public class Purchase {
	private String sku = "";
	private String orderId = "";
	private long purchaseTime;
	private String developerPayload = "";
	private String token = "";

	private Purchase() {
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
