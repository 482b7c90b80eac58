/*
 * Shows the signed-in user's offers as a list and lets them accept, reject, retract, inspect or
 * follow up on each one. Offers arrive from the server as text lines, each a record of fields
 * joined by fieldSeparator, and are kept in offerRecords; the adapter, the button handlers and the
 * tasks all re-split a record by position whenever they need a field. Row buttons route through
 * onRowAction; accept, reject and retract store selectedPosition and ask for confirmation with an
 * alert whose tag carries a request code, and onDialogDone then starts the matching background
 * task, which copies selectedPosition in onPreExecute. Each of the four tasks encrypts a
 * '~'-joined payload with AES/CBC, Base64- and URL-encodes it and posts it as parameter "e". Back
 * on the UI thread it updates offerRecords and the data overlay, unless leaving has been set.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.location.LocationManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.apache.commons.lang.StringUtils;

import talmelia.pro.library.AMPView;
import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.Offer_Action;
import talmelia.pro.library.Offer_Details;
import talmelia.pro.library.Offer_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements OnDialogDoneListener so that every alert shown through showAlert or
 * showAlertWithResource reports its button back to onDialogDone, keyed by the request code in the
 * dialog tag.
 */
public  class Offers extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener {

	/**
	 * Created once in onCreate and reused by every task, which calls notifyDataSetChanged after
	 * changing offerRecords.
	 */
	OffersAdapter adapter;
	/**
	 * Set by goToMainScreen; each task's onPostExecute returns early while it is true, so no list
	 * or dialog updates happen after navigation away.
	 */
	boolean leaving = false;

	/**
	 * Stays true until the first load succeeds; hideDataOverlay does nothing while it is true, so
	 * a failed first load leaves the overlay up.
	 */
	boolean loading=true;

	/**
	 * Scrambled inputs to CommonUtils.unscramble; the first yields the AES key (only its first 16
	 * characters are used) and the second the IV, the same pair for every request in this screen.
	 */
	String keyMaterial = "fk56K05fcFE5OzI1NzJpNDc7UTkyNztRNztiVDg5UTI=",
		ivMaterial = "dmN0dH8iJykgKGF4dCIpIQ==",
		fieldSeparator = "_=::-";

	/**
	 * Row index that a pending accept, reject or retract applies to; -1 means none is pending.
	 */
	int selectedPosition=-1;

	/**
	 * One raw server line per offer, in list order; positions passed to the adapter, handlers and
	 * tasks index straight into this list.
	 */
	ArrayList<String> offerRecords=new ArrayList<String>();

	/**
	 * Keys are positions whose "more" button has been expanded; only key presence matters, the
	 * value is always 1.
	 */
	HashMap<Integer, Integer> expandedPositions=new HashMap<Integer, Integer>();

	/**
	 * Results from the listing screen (request 9011) and the purchase page (9032) are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The download overlay is shown before the first load, and LoadOffersTask hides it through
		// hideDataOverlay once the server answers with an offer list.
		setContentView(R.layout.offers);

		((Button) findViewById(R.id.exit)).setOnClickListener(this);
		((Button) findViewById(R.id.okOffersButton)).setOnClickListener(this);

		RelativeLayout dataLayout = ((RelativeLayout) findViewById(R.id.dataLayout));

		((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.VISIBLE);
           
		// The adapter reads offerRecords live, so the list starts empty and fills when
		// LoadOffersTask appends its records; the empty message passed to that first load means no
		// alert follows it.
		adapter = new OffersAdapter();
		
		((ListView) findViewById(R.id.offerListView)).setAdapter(adapter);
		
		// Keeps the soft keyboard from appearing when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // load the offer list
        new LoadOffersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});

	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	

 	@Override
 	public void onResume()
 	{
 		super.onResume();
 	}

 	
 	/**
 	 * Serves one row per record, picking one of three row layouts by offer type and rebinding
 	 * text, colours and button listeners on every getView call.
 	 */
 	public class OffersAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Row count follows offerRecords directly, so every change to that list must be
			// followed by notifyDataSetChanged.
			return offerRecords.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Rows never go through getItem or getItemId; each row reads its record from
			// offerRecords by position.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Chooses the row layout: status "accepted" gives 3 regardless of side, otherwise a first
		 * field of "1" (buyer) gives 2 and anything else gives 1.
		 */
		private int getOfferType(int position)
		{
			String record=offerRecords.get(position);
			// The separator contains no regex metacharacters, so split cuts on it literally; split
			// also drops trailing empty fields, which is why later fields are read only after a
			// length check.
			String[] fields=record.split(fieldSeparator);
			
			String buyer=fields[0];
			boolean isBuyer=buyer.equals("1");
			
			// Field 5 holds the status; a record with fewer than six fields counts as having no
			// status and is typed by side alone.
			String status=(fields.length>=6 ? fields[5] : "");
			
			if (status.equals("accepted"))
				return 3;
			else if (isBuyer)
				return 2;
			else
				return 1;
		}
		
		/**
		 * Inflates a fresh row for the layout of the offer's type; getView tags it with that type
		 * so recycled rows of another type are not reused.
		 */
		private View createRowView(final int position, ViewGroup parent)
		{
			int offerType=getOfferType(position);
			int layoutResID=(offerType==1 ? R.layout.offer_row_type1 : (offerType==2 ? R.layout.offer_row_type2 : R.layout.offer_row_type3));
			LayoutInflater inflater=(offerType==1 ? getLayoutInflater() :
				(offerType==2 ? getLayoutInflater() :
					getLayoutInflater()));

			// Passing parent with attachToRoot false lets the layout params come from the ListView
			// while leaving it to the ListView to add the row.
			return inflater.inflate(layoutResID, parent, false);
			
    	}

