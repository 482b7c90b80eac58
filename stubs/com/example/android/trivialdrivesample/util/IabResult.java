// Stand-in for Google Play in-app billing (the IabHelper API, com.example.android.trivialdrivesample.util),
// which cannot run here: the outcome of a billing operation.
package com.example.android.trivialdrivesample.util;

public class IabResult {
	private final int response;

	IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
