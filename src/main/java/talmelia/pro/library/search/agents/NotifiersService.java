/*
 * Runs as a background job that checks each active saved search for listings newer than those seen
 * on earlier runs, and posts a notification for each search with new hits. onStartJob starts a
 * thread for checkAndNotify, which stops early when there is no network or during quiet hours.
 * Otherwise processSavedSearches pages through each search with fetchSearchResults and
 * buildMatchList, and summarizeMatches and markNewItems compare ad ids against the per-page
 * highest ids in the alert's lastAdIds. Results pass between these methods as delimited strings,
 * so the separators must match on both sides.
 */
package talmelia.pro.library.search.agents;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import talmelia.pro.library.AlertItem;
import talmelia.pro.library.DrawableIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.StringIds;
import talmelia.pro.library.account.HttpClient;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Navigator;
import talmelia.pro.library.commons.SearchQuery;
import talmelia.pro.library.listings.Listing;

import org.apache.commons.lang3.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

@SuppressWarnings({"unchecked", "EmptyCatchBlock", "SimplifiableIfStatement", "unused"})
public class NotifiersService extends JobService {
	// Tags each entry in place by appending a _new_ or _old_ field and returns the highest id
	// seen, starting from -1. An entry counts as new only when its id and lastAdId are both
	// positive and its id is larger, so with no stored baseline nothing is new. Example: lastAdId
	// 500 with ids 510 and 490 marks 510 new and 490 old, and returns 510.
	private int markNewItems(String[] results, int lastAdId) {
		int highestAdIdFound = -1;
		for (int i = 0; i < results.length; i++) {
			int thisSearchResultAdId = CommonUtils.parseIntInRange(results[i].split("#___#")[0], -1, -1, Integer.MAX_VALUE);	
			if (thisSearchResultAdId > 0 && lastAdId > 0 && thisSearchResultAdId > lastAdId)
				results[i] += "#___#_new_";
			else 
				results[i] += "#___#_old_";
					
			if (highestAdIdFound < thisSearchResultAdId) 
				highestAdIdFound = thisSearchResultAdId;
		}
		return highestAdIdFound;		
	}
		
	// Sets the page on the shared query before building its request, so the query object is left
	// pointing at the last fetched page.
	private String fetchSearchResults(final SearchQuery query, int pageNum) {
		query.setPage(pageNum);
		query.buildRequest();
		return buildMatchList(HttpClient.request("POST", query.requestUrl, query.requestBody, false));
	}
	


	// Turns the raw response into adId#___#imageName entries joined by -:-, sorted by descending
	// ad id; a response with no records yields an empty string.
	private String buildMatchList(String htmlString) {						
		ArrayList<String> matchList = new ArrayList<>();
		               	
		// The regex escapes ^ and $ so the response is split on the literal separator between
		// listing records.
		String[] tokens = htmlString.split("#\\^\\$=-_");					
		for (int counter = 0; counter < tokens.length; counter++) {
			String json = tokens[counter];					
            // Only tokens that open a JSON object are records; their outer braces are stripped
            // before Listing parses the body.
            if (!json.startsWith("{\"")) continue;						
            json = json.replaceAll("^\\{", "").replaceAll("\\}$", "");						
            Listing l = new Listing(json);							
            matchList.add(l.adId + "#___#" + l.title + "#___#" + CommonUtils.getImageName(l.imageUrl).toString());						
		}
		
		Collections.sort(matchList, new Comparator<String>() {
	        public int compare(String result1, String result2) {
	        	String[] parts1 = result1.split("#___#");
	        	String[] parts2 = result2.split("#___#");
	        	int part1 = 0, part2 = 0;
	        	if (parts1.length >= 3)
	        		part1 = CommonUtils.parseIntInRange(parts1[0], 0, 0, Integer.MAX_VALUE);
	        	if (parts2.length >= 3)	
	        		part2 = CommonUtils.parseIntInRange(parts2[0], 0, 0, Integer.MAX_VALUE);		        	
	            // Both ids are kept at 0 or above, so the subtraction cannot overflow; larger ids
	            // sort first, e.g. 900 before 300.
	            return part2 - part1;  
	        }
		});

	    ArrayList<String> removeSecondPart = new ArrayList<>();
		for (int i = 0; i < matchList.size(); i++) { 		
			String[] parts = matchList.get(i).split("#___#");
        	// String.split drops trailing empty strings, so an entry with an empty image name
        	// splits into fewer than three parts and is left out.
        	if (parts.length >= 3)
        		removeSecondPart.add(parts[0] + "#___#" + parts[2]); //"abid#___#lastimagename", "234234#___#1475954240334.jpg", ...
		}
		return StringUtils.join(removeSecondPart, "-:-");
	}

	