		/**
		 * Fills a row from its record: price and approximate dollar value, HTML title, date or
		 * expiry, status badge, button listeners, then button visibility via updateRowButtons.
		 */
		private void bindRow(final int position, final View row)
		{
			String record=offerRecords.get(position);
			String[] fields=record.split(fieldSeparator);
			
			String buyer=fields[0];
			boolean isBuyer=buyer.equals("1");
			// Field layout used here: 0 side flag, 3 timestamp in seconds, 5 status, 6 price in
			// coins, 8 hex-encoded listing title; missing fields become empty strings.
			String ts=(fields.length>=4 ? fields[3] : "");
			String status=(fields.length>=6 ? fields[5] : "");
			String price=(fields.length>=7 ? fields[6] : "");
			String listingTitle=(fields.length >= 9 ? Globals.hexToString(fields[8]) : "");
			
			TextView priceText=((TextView) row.findViewById(R.id.priceText));
			TextView approximatePriceText=((TextView) row.findViewById(R.id.approximatePrice));
			TextView titleText=((TextView) row.findViewById(R.id.titleText));
			TextView dateLabelText=((TextView) row.findViewById(R.id.dateLabelText));
			TextView statusText=((TextView) row.findViewById(R.id.postingStatusText));
			RelativeLayout layout=((RelativeLayout) row.findViewById(R.id.postingStatus));
				
			priceText.setText(CommonUtils.formatNumber(price)+" cPro Coins");
			
			// 150 coins per dollar
			float coins=Globals.parseBoundedInteger(price, 0, 0, Integer.MAX_VALUE);
			// At 150 coins per dollar, a price of 1500 gives 10.0, shown by the floor below as
			// "10".
			float usdPrice=coins/150;
			String approximateUsdPrice=""+(int)Math.floor(usdPrice);
			if (usdPrice < 10)
			{
				// Below ten dollars the value keeps two decimals: 100 coins gives 0.6667,
				// round(66.67) is 67, so "0.67"; 300 coins gives "2.0".
				approximateUsdPrice=""+(1.0*Math.round(usdPrice*100.0)/100);
			}
			
			// coins holds a whole number, so only a count of zero or less falls under two-thirds
			// of a coin, and those show "0.01" instead of "0.0".
			approximatePriceText.setText("approximately $"+(coins<0.6666667f ? "0.01" : approximateUsdPrice));
			titleText.setText(Globals.fromHtml(listingTitle));
			
			String dateText="";
			if (!status.equals("accepted"))
			{
				dateText=formatOfferDate(ts, false);
			}
			else
			{
				// Accepted offers show an expiry three weeks (1,814,400 seconds) after the offer
				// timestamp, date only; other offers show their own date and time.
				int threeWeeks=21*24*3600;
				int nts=Globals.parseBoundedInteger(ts, 0, 0, Integer.MAX_VALUE)+threeWeeks;
				
				dateText="expires "+formatOfferDate(""+nts, true);
			}
			
			dateLabelText.setText(Globals.fromHtml(dateText));
			
			// Status badge colour: green for "ini_offer", blue for "accepted", grey for anything
			// else, which also gets a blank label.
			String colorCode="#cccccc";
			if (status.equals("ini_offer"))
			{
				statusText.setText("active");
				colorCode="#55cc55";
			}
			else if (status.equals("accepted"))
			{
				statusText.setText("accepted");
				colorCode="#0000bb";
			}
			else
				statusText.setText(" ");
			
			layout.setBackgroundColor(Color.parseColor(colorCode));
			
			// Each row layout carries only some of these buttons, so each lookup is null-checked;
			// codes passed to onRowAction are 2 more, 3 contact, 4 listing, 5 details, 6 accept, 7
			// reject, 8 retract, 9 help, 10 meet.
			if (row.findViewById(R.id.acceptOfferButton)!=null)
				((Button) row.findViewById(R.id.acceptOfferButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Listeners are rebuilt on every bind so that a recycled row calls back
						// with its current position rather than the one it was first created for.
						onRowAction(position, 6, row);
					}
			});
			
