// Stand-in for Google Play in-app billing (the IabHelper API, com.example.android.trivialdrivesample.util),
// which cannot run here: the items the user owns, which here are none.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	Inventory() {
	}

	public List<String> getAllOwnedSkus(String itemType) {
		return new ArrayList<String>();
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