	// Each exit path calls finishJob, so the dispatcher always hears that the job ended. Settings
	// are loaded before the quiet-hours check because that check reads the flag and range they
	// set.
	private void checkAndNotify(Context context, JobParameters jobParameters)  {
		if (!isNetworkAvailable(context)) {
			finishJob(jobParameters);
			return;
		}
		
		Navigator.loadSettings(context);	
		
		if (CommonUtils.quietHoursEnabled && isQuietHours(context)) {
			finishJob(jobParameters);
			return;
		}
		
		processSavedSearches(context);
				
		finishJob(jobParameters);		
	}
	
	
      	
	// Posts one notification that opens the main screen's alerts view when tapped. From Android O,
	// sound, vibration and lights belong to the notifier_channel channel, so they are set there.
	// On older versions the same choices go into the notification's defaults and sound fields.
	private void sendNotification(Context context, String message, String msgPostText) {
			
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
		Intent intent1 = new Intent(context, MainScreen_Integrated.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent1.setData(Uri.parse("startAlertsView"));
        intent1.putExtra("startAlertsView", "1");
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
		Navigator.loadSettings(context);
		                    
        
        NotificationManager notif = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = "cPro Notifier";
			String description = "New cPro search matches.";
			String channelId = "notifier_channel";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channelToCreate = new NotificationChannel(channelId, name, importance);
			channelToCreate.setDescription(description);
			channelToCreate.setLightColor(Color.WHITE);

			long[] vibrationPattern = { 100, 200, 300, 400, 500, 400, 300, 200, 400 };
			channelToCreate.setVibrationPattern(vibrationPattern);

			channelToCreate.enableVibration(CommonUtils.notifyVibrate);
			channelToCreate.enableLights(CommonUtils.notifyLights);

			if (CommonUtils.notifySound) {
				int resId = 0;
				String anchor = "";
				if (CommonUtils.notifySoundFile.contains(".mp3")) {
					String file = CommonUtils.notifySoundFile.replace(".mp3", "");

					// getIdentifier returns 0 when no raw resource has that name, which skips
					// setSound and leaves the channel's default sound.
					resId = context.getResources().getIdentifier(file, "raw", context.getPackageName());
					anchor = "android.resource://" + context.getPackageName() + "/" + resId;
				}
				
				if (resId > 0) {
					Uri soundUri = Uri.parse(anchor);
					channelToCreate.setSound(soundUri,
							new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.build());
				}
				
			
			}

			

			notif.createNotificationChannel(channelToCreate);
		}
        
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notifier_channel");
        
        
        builder.setContentText(msgPostText);
        builder.setContentTitle(message);        
        builder.setSmallIcon(DrawableIds.push_icon);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());


        Notification n2 = builder.build();  
        