			if (row.findViewById(R.id.rejectOfferButton)!=null)
				((Button) row.findViewById(R.id.rejectOfferButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 7, row);
					}
			});
			
			if (row.findViewById(R.id.retractOfferButton)!=null)
				((Button) row.findViewById(R.id.retractOfferButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 8, row);
					}
			});

			if (row.findViewById(R.id.moreButton)!=null)
				((Button) row.findViewById(R.id.moreButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 2, row);
					}
			});

			if (row.findViewById(R.id.contactButton)!=null)
				((Button) row.findViewById(R.id.contactButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 3, row);
					}
			});

			if (row.findViewById(R.id.listingButton)!=null)
				((Button) row.findViewById(R.id.listingButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 4, row);
					}
			});

			if (row.findViewById(R.id.listingButton2)!=null)
				((Button) row.findViewById(R.id.listingButton2)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 4, row);
					}
			});

			if (row.findViewById(R.id.detailsButton)!=null)
				((Button) row.findViewById(R.id.detailsButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 5, row);	// open offer details
					}
			});

			if (row.findViewById(R.id.helpButton)!=null)
				((Button) row.findViewById(R.id.helpButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 9, row);  // open cPro purchase page
					}
			});

			if (row.findViewById(R.id.meetButton)!=null)
				((Button) row.findViewById(R.id.meetButton)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onRowAction(position, 10, row);	// open offer action page
					}
			});

			// Button visibility depends on expandedPositions and status, so it is reapplied on
			// every bind as well as when "more" is tapped.
			updateRowButtons(row, position);
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			int offerType=getOfferType(position);
			
			// Every row created here gets a tag, so a recycled view is kept only when its tag
			// matches this position's offer type; a mismatch means a different layout and a new
			// row.
			if (view == null || !view.getTag().equals(""+offerType))
			{
				view = createRowView(position, parent);
				view.setTag(""+offerType);
			}
            
            bindRow(position, view);

			return view;
		}

    	
    }
 	
 	/**
 	 * Handler for certain button clicks for row at position
 	 * @param position
 	 * @param buttonId
 	 * @param row
 	 */
 	private void onRowAction(int position, int buttonId, View row)
 	{
 		// Toggles the row between collapsed and expanded and updates only that row's buttons,
 		// without a notifyDataSetChanged.
 		if (buttonId==2)
		{
			// "more" button
			
			if (expandedPositions.containsKey(position))
				expandedPositions.remove(position);
			else
				expandedPositions.put(position, 1);
			
			updateRowButtons(row, position);
		}
		else if (buttonId==3)
		{
			openReOffer(position);
		}
		else if (buttonId==4)
		{
			openListing(position);
		}
		else if (buttonId==5)
		{
			openOfferDetails(position);			
		}
		else if (buttonId==6)
		{
			// "accept" button clicked; location services are required before accepting
			
			selectedPosition=position;

			// With the GPS provider off, the accept confirmation is not shown; alert 333 explains
			// instead and onDialogDone can open location settings.
			if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				selectedPosition=position;
				showAlertWithResource(333, "", R.layout.gps_required_alert, false, false);
				return;
			}
			
			// Confirming alert 11 in onDialogDone starts AcceptOfferTask, which reads
			// selectedPosition set above.
			showAlert(11, "", "Would you like to accept this offer?", true, true);
		}
		else if (buttonId==7)
		{
			// "reject" button clicked, ask for confirmation before sending the request
			selectedPosition=position;
			// Confirming alert 12 starts RejectOfferTask for selectedPosition.
			showAlert(12, "", "Would you like to reject this offer?", true, true);
		}
		else if (buttonId==8)
		{
			// "retract" button clicked, ask for confirmation before sending the request
			selectedPosition=position;
			// Confirming alert 13 starts RetractOfferTask for selectedPosition.
			showAlert(13, "", "Would you like to retract this offer?", true, true);
		}
		else if (buttonId==9)
		{
			// open cpro purchase page
			openPurchasePage();
		}
		else if (buttonId==10)
		{
			// "meet & buy/sell" button clicked
			// -- open the activity for the actions associated with the offer
			openOfferAction(position);
		}
 	}
 	
 	
 	/**
 	 * Same as showAlert but the dialog body comes from a layout resource; the tag "alert:" plus
 	 * the request code is how onDialogDone tells dialogs apart.
 	 */
 	private void showAlertWithResource(int requestCode, String title, int resourceID, boolean cancelable, boolean closeOption)
	{
		AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, resourceID, cancelable, closeOption);

		try
		{
			// Any exception while showing the dialog is swallowed, so the dialog simply does not
			// appear and no callback follows.
			fragment.show(getFragmentManager().beginTransaction(), "alert:"+requestCode);
		} catch (Exception e)
		{
			;
		}
	}
	
	/**
	 * Shows a text alert tagged "alert:" plus requestCode; for example code 11 gives tag
	 * "alert:11", which onDialogDone splits back to 11.
	 */
	private void showAlert(int requestCode, String title, String message, boolean cancelable, boolean closeOption)
	{
		AlertDialogFragment fragment = AlertDialogFragment.newInstance(title, message, cancelable, closeOption);

		try
		{
			fragment.show(getFragmentManager().beginTransaction(), "alert:"+requestCode);
		} catch (Exception e)
		{
			;
		}
	}

 	/**
 	 * Sets the visibility of action buttons for the given position
 	 * @param rowView 
 	 * @param position
 	 */
 	private void updateRowButtons(View rowView, int position)
 	{
 		// Only "ini_offer" and "accepted" rows change here; for an open offer, "more" is visible
 		// while collapsed and contact, listing and details only once expanded.
 		if (rowView!=null)
		{
	 		String record=offerRecords.get(position);
			String[] fields=record.split(fieldSeparator);
			
			String status=(fields.length>=6 ? fields[5] : ""); 
	 		
			String buyer=fields[0];
			boolean isBuyer=buyer.equals("1");
	 		
			if (status.equals("ini_offer"))
			{
				if (rowView.findViewById(R.id.moreButton)!=null)
					((Button) rowView.findViewById(R.id.moreButton)).setVisibility(expandedPositions.containsKey(position) ? View.GONE : View.VISIBLE);
				
				if (rowView.findViewById(R.id.contactButton)!=null)
					((Button) rowView.findViewById(R.id.contactButton)).setVisibility(expandedPositions.containsKey(position) ? View.VISIBLE : View.GONE);
				
				if (rowView.findViewById(R.id.listingButton)!=null)
					((Button) rowView.findViewById(R.id.listingButton)).setVisibility(expandedPositions.containsKey(position) ? View.VISIBLE : View.GONE);
				
				if (rowView.findViewById(R.id.detailsButton)!=null)
					((Button) rowView.findViewById(R.id.detailsButton)).setVisibility(expandedPositions.containsKey(position) ? View.VISIBLE : View.GONE);
		
			}
			else if (status.equals("accepted"))
			{
				// The accepted row's action button is labelled for the user's side, using the same
				// buyer flag in field 0.
				if (rowView.findViewById(R.id.meetButton)!=null)
					((Button) rowView.findViewById(R.id.meetButton)).setText(isBuyer ? "meet & buy" : "meet & sell");
			}
 		}
 	}
 	
 	/**
 	 * Returns "" when the timestamp is missing, unparsable or zero; otherwise seconds are turned
 	 * into milliseconds and formatted with the device's default locale and time zone.
 	 */
 	private String formatOfferDate(String ts, boolean dateOnly)
 	{
 		long its=Globals.parseBoundedLong(ts, 0L, 0L, Long.MAX_VALUE);
 		if (its==0)
 			return "";
 		
 		Date date=new Date(its*1000);
 		SimpleDateFormat dateFormat=new SimpleDateFormat("MMM d, yyyy");
 		SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
 		
 		// The time is wrapped in <b> tags, so callers pass the result through Globals.fromHtml;
 		// with dateOnly the result is plain date text.
 		return "" + (dateOnly ? "" + dateFormat.format(date) : "" + dateFormat.format(date) + " <b>" + timeFormat.format(date) + "</b>");
 	}
 	
 	/**
 	 * Opens the re-offer screen for the listing behind this offer, doing nothing when the listing
 	 * URL in field 7 yields no center or posting ID.
 	 */
 	private void openReOffer(int position)
	{
 		String record=offerRecords.get(position);
 		String[] fields=record.split(fieldSeparator);
 		
 		String listingUrl=(fields.length>=8 ? fields[7] : "");
 		// The URL is cut into host part and path part: the center ID is the text after "//s" in
 		// the first part, and the posting ID the text after "/l/" in the second with one trailing
 		// slash removed, so parts ending "//s12" and "/l/345/" give 12 and 345.
 		String[] cityBoards=listingUrl.split(".shop.example");
 		String centerID="", postingID="";
 		if (cityBoards.length==2)
 		{
 			String[] centerIDs=cityBoards[0].split("\\/\\/s");
 			if (centerIDs.length==2)
 				centerID=centerIDs[1];
 			
 			String[] postingIDs=cityBoards[1].split("\\/l\\/");
 			if (postingIDs.length==2)
 				postingID=postingIDs[1].replaceAll("\\/$", "");
 		}
 		
 		if (!"".equals(postingID) && !"".equals(centerID))
 		{
 	 		// Field 1 is the poster ID, field 2 the hex-encoded poster name and field 10 the image
 	 		// host used by buildImageUrl.
 	 		String posterID=(fields.length>=2 ? fields[1] : "");
 			String postersName=(fields.length>=3 ? Globals.hexToString(fields[2]) : "");
 	 		String photoUrl=(fields.length>=11 ? fields[10] : "");
 	 		String shortTitle=(fields.length>=9 ? Globals.hexToString(fields[8]) : "");

			Intent intent=new Intent(this, Offer_cPro.class);
	 		intent.putExtra("posters_photo_url", buildImageUrl(photoUrl, Globals.parseBoundedInteger(posterID, 0, 0, Integer.MAX_VALUE)));
	 		intent.putExtra("posters_first_name", postersName);
	 		intent.putExtra("poster_id", posterID);
	 		// An unparsable center ID is passed as -1.
	 		intent.putExtra("center_id", Globals.parseBoundedInteger(centerID,-1,-1,Integer.MAX_VALUE));
	 		intent.putExtra("posting_id", postingID);
	 		intent.putExtra("short_title", shortTitle);
	 		intent.putExtra("cat_subcat", "sss::sss");
	 		intent.putExtra("listing_url", listingUrl);
	 		intent.putExtra("img_server_ip", photoUrl);
			intent.putExtra("re_offer", "1");
	 		 		
			startActivity(intent);
 		}
 		
	}
 	
 	/**
 	 * Opens the details screen with poster, price, title, offer ID (field 11) and side; like
 	 * openReOffer it needs both IDs from the listing URL, even though neither is passed on.
 	 */
 	private void openOfferDetails(int position)
	{
 		String record=offerRecords.get(position);
 		String[] fields=record.split(fieldSeparator);
 		
 		String listingUrl=(fields.length>=8 ? fields[7] : "");
 		String[] cityBoards=listingUrl.split(".shop.example");
 		String centerID="", postingID="";
 		if (cityBoards.length==2)
 		{
 			String[] centerIDs=cityBoards[0].split("\\/\\/s");
 			if (centerIDs.length==2)
 				centerID=centerIDs[1];
 			
 			String[] postingIDs=cityBoards[1].split("\\/l\\/");
 			if (postingIDs.length==2)
 				postingID=postingIDs[1].replaceAll("\\/$", "");
 		}
 		
 		if (!"".equals(postingID) && !"".equals(centerID))
 		{
 	 		String posterID=(fields.length>=2 ? fields[1] : "");
 			String postersName=(fields.length>=3 ? Globals.hexToString(fields[2]) : "");
 	 		String photoUrl=(fields.length>=11 ? fields[10] : "");

 			String listingTitle=(fields.length >= 9 ? Globals.hexToString(fields[8]) : "");
 			String price=(fields.length >= 7 ? fields[6] : "");
 			String offerID=(fields.length >= 12 ? fields[11] : "");
 			
 			String buyer=fields[0];
 			boolean isBuyer=buyer.equals("1");
 			
			Intent intent=new Intent(this, Offer_Details.class);
	 		intent.putExtra("posters_photo_url", buildImageUrl(photoUrl, Globals.parseBoundedInteger(posterID, 0, 0, Integer.MAX_VALUE)));
	 		intent.putExtra("posters_first_name", postersName);
	 		intent.putExtra("poster_id", posterID);
	 		intent.putExtra("price", price);
	 		intent.putExtra("offerId", offerID);
	 		intent.putExtra("title", listingTitle);
	 		// The side flag is passed as the string "1" or "0", not as a boolean.
	 		intent.putExtra("isBuyer", isBuyer ? "1" : "0");
	 		
	 		startActivity(intent);
 		}
	}
 	
 	/**
 	 * Passes the whole raw record so the action screen can split the fields itself.
 	 */
 	private void openOfferAction(int position)
	{
 		String record=offerRecords.get(position);
 		
		Intent intent=new Intent(this, Offer_Action.class);
 		intent.putExtra("offerRecord", record);
 		
		startActivity(intent);
 		
	}

 	/**
 	 * Opens the listing behind the offer as a single-item listing display; nothing happens when
 	 * the URL does not yield both IDs.
 	 */
 	private void openListing(int position)
	{
 		String record=offerRecords.get(position);
 		String[] fields=record.split(fieldSeparator);
 		
 		String listingUrl=(fields.length>=8 ? fields[7] : "");
 		String[] cityBoards=listingUrl.split(".shop.example");
 		String centerID="", postingID="";
 		if (cityBoards.length==2)
 		{
 			String[] centerIDs=cityBoards[0].split("\\/\\/s");
 			if (centerIDs.length==2)
 				centerID=centerIDs[1];
 			
 			String[] postingIDs=cityBoards[1].split("\\/l\\/");
 			if (postingIDs.length==2)
 				postingID=postingIDs[1].replaceAll("\\/$", "");
 		}
 		
 		if (!"".equals(postingID) && !"".equals(centerID))
 		{
 			// Builds the "bp", "center_id" and "posting_id" key-value fragment that cProListing is
 			// constructed from.
 			String apiCommand="\"bp\":\"0\",\"center_id\":\""+centerID+"\"";
 			apiCommand=apiCommand+",\"posting_id\":\""+postingID+"\"";
 			cProListing listing=new cProListing(apiCommand);
 			listing.formCProListingUrl();
 			// The listing object is stored in a shared static field before the display screen
 			// starts, and the extras describe a one-item list at index 0.
 			Globals.tempCProListingReference=listing;
 			
			Intent intent=new Intent(this, CProListingDisplay.class);
			intent.putExtra("nListings", 1);
			intent.putExtra("iListing",  0);
			intent.putExtra("inFavorites",  true);
			intent.putExtra("pageTitle",  "cPro Offer Item");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 9011; onActivityResult ignores the result.
			startActivityForResult(intent, 9011);
 		}
 	}
 	
 	private void openPurchasePage()
 	{
		Intent intent=new Intent(this, AMPView.class);
		intent.putExtra("url", "http://shop.example/coin_purchase.php");
		// Request code 9032; its result is likewise ignored.
		startActivityForResult(intent, 9032);
 	}

 	/**
 	 * Rejects the offer at selectedPosition on the server, then removes it from the list on
 	 * success or shows a retry alert on failure.
 	 */
 	private class RejectOfferTask extends AsyncTask<Void, Void, String>
    {
    	int position=-1;
    	
    	@Override
		public void onPreExecute()
		{
			((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setBackgroundColor(Color.parseColor("#f5ffffff"));
			
			((TextView) findViewById(R.id.e_progressText)).setText("processing...");
			
    		// The position is copied here on the UI thread so later changes to selectedPosition do
    		// not affect this request.
    		position=selectedPosition;
    		
    		if (!Globals.isLoggedIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers."))
    		{
        		// When the sign-in check fails, -1 makes doInBackground skip the request, and the
        		// empty response is reported as a server failure.
        		position=-1;
    		}
		}
    	
		@Override
		public String doInBackground(Void... nothing)
		{
			String response="";
			
			// Bounds check guards against the list having shrunk since the row was tapped.
			if (position>=0 && position<offerRecords.size())
			{
				String record=offerRecords.get(position);
		 		String[] fields=record.split(fieldSeparator);
		 		
		 		String posterID=(fields.length>=2 ? fields[1] : "");
		 		String offerID=(fields.length >= 12 ? fields[11] : "");
				
		 		String sharedKey=CommonUtils.unscramble(keyMaterial, false);
				sharedKey=sharedKey.substring(0, 16);
				// Payload is user ID, account key, offer ID (field 11) and poster ID (field 1)
				// joined by '~'.
				String initialData=Globals.cProAccount.user_id+"~"+Globals.cProAccount.key+"~"+offerID+"~"+posterID;
				try
				{
					// Any exception from encryption or the request leaves response empty, which
					// the check below treats as failure.
					Cipher aesCBC=Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec iv=new IvParameterSpec(CommonUtils.unscramble(ivMaterial, false).getBytes("UTF8"));
					SecretKeySpec keySpec=new SecretKeySpec(sharedKey.getBytes("UTF8"), "AES");
					aesCBC.init(Cipher.ENCRYPT_MODE, keySpec, iv);
					byte[] encryptedData=aesCBC.doFinal(initialData.getBytes("UTF8"));
					
					// The ciphertext is Base64-encoded and then URL-encoded before it goes into
					// the "e" form field.
					String encodedData=Base64.encodeToString(encryptedData, Base64.DEFAULT);
					initialData=CommonUtils.urlEncode(encodedData);
					
					HashMap<String, String> params=new HashMap<String, String>();
					String offerAcceptServer="o/ro.php";
					String theURL="https://"+CommonUtils.offersHost+"/"+offerAcceptServer;
					params.put("e", initialData);
					String returnData=cProHttp.makeRequest("POST", theURL, params, false);
								
					response=returnData.trim();
		
				} catch (Exception e)
				{
					;
				}
				
			}
			
			// Failure paths wait two seconds before returning; the overlay stays up until
			// onPostExecute runs.
			if (!response.startsWith("offer_rejected:ok"))
			{
				try
				{
					Thread.sleep(2000);
				} catch (Exception ex)
				{
					;
				}
			}
			
			return response;
		}
		
		@Override
		public void onPostExecute(String response)
		{
			if (leaving)
				return;

			// Anything not starting with "offer_rejected:ok", including an empty response, counts
			// as a failed request.
			if (!response.startsWith("offer_rejected:ok"))
			{
				selectedPosition=-1;
	    		((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);
				final String defaultMessage="The server is not responding. Please try again in 10-15 minutes.";
				showAlert(2, "", defaultMessage, true, false);				
			}
			else
			{
				// The record is dropped from the list and expandedPositions is shifted, so later
				// rows keep their expanded state.
				if (position>=0 && position<offerRecords.size())
				{
					offerRecords.remove(position);
					removeExpandedPosition(position);
					adapter.notifyDataSetChanged();
				}
				
				// Once the list is empty the "no offers" text replaces it, and with fewer than two
				// offers left the bottom note is shown again.
				if (offerRecords.size()==0)
					((TextView) findViewById(R.id.noOffersText)).setVisibility(View.VISIBLE);
				
				TextView note=((TextView) findViewById(R.id.bottomNoteTxt));
				if (offerRecords.size() < 2)
					note.setVisibility(View.VISIBLE);
				
				((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);				
				showAlert(2, "", "Offer rejected.", true, false);				
			}
		}
    }
 	
 	/**
 	 * Retracts the offer at selectedPosition; besides success and failure it handles the server
 	 * saying the offer was already accepted.
 	 */
 	private class RetractOfferTask extends AsyncTask<Void, Void, String>
    {
    	int position=-1;
    	
    	@Override
		public void onPreExecute()
		{
			((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setBackgroundColor(Color.parseColor("#f5ffffff"));
			
			((TextView) findViewById(R.id.e_progressText)).setText("processing...");
			
    		position=selectedPosition;
    		
    		if (!Globals.isLoggedIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers."))
    		{
        		position=-1;
    		}
		}
    	
		@Override
		public String doInBackground(Void... nothing)
		{
			String response="";
			
			if (position>=0 && position<offerRecords.size())
			{
				String record=offerRecords.get(position);
		 		String[] fields=record.split(fieldSeparator);
		 		
		 		String offerID=(fields.length >= 12 ? fields[11] : "");
				
		 		String sharedKey=CommonUtils.unscramble(keyMaterial, false);
				sharedKey=sharedKey.substring(0, 16);
				// Retract sends only user ID, account key and offer ID, without the poster ID.
				String initialData=Globals.cProAccount.user_id+"~"+Globals.cProAccount.key+"~"+offerID;
				try
				{
					Cipher aesCBC=Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec iv=new IvParameterSpec(CommonUtils.unscramble(ivMaterial, false).getBytes("UTF8"));
					SecretKeySpec keySpec=new SecretKeySpec(sharedKey.getBytes("UTF8"), "AES");
					aesCBC.init(Cipher.ENCRYPT_MODE, keySpec, iv);
					byte[] encryptedData=aesCBC.doFinal(initialData.getBytes("UTF8"));
					
					String encodedData=Base64.encodeToString(encryptedData, Base64.DEFAULT);
					initialData=CommonUtils.urlEncode(encodedData);
					
					HashMap<String, String> params=new HashMap<String, String>();
					String offerAcceptServer="o/ko.php";
					String theURL="https://"+CommonUtils.offersHost+"/"+offerAcceptServer;
					params.put("e", initialData);
					String returnData=cProHttp.makeRequest("POST", theURL, params, false);
								
					response=returnData.trim();
		
				} catch (Exception e)
				{
					;
				}
				
			}
			
			if (!response.startsWith("offer_retracted:ok"))
			{
				try
				{
					Thread.sleep(2000);
				} catch (Exception ex)
				{
					;
				}
			}
			
			return response;
		}
		
		@Override
		public void onPostExecute(String response)
		{
			if (leaving)
				return;

			// An already accepted offer cannot be retracted, so the list is cleared and reloaded;
			// LoadOffersTask appends to offerRecords, which is why it is emptied first, and shows
			// the message after loading.
			if (response.startsWith("already accepted"))
			{
				selectedPosition=-1;
				offerRecords.clear();
				adapter.notifyDataSetChanged();
				
				new LoadOffersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"This offer cannot be retracted as it has been accepted by the seller."});
			}
			else if (!response.startsWith("offer_retracted:ok"))
			{
				selectedPosition=-1;
	    		((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);
				final String defaultMessage="The server is not responding. Please try again in 10-15 minutes.";
				showAlert(2, "", defaultMessage, true, false);				
			}
			else
			{
				if (position>=0 && position<offerRecords.size())
				{
					offerRecords.remove(position);
					removeExpandedPosition(position);
					adapter.notifyDataSetChanged();
				}
				
				if (offerRecords.size()==0)
					((TextView) findViewById(R.id.noOffersText)).setVisibility(View.VISIBLE);
				
				TextView note=((TextView) findViewById(R.id.bottomNoteTxt));
				if (offerRecords.size() < 2)
					note.setVisibility(View.VISIBLE);
				
				((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);				
				showAlert(2, "", "Offer retracted.", true, false);				
			}
		}
    }
 	
 	/**
 	 * Accepts the offer at selectedPosition and marks its record accepted in place, so the row
 	 * switches to the accepted layout.
 	 */
 	private class AcceptOfferTask extends AsyncTask<Void, Void, String>
    {
    	int position=-1;
    	
    	@Override
		public void onPreExecute()
		{
			((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setBackgroundColor(Color.parseColor("#f5ffffff"));
			
			((TextView) findViewById(R.id.e_progressText)).setText("processing...");
			
    		position=selectedPosition;
    		
    		if (!Globals.isLoggedIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers."))
    		{
        		position=-1;
    		}
		}
    	
		@Override
		public String doInBackground(Void... nothing)
		{
			String response="";
			
			if (position>=0 && position<offerRecords.size())
			{
				String record=offerRecords.get(position);
		 		String[] fields=record.split(fieldSeparator);
		 		
		 		String posterID=(fields.length>=2 ? fields[1] : "");
		 		String offerID=(fields.length >= 12 ? fields[11] : "");
				
		 		String sharedKey=CommonUtils.unscramble(keyMaterial, false);
				sharedKey=sharedKey.substring(0, 16);
				// The accept payload also carries the device's latitude and longitude and the
				// URL-encoded search city name, after offer and poster IDs.
				String initialData=Globals.cProAccount.user_id+"~"+Globals.cProAccount.key+"~"+offerID+"~"+posterID+"~"+Globals.deviceLatitude+","+Globals.deviceLongitude+"~"+CommonUtils.urlEncode(Globals.searchLocation.city_name);
				try
				{
					Cipher aesCBC=Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec iv=new IvParameterSpec(CommonUtils.unscramble(ivMaterial, false).getBytes("UTF8"));
					SecretKeySpec keySpec=new SecretKeySpec(sharedKey.getBytes("UTF8"), "AES");
					aesCBC.init(Cipher.ENCRYPT_MODE, keySpec, iv);
					byte[] encryptedData=aesCBC.doFinal(initialData.getBytes("UTF8"));
					
					String encodedData=Base64.encodeToString(encryptedData, Base64.DEFAULT);
					initialData=CommonUtils.urlEncode(encodedData);
					
					HashMap<String, String> params=new HashMap<String, String>();
					String offerAcceptServer="o/ao.php";
					String theURL="https://"+CommonUtils.offersHost+"/"+offerAcceptServer;
					params.put("e", initialData);
					String returnData=cProHttp.makeRequest("POST", theURL, params, false);
								
					response=returnData.trim();
		
				} catch (Exception e)
				{
					;
				}
				
			}
			
			if (!response.startsWith("offer_accepted:ok"))
			{
				try
				{
					Thread.sleep(2000);
				} catch (Exception ex)
				{
					;
				}
			}

			return response;
		}
		
		@Override
		public void onPostExecute(String response)
		{
			if (leaving)
				return;

			// When the server reports the offer as already accepted, the list is reloaded and that
			// message is shown after the load.
			if (response.startsWith("already accepted"))
			{
				offerRecords.clear();
				adapter.notifyDataSetChanged();
				
				new LoadOffersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"This offer has already been accepted."});
			}
			else if (!response.startsWith("offer_accepted:ok"))
			{
				selectedPosition=-1;
	    		((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);
				final String defaultMessage="The server is not responding. Please try again in 10-15 minutes.";
				showAlert(2, "", defaultMessage, true, false);				
			}
			else
			{
				// The record is edited through selectedPosition, which still holds the accepted
				// row's index here; the record needs at least six fields for the status slot to
				// exist.
				String curRecord=offerRecords.get(selectedPosition);
				String[] cFields=curRecord.split(fieldSeparator);
				// status field
		 		cFields[5]="accepted";
		 		// StringUtils.join rebuilds the record with the same separator; for example fields
		 		// "1", "7", ..., "ini_offer", ... become the same line with "accepted" in slot 5.
		 		String editedRecord=StringUtils.join(cFields, fieldSeparator);
		 		offerRecords.set(selectedPosition, editedRecord);
		 		adapter.notifyDataSetChanged();

		 		
				selectedPosition=-1;
		    		
				((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);
				showAlert(2, "", "Offer accepted. Please check your email for the next step instructions.", true, false);				
			}
		}
    }
    
    /**
     * Fetches the user's offers and appends each record line to offerRecords, then shows the list,
     * the "no offers" state or a failure alert that leads back to the main screen.
     */
    private class LoadOffersTask extends AsyncTask<String, Void, String>
    {
    	/**
    	 * Set only when the sign-in check in onPreExecute passes; without it no request is made.
    	 */
    	boolean signedIn=false;
    	String message="";
    	ArrayList<String> loadedRecords=new ArrayList<String>();
    	
    	@Override
		public void onPreExecute()
		{
    		if (!Globals.isLoggedIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers."))
    		{
    			return;
    		}
    		
    		signedIn=true;
		}
    	
		@Override
		public String doInBackground(String... msg)
		{
			// The message argument is shown as an alert after a successful load; "" means no
			// alert.
			message=msg[0];
			
			String response="";
			
			if (signedIn)
			{
		 		String sharedKey=CommonUtils.unscramble(keyMaterial, false);
				sharedKey=sharedKey.substring(0, 16);
				String initialData=Globals.cProAccount.user_id + "~" + Globals.cProAccount.key;
				try
				{
					Cipher aesCBC=Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec iv=new IvParameterSpec(CommonUtils.unscramble(ivMaterial, false).getBytes("UTF8"));
					SecretKeySpec keySpec=new SecretKeySpec(sharedKey.getBytes("UTF8"), "AES");
					aesCBC.init(Cipher.ENCRYPT_MODE, keySpec, iv);
					byte[] encryptedData=aesCBC.doFinal(initialData.getBytes("UTF8"));
					
					String encodedData=Base64.encodeToString(encryptedData, Base64.DEFAULT);
					initialData=CommonUtils.urlEncode(encodedData);
					
					HashMap<String, String> params=new HashMap<String, String>();
					String offerLoadServer="o/ol.php";
					String theURL="https://"+CommonUtils.offersHost+"/"+offerLoadServer;
					params.put("e", initialData);
					String returnData=cProHttp.makeRequest("POST", theURL, params, false);
								
					response=returnData.trim();
					
					// The response is split into lines, and only lines containing the separator
					// count as offer records, so a header line such as the "offers:" prefix is
					// skipped.
					String[] lines=response.split("\n");
					for (String line: lines)
					{
						if (line.contains(fieldSeparator))
							loadedRecords.add(line);
					}
				} catch (Exception e)
				{
					;
				}
			}
			
			return response;
		}
		
		@Override
		public void onPostExecute(String response)
		{
			if (leaving)
				return;
			
			// Appends rather than replaces; callers that reload clear offerRecords first.
			offerRecords.addAll(loadedRecords);
			adapter.notifyDataSetChanged();
			
			// A missing "offers:" prefix, including the empty response when not signed in, shows
			// alert 1, whose confirmation goes to the main screen.
			if (!response.startsWith("offers:"))
			{
				String defaultMessage="The server is not responding. Please try again in 10-15 minutes.";
				showAlert(1, "", defaultMessage, true, false);				
			}
			else
			{
				if (offerRecords.size()>0)
				{
					adapter.notifyDataSetChanged();
					
					((ListView) findViewById(R.id.offerListView)).setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.okOffersButton)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.noOffersText)).setVisibility(View.GONE);
					
					TextView note=((TextView) findViewById(R.id.bottomNoteTxt));
					
					// The bottom note is anchored to the bottom of its parent with a 20 dp bottom
					// margin once offers are shown.
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.setMargins(0, 0, 0, Globals.dpPixels(20.0f));
					note.setLayoutParams(params);
					
					// With two or more offers the note is hidden; the reject and retract tasks
					// show it again when the count drops below two.
					if (offerRecords.size() >= 2)
						note.setVisibility(View.GONE);
				}
				
				// Clearing loading first is what lets hideDataOverlay actually hide the overlay,
				// both now and after later reloads.
				loading=false;
				hideDataOverlay();
				
				if (!"".equals(message))
				{
					showAlert(2, "", message, true, false);				
				}
			}
		}
    }
    
	@Override
	public void onClick(View v)
	{
		// Both the exit button and the OK button shown in the "no offers" state lead back to the
		// main screen.
		if (v.getId()==R.id.exit || v.getId()==R.id.okOffersButton)
		{
			goToMainScreen();
		}
	}
	
	private void goToMainScreen()
	{
		// Setting leaving before navigating makes any running task skip its UI updates.
		leaving=true;

		Intent mainIntent=new Intent(this, MainScreen_cPro.class);

        // CLEAR_TOP with SINGLE_TOP finishes activities above an existing main screen in the task
        // and hands it the intent instead of creating a new instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(mainIntent);
	}
	
	/**
	 * Builds a photo URL from a host and a numeric ID: the path holds the full ID and then its
	 * last four digits zero-padded; an empty host or negative ID gives "".
	 */
	public String buildImageUrl(String ip, int shellId)
	{
		if (ip.length()==0 || shellId<0) return "";
		
		// For example 123456 gives "3456" and 42 gives "0042".
		String pp=String.format("%04d", (shellId % 10000));
		return "http://" + ip + "/up/" + shellId + "/" + pp;
	}

	@Override
	public void onDialogDone(String tag, boolean cancel, CharSequence input)
	{
		int requestCode=-1;
		
		// Only dialogs shown through showAlert or showAlertWithResource are handled; their tag
		// "alert:NN" is split to get the request code, and a missing or non-numeric code leaves -1
		// and returns.
		if (!cancel && tag.startsWith("alert:"))
		{
			int iCode=-1;
			try
			{
				String rCode=tag.split(":")[1];
	 			iCode=Integer.parseInt(rCode);
			} catch (Exception e)
			{
				;
			}
			
			requestCode=iCode;
			
			if (requestCode<0) return;
			
			// Code 1 is the failed-load alert, so confirming it leaves this screen.
			if (requestCode==1)
			{
				goToMainScreen();
			}
			else if (requestCode==333)
			{
				// The broadcast is sent before the settings check, whichever button closed the GPS
				// alert.
				sendBroadcast(new Intent("CheckDevicePosition"));
		 		
				// The GPS alert layout has an embedded settings button, reported as
				// "embeddedButton:" plus its view ID; only that button opens the system location
				// settings.
				if (input.toString().equals("embeddedButton:"+R.id.btnGpsSettings))
					startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
			}
			else if (requestCode==11)
			{
				// accept offer
				
				new AcceptOfferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			}
			else if (requestCode==12)
			{
				// reject offer
				
				new RejectOfferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			}
			else if (requestCode==13)
			{
				// retract offer
				
				new RetractOfferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			}
		}
		else if (cancel && tag.startsWith("alert:"))
		{
			int iCode=-1;
			try
			{
				String rCode=tag.split(":")[1];
	 			iCode=Integer.parseInt(rCode);
			} catch (Exception e)
			{
				;
			}
			
			requestCode=iCode;
			
			if (requestCode<0) return;
			
			// Cancelling the accept or reject prompt clears the pending selection.
			if (requestCode==11 || requestCode==12)
			{
				// user clicked cancel on accept/reject offer alert
				selectedPosition=-1;
			}
		}
	}

	/**
	 * Rebuilds expandedPositions after the row at position is removed: keys below stay, the
	 * removed key is dropped and keys above move down by one, so {1, 3, 4} with 3 removed becomes
	 * {1, 3}.
	 */
	private void removeExpandedPosition(int position)
	{
		HashMap<Integer, Integer> shifted=new HashMap<Integer, Integer>();
		for (Integer key: expandedPositions.keySet())
		{
			if (key<position)
				shifted.put(key, expandedPositions.get(key));
			else if (key>position)
				shifted.put(key-1, expandedPositions.get(key));
		}
		expandedPositions=shifted;
	}

	/**
	 * Ignored until the first successful load has cleared loading.
	 */
	public void hideDataOverlay()
	{
		if (loading) return;
		
		((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);        		
	}


}
