/*
 * Background job that checks saved searches for new postings and posts a notification for each
 * search that has some, unless the device is offline or inside the user's silence window. One
 * branch reads saved agents from settings, each holding several city URLs, and parses their feeds
 * or HTML pages. The other runs the entries of Globals.cProSearches flagged as notifiers, using a
 * POST request with a GET fallback. Results travel as strings: "id#___#title" records joined by
 * "-:-", tagged "#___#new" or "#___#old" against the ID list stored on the previous run, then
 * summed up as "count-####-title-####-title" or "silent_update". Per-search state (lastMatch,
 * match counts, stored ID lists) is saved once after all searches run, and only then are the
 * collected alerts displayed.
 */
package talmelia.pro.library.search.agents;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;

import talmelia.pro.library.MainScreen;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.SavedSearch;
import talmelia.pro.library.SavedSearch_cPro;
import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SearchParameters;
import talmelia.pro.library.commons.SettingsGlobals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * IntentService handles each start on a worker thread, so the blocking network fetches below stay
 * off the main thread.
 */
public class SearchAgentsService extends IntentService {

    /**
     * The public no-argument constructor lets the system create the service from its manifest
     * entry; the string names the worker thread.
     */
    public SearchAgentsService() {
        super("SearchAgentsService");
    }

    public SearchAgentsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The application context is used for settings, system services and the notification for
        // the whole run.
        Context context = this.getApplicationContext();
        performSearchAgentSearches(context);
    }

    /**
     * Notification settings must be read before the silence check, because both the do-not-disturb
     * flag and the silence window come from Globals fields filled by readNotificationSettings.
     */
    private void performSearchAgentSearches(Context context)
    {
        if (isOnline(context)) {
            SettingsGlobals.readNotificationSettings(context);

            // Inside the silence window the run ends before any fetch, so no stored IDs or match
            // state change until a later run.
            if (Globals.NOTIFICATION_DO_NOT_DISTURB && withinSilenceTimeInterval(context)) {
                return;
            }

            boolean cProMarketActivated = Globals.inCProMarket(this);
            if (!cProMarketActivated)
                runSearchAgents(context);
            else
                runCProNotifiers(context);
        }
    }

    /**
     * Runs every saved search flagged as a notifier against the remote service, compares its
     * results with the IDs stored last time, and collects at most one alert per notifier.
     */
    private void runCProNotifiers(Context context) {

        boolean agentStateChanged;
        ArrayList<String> sIdx;

        SettingsGlobals.validateSettingGlobalsParametersInitialization(context);

        agentStateChanged = false;

        // loop over existing notifiers and run
        sIdx = new ArrayList<String>();
        // Indexes of notifier searches are gathered first; with none, the method returns before
        // any network request.
        for(int i=0; i<Globals.cProSearches.size(); i++) {
            SavedSearch_cPro search = Globals.cProSearches.get(i);
            if (search.isNotifier)
                sIdx.add(""+i);
        }
        if (sIdx.size() == 0) {
            return;
        }

        ArrayList<String> alertInfo = new ArrayList<String>();
        String c[];

        for (int i_notifier=0; i_notifier<sIdx.size(); i_notifier++) {

            // The stored index string is parsed back with -1 as the fallback, and anything outside
            // the current list size is skipped.
            int i_search = Globals.parseBoundedInteger(sIdx.get(i_notifier), -1, -1, Integer.MAX_VALUE);
            if (i_search < 0 || i_search >= Globals.cProSearches.size()) {
                continue;
            }

            SavedSearch_cPro search = Globals.cProSearches.get(i_search);
            SearchParameters searchParameters = new SearchParameters(search.searchParametersString);

            int newCount = 0;
            String newTitle1 = "", newTitle2 = "";

            boolean shouldAlert = false;

            // An empty result string means neither source yielded listings, so the search is left
            // untouched for this run.
            String searchResults = performCProBackpageSearch(searchParameters);

            if (searchResults.length() > 0) {
                String notificationInfo = cPro_checkForNotificationGeneratingNewMatches(i_search, searchResults);

                // The summary splits into count and up to two titles; for example "3-####-Red
                // bike-####-Oak desk" gives newCount 3, newTitle1 "Red bike" and newTitle2 "Oak
                // desk".
                if (notificationInfo.contains("-####-")) {

                    agentStateChanged = true;

                    // split notificationInfo, dig out new matches and first two postings
                    c = notificationInfo.split("-####-");

                    // #new matches---title 1---title 2

                    if (c.length>=2) {
                        shouldAlert = true;

                        newCount = newCount + Integer.parseInt(c[0]);
                        if (newTitle1.length() == 0)
                            if (c[1].length() > 0)
                                newTitle1 = c[1];
                        if (c.length>=3)
                            if (newTitle2.length() == 0)
                                if (c[2].length() > 0)
                                    newTitle2 = c[2];
                    }
                }
                else  {
                    // "silent_update" marks a first run that only stored a baseline, so state is
                    // saved but no alert is raised.
                    if (notificationInfo.contains("silent_update"))
                        agentStateChanged = true;
                }
            }

            // show alert? add to last match?
            if (shouldAlert) {

                // increment count of notifications being sent from this notifier (used for painting alerts list view)
                Globals.cProSearches.get(i_search).sentNotifications = Globals.cProSearches.get(i_search).sentNotifications + 1;

                // construct string for display
                String newTitleStr = "";
                // Titles are shown only when both exist; with a single new title the message
                // carries just the count.
                if (newTitle1.length() != 0 && newTitle2.length() != 0)
                    newTitleStr = newTitle1 + ", " + newTitle2;

                String alertTitle = Globals.cProSearches.get(i_search).name;
                // Counts above 100 are capped, so 150 new postings display as "100+ new:" followed
                // by the titles.
                String s = (newCount <= 100)? newCount+" new: ": "100+ new:";
                String alertString = ""+s + " " + newTitleStr;
                // Title and message are packed with "-////-" and split back apart in the display
                // loop below.
                alertInfo.add(alertTitle + "-////-" + alertString);
            }
        }

        // save if have made changes
        if (agentStateChanged) {
            // All notifier changes are written in one save, before any notification appears.
            SettingsGlobals.saveCProSearches(context);
        }

        // display notifications
        for(String record: alertInfo) {
            c = record.split("-////-");
            String alertTitle = c[0];
            String alertString = c[1];
            displayNotificationMessage(context, alertTitle ,alertString);
        }
    }

    /**
     * Same flow as the notifier branch, but for agents read from settings into a local list, where
     * each agent may cover several city URLs and its counts and titles are summed across cities.
     */
    private void runSearchAgents(Context context) {
        int iU, nAgents, i_notifier;
        boolean shouldAlert, agentStateChanged, agentWasReinitialized;
        String notificationInfo, url, searchResults;
        String alertTitle, alertString;
        String newTitleStr, s, c[], cityUrls[];

        ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
        SettingsGlobals.readAgents(context, searches);
        if (searches.size() == 0)
            return;

        nAgents = searches.size();
        agentStateChanged = false;

        ArrayList<String> alertInfo = new ArrayList<String>();

        for (i_notifier=0; i_notifier<nAgents; i_notifier++) {

            int newCount = 0;
            String newTitle1 = "", newTitle2 = "";

            // The agent's URL field holds city URLs separated by "::"; each is normalized with
            // Globals.removeRSS before use.
            cityUrls = searches.get(i_notifier).urls.split("::");
            for(int i=0; i<cityUrls.length; i++)
                cityUrls[i] = Globals.removeRSS(cityUrls[i]);

            // Reinitialization must come first so lastMatch has one ":"-separated slot per city
            // when updateLastMatch indexes it by city.
            agentWasReinitialized = checkSearchAgentInitialization(searches, i_notifier);
            if (agentWasReinitialized)
                agentStateChanged = true;

            shouldAlert = false;
            if (cityUrls.length > 0) {

                // New counts add up over all cities of one agent, while titles come from the
                // earliest cities that report any.
                for(iU = 0; iU<cityUrls.length; iU++) {
                    url = cityUrls[iU];
                    searchResults = parseCurrentCity(url);

                    if (searchResults.length() > 0) {
                        notificationInfo = checkForNotificationGeneratingNewMatches(searches, i_notifier, iU, searchResults);

                        if (notificationInfo.contains("-####-")) {

                            // split notificationInfo, dig out new matches and first two postings
                            c = notificationInfo.split("-####-");

                            // #new matches---title 1---title 2

                            if (c.length>=2) {
                                shouldAlert = true;
                                agentStateChanged = true;

                                newCount = newCount + Integer.parseInt(c[0]);
                                if (newTitle1.length() == 0)
                                    if (c[1].length() > 0)
                                        newTitle1 = c[1];
                                if (c.length>=3)
                                    if (newTitle2.length() == 0)
                                        if (c[2].length() > 0)
                                            newTitle2 = c[2];
                            }
                        }
                        else  {
                            if (notificationInfo.contains("silent_update"))
                                agentStateChanged = true;
                        }
                    }
                }
            }

            // show alert? add to last match?
            if (shouldAlert) {

                // increment count of notifications being sent from this notifier (used for painting alerts list view)
                searches.get(i_notifier).sentNotifications = searches.get(i_notifier).sentNotifications + 1;

                // construct string for display
                newTitleStr = "";
                if (newTitle1.length() != 0 && newTitle2.length() != 0)
                    newTitleStr = newTitle1 + ", " + newTitle2;

                // get alert contents
                alertTitle = searches.get(i_notifier).name;
                s = (newCount <= 100)? newCount+" new: ": "100+ new:";
                alertString = ""+s + " " + newTitleStr;

                alertInfo.add(alertTitle + "-////-" + alertString);
            }
        }

        // save if have made changes
        if (agentStateChanged) {
            // Saving the whole list persists lastMatch, matches, lastChecked and sentNotifications
            // changed during this run.
            SettingsGlobals.saveAgents(context, searches);
        }

        // display notifications
        for(String record: alertInfo) {
            c = record.split("-////-");
            alertTitle = c[0];
            alertString = c[1];
            displayNotificationMessage(context, alertTitle ,alertString);
        }
    }

    /**
     * lastMatch stores one ":"-separated record per city, so the record count is the colon count
     * plus one; an empty lastMatch still counts as one record.
     */
    private boolean checkSearchAgentInitialization(ArrayList<SavedSearch> list, int iAgent) {

        // if recently added cities to an existing search agent, up date the lastMatch parameter
        boolean reinitialized = false;

        int nCities = list.get(iAgent).urls.split("::").length;
        int nRecords = countOccurrences(list.get(iAgent).lastMatch, ':') + 1;

        // When cities outnumber records, every slot is reset, not only the new ones; for example
        // urls "a::b::c" with lastMatch "123" become "n/a:n/a:n/a", so each city takes a silent
        // first run next time.
        if (nRecords < nCities) {
            String newInitializationRecord = "";
            for(int i=0; i<nCities; i++) {
                if (newInitializationRecord.length() > 0)
                    newInitializationRecord = newInitializationRecord + ":";
                newInitializationRecord = newInitializationRecord + "n/a";
            }
            list.get(iAgent).lastMatch = newInitializationRecord;
            reinitialized = true;
        }
        return reinitialized;
    }

    /**
     * Fetches one city's results and returns "id#___#title" records joined by "-:-", or an empty
     * string when nothing matches.
     */
    public String parseCurrentCity(String url)
    {
        String listingID;
        String html;

        // go to web
        html = FetchHttpData.fetch_withUserAgent(Globals.ensureRSS(url.replace(" ","+")), Globals.userAgent,"");
        // Spaces become "+" before fetching, and everything from the first "from nearby" onward is
        // cut, so listings after that marker are never counted.
        html = html.replaceAll("(?s)from nearby.+", "");

        String record_list = "";

            // Globals.enableRSS chooses the parser, although the fetched URL always goes through
            // Globals.ensureRSS.
            if (Globals.enableRSS) {
                // The item pattern takes each item body, the record pattern takes the name and
                // text of each element with plain-text content, and the ID pattern takes eight or
                // more digits right before ".html" in the link.
                Pattern pattern_item = Pattern.compile("<item(>| [^>]*?>)(.+?)</item", Pattern.DOTALL);
                Pattern pattern_record = Pattern.compile("<([^>]+?)>([^<]+?)</", Pattern.DOTALL);
                Pattern pattern_idNumber = Pattern.compile("\\/([0-9]{8,})\\.html");

                // Sup tags and CDATA wrappers are unwrapped first because the record pattern only
                // matches text without a "<"; the CDATA rule keeps text up to its first "<" or
                // "]".
                html = html.replaceAll("(?s)<sup>([^<]+?)</sup>", "$1");
                html = html.replaceAll("(?s)<!\\[CDATA\\[([^<\\]]+).*?\\]\\]>", "$1");

                String item, name, value, adTitle, adUrl;

                Matcher matcher_item = pattern_item.matcher(html);
                while (matcher_item.find()) {

                    item = matcher_item.group(2);
                    // Entities are unescaped only after the item is isolated, so escaped markup
                    // inside a title cannot break the item match.
                    item = StringEscapeUtils.unescapeHtml(item);

                    adTitle = "";
                    listingID = "";

                    Matcher matcher_record = pattern_record.matcher(item);
                    while (matcher_record.find()) {
                        name = matcher_record.group(1);
                        value = matcher_record.group(2);
                        if (name.equals("title"))
                            adTitle = value;
                        else if (name.equals("link")) {
                            adUrl = value;
                            Matcher matcher_idNumber = pattern_idNumber.matcher(adUrl);
                            if (matcher_idNumber.find())
                                listingID = matcher_idNumber.group(1);
                        }
                    }
                    // Items without both a title and a numeric ID are dropped; titles over 25
                    // characters keep 22 and gain "...", so a 30-character title becomes 25
                    // characters.
                    if (adTitle.length() > 0 && listingID.length() > 0) {
                        if (adTitle.length() > 25)
                            adTitle = adTitle.substring(0, 22) + "...";
                        if (record_list.length() > 0)
                            record_list = record_list + "-:-";
                        record_list = record_list + listingID + "#___#" + adTitle;
                    }
                }
            }
            else {
                // HTML branch: each "hdrlnk" anchor after a paragraph tag gives the href in group
                // 1 and the title markup in group 2, which Html.fromHtml turns into plain text.
                Pattern pattern_item = Pattern.compile("<p.+?<a[^>]+?href=\"([^\"]+?)\"[^>]+?hdrlnk[^>]*?>(.+?)</a", Pattern.DOTALL);
                Pattern pattern_idNumber = Pattern.compile("\\/([0-9]{8,})\\.html");

                String adUrl, adTitle;

                Matcher matcher_item = pattern_item.matcher(html);
                while (matcher_item.find()) {

                    adUrl = matcher_item.group(1);
                    adTitle = Html.fromHtml(matcher_item.group(2)).toString();
                    listingID = "";

                        Matcher matcher_idNumber = pattern_idNumber.matcher(adUrl);
                        if (matcher_idNumber.find())
                            listingID = matcher_idNumber.group(1);

                    if (adTitle.length() > 0 && listingID.length() > 0) {
                        if (adTitle.length() > 25)
                            adTitle = adTitle.substring(0, 22) + "...";
                        if (record_list.length() > 0)
                            record_list = record_list + "-:-";
                        record_list = record_list + listingID + "#___#" + adTitle;
                    }
                }
            }

        return record_list;
    }

    /**
     * Classifies one city's results as new or old, stores the current IDs, and returns a summary
     * string, "silent_update" for a first run, or an empty string for no usable news or a bad city
     * index.
     */
    public String checkForNotificationGeneratingNewMatches(ArrayList<SavedSearch> searches, int i_notifier, int i_city, String searchResults)
    {
        String[] record_list, c;
        int i_listing, nNew,firstNewPosition;
        boolean firstResult;
        nNew   = 0;
        String notificationInfo = "";
        String topMatchListingId = "";

        record_list = searchResults.split("-:-");
        if (record_list.length ==0)
            return notificationInfo;

        // City index is checked against the agent's current URL count so ID lists are only read
        // and written for existing cities.
        int nCities = searches.get(i_notifier).urls.split("::").length;
        if (nCities <=0) return "";
        if (i_city < 0 || i_city >= nCities)
            return "";

        // Order matters: demarkation reads the IDs stored last run, and cacheListingIDs then
        // overwrites that list with this run's IDs for the next comparison.
        demarkateNewPostings(record_list, i_notifier, i_city);
        cacheListingIDs(record_list, i_notifier, i_city, true);

        firstNewPosition = -1;
        ArrayList<String> newTitles = new ArrayList<String>();

        // Every new posting adds to nNew, but only one among the first 25 sets firstNewPosition;
        // if all new postings sit at index 25 or later, no alert fires, yet their IDs are already
        // cached and count as old next run.
        for(i_listing=0 ; i_listing<record_list.length; i_listing++)
            if (record_list[i_listing].contains("#___#new"))  {

                c = record_list[i_listing].split("#___#");
                nNew = nNew + 1;

                if (newTitles.size() < 2)
                    if (c.length > 1)
                         newTitles.add(c[1]);

                if (i_listing<25)
                    if (firstNewPosition==-1)
                        firstNewPosition = i_listing;

                // The first new posting's ID becomes the city's lastMatch entry.
                if (topMatchListingId.length() == 0)
                    topMatchListingId = c[0];
            }

        if (firstNewPosition !=-1)  {

            // save if new include something new
            firstResult = updateLastMatch(searches, i_notifier, i_city, topMatchListingId);

            // On a real alert the agent's match total grows by nNew and lastChecked takes the
            // pattern "at HH:mm:ss on MM/dd/yyyy " with a trailing space from the date format.
            if (!firstResult) {
                searches.get(i_notifier).matches = searches.get(i_notifier).matches + nNew;
                SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd/yyyy ", Locale.US);
                SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm:ss",  Locale.US);
                Date myDate = Calendar.getInstance().getTime();
                String time = timeFormater.format(myDate);
                String date = dateFormater.format(myDate);
                searches.get(i_notifier).lastChecked = "at "+ time  + " on " + date;
                notificationInfo = nNew + "-####-" + StringUtils.join(newTitles, "-####-");
            }
            else  {
                // On a first run the IDs are also stored as the seen list, and only
                // "silent_update" is reported.
                cacheListingIDs(record_list, i_notifier, i_city, false);
                notificationInfo = "silent_update";
            }
        }

        return notificationInfo;
    }

    /**
     * Returns true when this city has no baseline yet: its slot is missing from lastMatch or holds
     * "n/a"; a missing slot leaves lastMatch unchanged.
     */
    private boolean updateLastMatch(ArrayList<SavedSearch> list, int i_notifier, int i_city, String newLastMatchRecord) {
        boolean firstResult = false;
        String[] records = list.get(i_notifier).lastMatch.split(":");
        if (i_city >= records.length) {
            firstResult = true;
        }
        else {
            if (records[i_city].contains("n/a"))
                firstResult = true;
            // The slot is replaced even on a first run; for example lastMatch "n/a:12345678" with
            // i_city 0 becomes "<new id>:12345678" and reports a first result.
            records[i_city] = newLastMatchRecord;
            list.get(i_notifier).lastMatch = StringUtils.join(records, ":");
        }
        return firstResult;
    }

    /**
     * Counts matching characters one by one; an empty string gives 0, so an empty lastMatch is
     * treated as one record.
     */
    public static int countOccurrences(String haystack, char needle) {
        int count = 0;
        for (int i=0; i < haystack.length(); i++) {
            if (haystack.charAt(i) == needle) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appends "#___#old" or "#___#new" to each record in place, depending on whether its ID
     * appears in the latest ID list stored for this agent and city.
     */
    private void demarkateNewPostings(String[] records, int i_notifier, int i_city)
    {
        String [] listingIDs;
        String listingId, c[];

        listingId = SettingsGlobals.readSearchResultsIds(this, SettingsGlobals.ListType.nn_latest, i_notifier, i_city);

        // create hashmap of previously seen listing ids to speed up lookup
        listingIDs = listingId.split("::");
        final HashMap<String,String> prevId = new HashMap<String,String>();
        for (String x: listingIDs)
            prevId.put(x,"1");

        // classify postings as new and old
        for(int i_listing = 0 ; i_listing<records.length;  i_listing++) {
            c = records[i_listing].split("#___#");
            listingId = c[0];
            if (prevId.containsKey(listingId))
                records[i_listing] = records[i_listing] + "#___#old";
            else
                records[i_listing] = records[i_listing] + "#___#new";
        }
    }

    /**
     * Stores the IDs of all tagged records either as the latest list, read by the next
     * demarkation, or as the seen list.
     */
    private void cacheListingIDs(String[] records, int i_notifier, int i_city, boolean writeAsLatest)
    {
        ArrayList<String> listingIDs;
        String[] c;
        int i_listing;

        listingIDs= new ArrayList<String>();
        for(i_listing = 0 ; i_listing<records.length;  i_listing++)
            {
                c = records[i_listing].split("#___#");
                // Records reach here already tagged, so they always have at least two parts and
                // every listing ID is kept.
                if (c.length>1)
                    listingIDs.add(c[0]);
            }

        SettingsGlobals.saveSearchResultsIds(this, writeAsLatest ? SettingsGlobals.ListType.nn_latest : SettingsGlobals.ListType.nn_seen, i_notifier, i_city, listingIDs);
    }

    /**
     * Builds and posts one notification that opens the main screen variant for the active market
     * with the alerts view requested.
     */
    private void displayNotificationMessage(Context context, String title, String  message){
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, Globals.inCProMarket(context) ? MainScreen_cPro.class : MainScreen.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing main screen forward instead of stacking a
        // new one, and the data URI and extra both carry the alerts-view request.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setData(Uri.parse("startAlertsView"));
        notificationIntent.putExtra("startAlertsView", "1");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    Notification notification = new Notification.Builder(context)
        .setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(R.drawable.push_icon)
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .build();

        // Settings are re-read so vibrate, light and sound flags match the user's current choices.
        SettingsGlobals.readNotificationSettings(context);

        if (Globals.NOTIFICATION_VIBRATE)
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (Globals.NOTIFICATION_LED)
            notification.defaults |= Notification.DEFAULT_LIGHTS;

        if (Globals.NOTIFICATION_SOUND) {

            int soundId = 0;
            // An ".mp3" name is looked up as a raw resource without its extension; getIdentifier
            // returns 0 when no such resource exists, which falls back to the default sound.
            if (Globals.NOTIFICATION_SOUNDFILE.contains(".mp3")) {
                String soundFileNameNoExtension = Globals.NOTIFICATION_SOUNDFILE.replace(".mp3", "");
                soundId = context.getResources().getIdentifier(soundFileNameNoExtension, "raw", context.getPackageName());
            }

            if (soundId <=0)
                notification.defaults |= Notification.DEFAULT_SOUND;
            else
                notification.sound =  Uri.parse("android.resource://" + context.getPackageName()  + "/"+soundId);
        }

        // The notification ID is the constant app name resource, so each call replaces the
        // previous notification and only the last alert of a run stays visible.
        notificationMgr.notify(R.string.app_name, notification);
    }

    /**
     * Online means an active network exists and is connected or connecting; no active network
     * gives null and so false.
     */
    public boolean isOnline(Context context) {
       ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Parses the silence setting "HH:MM-HH:MM", converts both ends and the local clock to minutes
     * since midnight, and returns true when the current time falls inside the window.
     */
    private boolean withinSilenceTimeInterval(Context context) {

        boolean abort;
        String [] times, hmFrom, hmTo;
        int hFrom,hTo,mFrom, mTo, currMin, toMin, fromMin;

        abort = false;

        if (Globals.NOTIFICATION_SILENCE_TIMES.contains(":") && Globals.NOTIFICATION_SILENCE_TIMES.contains("-")) {
            times = Globals.NOTIFICATION_SILENCE_TIMES.split("-");
            if (times.length == 2) {
                hmFrom = times[0].split(":");
                hmTo   = times[1].split(":");
                hFrom = 0; hTo = 0; mFrom = 0; mTo = 0;
                // Parse failures are swallowed, so values parsed before the failure stay and the
                // rest stay 0; hour 24 is folded to 0.
                try {
                    hFrom = Integer.parseInt(hmFrom[0]);
                    hTo = Integer.parseInt(hmTo[0]);
                    mFrom = Integer.parseInt(hmFrom[1]);
                    mTo = Integer.parseInt(hmTo[1]);
                    if (hFrom == 24) hFrom = 0;
                    if (hTo == 24) hTo = 0;
                } catch (Exception e) {
                    ;
                }

                Date current = new Date(System.currentTimeMillis());
                int hour = current.getHours();
                int minute = current.getMinutes();

                fromMin = hFrom*60 + mFrom;
                toMin = hTo*60 + mTo;
                currMin = hour*60+minute;

                // cases
                if (currMin <= toMin) {
                    if (fromMin <= toMin && fromMin <=currMin)
                        abort = true;
                    else if (fromMin >= toMin)
                        abort = true;
                }
                else {
                    if (toMin <= fromMin && fromMin <=currMin)
                        abort = true;
                }

            }
        }

        return abort;
    }

    /**
     * Posts the search's form data to the primary URL and, only when that yields no records,
     * fetches the fallback URL, so the two sources are never combined.
     */
    private String performCProBackpageSearch(SearchParameters searchParameters) {

        String results_str, cProHtml, bpHtml;

        cProHtml = cProHttp.makeRequest("POST", searchParameters.cpro_search_url, searchParameters.cpSearchPostData, false);

        results_str = parseCProResults(cProHtml);
        if (results_str.length() == 0) {
            bpHtml = FetchHttpData.fetch(searchParameters.bp_search_url);
            results_str = parseBackpageResults(bpHtml);
        }

        return results_str;
    }

    /**
     * The response is split on a fixed delimiter token, and each piece that starts with an object
     * opening is stripped of its outer braces and parsed by cProListing.
     */
    private String parseCProResults(String cProHtml)
    {
        ArrayList<String> listingRecords = new ArrayList<String>();
        String t[];
        String title, posting_id;

        // split the string into an array
        t = cProHtml.split("#\\^\\$=-_");

        // loop over the array and build a "posting id#___#title" record per listing
        for (int i = 0; i < t.length; i++) {
            String record = t[i];
            if (record.startsWith("{\"")) {
                record = record.replaceAll("^\\{", "").replaceAll("\\}$", "");

                cProListing listing = new cProListing(record);

                posting_id  = listing.posting_id;
                title       = Html.fromHtml(listing.title).toString();

                // Titles keep their full length here, unlike parseCurrentCity, which truncates at
                // 25 characters.
                listingRecords.add(posting_id + "#___#" + title);
            }
        }

        return StringUtils.join(listingRecords, "-:-");
    }

    /**
     * Each listing link after a "summaryHeader" marker gives a title, and the last path segment of
     * its href becomes the posting ID.
     */
    private String parseBackpageResults(String bpHtml)
    {
        ArrayList<String> listingRecords = new ArrayList<String>();
        String bp_url, bp_title, bp_posting_id, u[];

        Pattern pattern = Pattern.compile("\"summaryHeader\".+?href=\"([^\"]+?)\"[^>]*?>([^<]+?)<", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(bpHtml);
        while (matcher.find()) {
            bp_url      = matcher.group(1);
            bp_title    = matcher.group(2);

            // Trailing empty segments are dropped by split, so an href ending in "/" yields the
            // segment before the slash as its ID.
            u = bp_url.split("/");
            if (u.length>0) {
                bp_posting_id = u[u.length-1];
                listingRecords.add(bp_posting_id + "#___#" + bp_title);
            }
        }
        return StringUtils.join(listingRecords, "-:-");
    }

    /**
     * Notifier version of the city check: one result list per search, stored at location 0 under
     * the ss_ list types, with lastMatch holding a single ID.
     */
    public String cPro_checkForNotificationGeneratingNewMatches(int i_search, String searchResults) {

        String notificationInfo = "";

        String[] record_list = searchResults.split("-:-");
        if (record_list.length == 0) {
            return notificationInfo;
        }

        // As in the agent branch, the previous latest IDs must be read before this run's IDs
        // overwrite them.
        cPro_demarkateNewPostings(record_list, i_search);
        cPro_cacheListingIDs(record_list, i_search, true);

        int nNew = 0;
        String topMatchListingId = "";

        int firstNewPosition = -1;
        ArrayList<String> newTitles = new ArrayList<String>();
        String[] c;

        for(int i_listing = 0 ; i_listing < record_list.length; i_listing++) {
            if (record_list[i_listing].contains("#___#new"))  {

                c = record_list[i_listing].split("#___#");
                nNew = nNew + 1;

                if (newTitles.size() < 2)
                    if (c.length > 1)
                        newTitles.add(c[1]);

                if (i_listing < 25)
                    if (firstNewPosition == -1)
                        firstNewPosition = i_listing;

                if (topMatchListingId.length() == 0)
                    topMatchListingId = c[0];
            }
        }

        if (firstNewPosition != -1)  {

            boolean firstResult = cPro_updateLastMatch(i_search, topMatchListingId);
            if (!firstResult) {
                Globals.cProSearches.get(i_search).matches = Globals.cProSearches.get(i_search).matches + nNew;
                // A real alert records the match time as epoch milliseconds instead of formatted
                // text.
                Globals.cProSearches.get(i_search).lastMatchTimestamp = System.currentTimeMillis();
                notificationInfo = nNew + "-####-" + StringUtils.join(newTitles, "-####-");
            }
            else  {
                cPro_cacheListingIDs(record_list, i_search, false);
                notificationInfo = "silent_update";
            }
        }

        return notificationInfo;
    }

    /**
     * Tags records as old or new against the latest ID list stored for this search at location 0;
     * an empty store makes every posting new.
     */
    private void cPro_demarkateNewPostings(String[] records, int i_notifier)
    {
        String[] listingIDs, c;
        String storedIds, listingId;

        storedIds = SettingsGlobals.readSearchResultsIds(this, SettingsGlobals.ListType.ss_latest, i_notifier, 0);

        // create hashmap of previously seen listing ids to speed up lookup
        listingIDs = storedIds.split("::");
        final HashMap<String,String> prevId = new HashMap<String,String>();
        for (String x: listingIDs) {
            prevId.put(x, "1");
        }

        // classify postings as new and old
        for(int i_listing = 0 ; i_listing<records.length;  i_listing++) {
            c = records[i_listing].split("#___#");
            listingId = c[0];
            if (prevId.containsKey(listingId))
                records[i_listing] = records[i_listing] + "#___#old";
            else
                records[i_listing] = records[i_listing] + "#___#new";
        }
    }

    /**
     * Stores the tagged records' IDs under ss_latest for the next comparison, or under ss_seen on
     * a first run.
     */
    private void cPro_cacheListingIDs(String[] records, int i_notifier, boolean writeAsLatest)
    {
        ArrayList<String> listingIDs;
        String[] c;
        int i_listing;

        listingIDs= new ArrayList<String>();
        for(i_listing = 0 ; i_listing<records.length;  i_listing++)
        {
            c = records[i_listing].split("#___#");
            if (c.length > 1) {
                listingIDs.add(c[0]);
            }
        }

        SettingsGlobals.saveSearchResultsIds(this, writeAsLatest ? SettingsGlobals.ListType.ss_latest : SettingsGlobals.ListType.ss_seen, i_notifier, 0, listingIDs);
    }

    /**
     * First result means lastMatch is empty or still "n/a"; unlike the agent version, lastMatch is
     * overwritten in every case.
     */
    private boolean cPro_updateLastMatch(int i_search, String newLastMatchRecord) {
        boolean firstResult = false;
        if (Globals.cProSearches.get(i_search).lastMatch.contains("n/a") || Globals.cProSearches.get(i_search).lastMatch.isEmpty()) {
            firstResult = true;
        }
        Globals.cProSearches.get(i_search).lastMatch = newLastMatchRecord;
        return firstResult;
    }
}