		int resId = 0;
		String anchor = "";
		if (android.os.Build.VERSION.SDK_INT  <  Build.VERSION_CODES.O) {
	        if (CommonUtils.notifyVibrate)
				n2.defaults |= Notification.DEFAULT_VIBRATE;
			
			if (CommonUtils.notifyLights)
				n2.defaults |= Notification.DEFAULT_LIGHTS;
		
			if (CommonUtils.notifySound) {			
				if (CommonUtils.notifySoundFile.contains(".mp3")) {
					String file = CommonUtils.notifySoundFile.replace(".mp3", "");
					resId = context.getResources().getIdentifier(file, "raw", context.getPackageName());
					anchor = "android.resource://" + context.getPackageName() + "/" + resId;
				}
			
				// A sound name without a matching raw resource falls back to the system default
				// sound.
				if (resId <= 0) 
					n2.defaults |= Notification.DEFAULT_SOUND;
				else
					n2.sound = Uri.parse(anchor);  
			}
			
		}

        // Every call uses the same id, so each notification replaces the one posted before it.
        notificationManager.notify(StringIds.app_name_cpro, n2);

	}
	

	// For each active alert, fetches up to ten pages and counts listings newer than each page's
	// stored highest id. It records the new highest ids and match totals on the shared alert list,
	// and queues a message when any page had new items. Notifications go out only after every
	// alert has been processed.
	private void processSavedSearches(Context context) {
		
		Navigator.loadAlerts(context);

		ArrayList<String> alertIds = new ArrayList<>();
		for (int i = 0; i < CommonUtils.alerts.size(); i++) {
			if (CommonUtils.alerts.get(i).active)  //only active searches, else skip
				alertIds.add("" + i);
		}
		
		if (alertIds.size() == 0) return;
		
		final long batchSize = 10; // at most this many pages per search
		// Wall-clock limit of three minutes, in seconds; it is checked before each alert, so an
		// alert already under way can run past it.
		int timeStop = (int) (System.currentTimeMillis() / 1000) + 60*3;
		ArrayList<String> messageList = new ArrayList<>();
		
		for (int currentAntenna = 0; currentAntenna < alertIds.size(); currentAntenna++) {				
		   if ((int)(System.currentTimeMillis() / 1000) >= timeStop) break;
		   int alertIndex = CommonUtils.parseIntInRange(alertIds.get(currentAntenna), -1, -1, Integer.MAX_VALUE);
		   if (alertIndex < 0) continue;
		   if (alertIndex >= CommonUtils.alerts.size()) continue;
		   AlertItem currentAlert = CommonUtils.alerts.get(alertIndex);					
		   SearchQuery searchQuery = new SearchQuery(currentAlert.query);					
			boolean foundNewItem = false;
			boolean lastChanged = false;
			boolean alertUpdated = false;
			int matchCount = 0;
			String lastKeywords = "";
			String lastResultTitle = "";
			String[] lastImages = currentAlert.lastAdIds.split(":"); 
			int totalMaxPages = searchQuery.getPageCount();
			
			// Stored ids are reused only when their count equals the page count; otherwise every
			// page starts at -1, which makes this run a baseline that marks nothing new.
			int[] newHighestAdIds = new int[totalMaxPages]; //one for each possible page
			for (int i = 0; i < totalMaxPages; i++) {
				newHighestAdIds[i] = -1;			
				if (lastImages.length == totalMaxPages) { //just making sure its not changed
					newHighestAdIds[i] = CommonUtils.parseIntInRange(lastImages[i], -1, -1, Integer.MAX_VALUE);
				}
			}
			
			
			for (int page = 0; page < totalMaxPages; page++) {						
				if (page >= batchSize) break;

				searchQuery.preparePage(page);
				
				String data = fetchSearchResults(searchQuery, page);					
				if (data.length() == 0) continue;

				// The summary reads count-####-highestId followed by zero to two -####-label
				// parts; a page with fewer than two fields is skipped.
				String summarized = summarizeMatches(newHighestAdIds[page], data);
				String[] summarizedTokens = summarized.split("-####-");
				if (summarizedTokens.length < 2) continue;
				
				int searchMatches = CommonUtils.parseIntInRange(summarizedTokens[0], 0, 0, 100);

				if (searchMatches > 0)	{						
					foundNewItem = true;
					alertUpdated = true;
					matchCount += searchMatches;
				}

				// A page's stored id only rises, and only a positive id can replace it.
				int searchesNewHighestAdId = CommonUtils.parseIntInRange(summarizedTokens[1], -1, -1, Integer.MAX_VALUE);	

				if (searchesNewHighestAdId > 0) {
					if (searchesNewHighestAdId > newHighestAdIds[page]) {
						newHighestAdIds[page] = searchesNewHighestAdId;
						lastChanged = true;
						alertUpdated = true;
					}
				}
				
				CommonUtils.alerts.get(alertIndex).totalMatches += searchMatches; //result
				CommonUtils.alerts.get(alertIndex).lastCheckTime = System.currentTimeMillis(); //result

				
				// The first non-empty first label and the first non-empty second label across all
				// pages become the summary text.
				if (summarizedTokens.length >= 3) {
					if (lastKeywords.length() == 0 && summarizedTokens[2].length() > 0) {
						lastKeywords = summarizedTokens[2];
						
					}						
					
				}
				
				if (summarizedTokens.length >= 4) {
					if (lastResultTitle.length() == 0 && summarizedTokens[3].length() > 0) 
						lastResultTitle = summarizedTokens[3];										
				}
				
			} //end for loop


			
			
			if (lastChanged) {
				ArrayList<String> tmp = new ArrayList<>();
				for (int i = 0; i < newHighestAdIds.length; i++) { 
					tmp.add("" + newHighestAdIds[i]);
				}
				CommonUtils.alerts.get(alertIndex).lastAdIds = StringUtils.join(tmp, ":"); //update
			}
			
			
			
			if (foundNewItem) {
				CommonUtils.alerts.get(alertIndex).notificationCount++;				
			
				if ("".equals(lastKeywords)) 
					lastKeywords = "";
				if (!"".equals(lastResultTitle)) {
					if (!"".equals(lastKeywords)) 
						lastKeywords = lastKeywords + ", ";
					lastKeywords = lastKeywords + lastResultTitle;
				}
				// Example: 3 matches with labels A and B give "3 new:  A, B, ..."; more than 100
				// matches give "100+ new:" followed by the labels.
				if (matchCount > 2 && !"".equals(lastKeywords))	
					lastKeywords = lastKeywords + ", ...";
				
				
				String title = CommonUtils.alerts.get(alertIndex).name;
				String message = "";
				if (matchCount > 100) 
					message = "100+ new:";
				else
					message = matchCount + " new: ";
				message = message +  " " + lastKeywords;							
				
				// Title and message are joined with -////- here and split apart again before
				// sending.
				messageList.add(title + "-////-" + message);

			}
						
		
			
			// Saved only when new matches were found or a stored id rose; a changed lastCheckTime
			// alone does not trigger a save.
			if (alertUpdated)
				Navigator.saveAlerts(context);

		} //end outerloop for i
		
		
		for (String message : messageList) {
			String[] tokens = message.split("-////-");		
			sendNotification(context, tokens[0], tokens[1]);

		}

	}
	
	// Passes true as needsReschedule, asking the dispatcher to run the job again later.
	private void finishJob(JobParameters jobParameters) {
        jobFinished(jobParameters, true);
	}	
	
	// Reads a range such as 22:00-06:00 and reports whether the current local time falls inside
	// it, counting both ends. Hours of 24 become 0. A parse failure leaves that value and the ones
	// after it at zero. Text without both ':' and '-', or with more than one '-', means not quiet.
	private boolean isQuietHours(Context context) {

		if (!CommonUtils.quietHoursRange.contains(":") || !CommonUtils.quietHoursRange.contains("-"))
			return false;

		String[] stuff = CommonUtils.quietHoursRange.split("-");

		if (stuff.length != 2)
			return false;

		String strStartHour = "";
		String strStartMinute = "";
		String strEndHour = "";
		String strEndMinute = "";		
		String strStart = stuff[0];
		String strEnd = stuff[1];
		String[] startTmp = strStart.split(":");
		strStartHour = startTmp[0];
		String[] endTmp = strEnd.split(":");
		strEndHour = endTmp[0];
		int startH = 0;
		int startM= 0;
		int endH= 0;
		int endM= 0;
		try {
			startH = Integer.parseInt(strStartHour);
			endH = Integer.parseInt(strEndHour);
			strStartMinute = startTmp[1];
			startM = Integer.parseInt(strStartMinute);
			strEndMinute = endTmp[1];
			endM = Integer.parseInt(strEndMinute);					
			if (startH == 24)
				startH = 0;
			if (endH == 24)
				endH = 0;
			
		} catch (Exception er) {}
		
		Date now = new Date(System.currentTimeMillis());

		int currentHour = now.getHours();
		int currentMinutes = now.getMinutes();
		
		int startBut = (startH * 60) + startM; 
		int endBut = (endH * 60) + endM; 
		int currentBut = (currentHour * 60) + currentMinutes;
		
		// true means notifications will not be shown
		
		if (endBut <= startBut) {
			//wrap around midnight
			if (endBut < startBut && startBut > currentBut && endBut >= currentBut)
				return true;
			// For a range past midnight such as 22:00-06:00 (1320 and 360), 23:00 gives 1380 >=
			// 1320 and 03:00 gives 180 <= 360, so both are quiet, while 12:00 matches neither.
			// When start equals end, one of the two tests holds for every minute.
			return startBut <= currentBut || endBut >= currentBut;
		} else {
			// Example: 09:00-17:00 spans minutes 540 to 1020, so 12:00 (720) is inside and the
			// method returns true.
			if (endBut < currentBut || startBut > currentBut) { //outside the range, so no quiet hours
				return false;
			}
			return true;			
		}
		
	}
	

    
	// Splits a buildMatchList string and tags its entries through markNewItems against the page's
	// stored id. It returns the new count, the highest id and the second fields of up to two new
	// entries, joined by -####-. Those second fields are the image names buildMatchList kept, and
	// entries arrive sorted by descending id, so the labels come from the newest items. An input
	// with no entries still returns 0 and -1.
	public String summarizeMatches(int existingHighestAdId, String result) {						
		String[] reversedResults = result.split("-:-");

		if (reversedResults.length > 0) {

			int highestAdIdFound = this.markNewItems(reversedResults, existingHighestAdId);
			ArrayList<String> tmpLabels = new ArrayList<>();
			int searchMatches = 0;
			for (int k = 0; k < reversedResults.length; k++) { //mark the new added items in this list
				if (reversedResults[k].contains("#___#_new_")) {
					searchMatches++;
					String labelstr = reversedResults[k];								
					String[] tmp2 = labelstr.split("#___#"); //index 1 is the label
					if (tmpLabels.size() < 2 && tmp2.length > 1) { //only add two
						// Strips every character except letters, digits, spaces and $ , - ( ).
						tmpLabels.add(tmp2[1].replaceAll("[^a-zA-Z0-9$,\\-() ]", ""));
					}
				}
			}
			return searchMatches + "-####-" + highestAdIdFound + "-####-" + StringUtils.join(tmpLabels, "-####-");
		} else 
			return "";
	}
	


	// A network that is still connecting counts as available too.
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		return isConnected;

	}
	
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		// The checks make network requests, which Android forbids on the main thread, so they run
		// on a new thread. Returning true tells the dispatcher the job keeps running until
		// finishJob. The next run is scheduled right away, before this check finishes.
		final JobParameters job = jobParameters;
		new Thread(new Runnable() {
			@Override
			public void run() {			
				Context context = getApplicationContext();
				checkAndNotify(context, job);
			}		
		}).start();
		NotifierJobScheduler.schedule(getApplicationContext());
		return true;
	}


	// Returning false asks the dispatcher not to retry a job it stopped.
	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		return false;
	}
}
