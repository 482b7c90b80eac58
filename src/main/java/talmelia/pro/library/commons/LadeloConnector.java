package talmelia.pro.library.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class LadeloConnector
{
    /**
     * A value of -1 means the cutoff string has not been parsed yet.
     */
    private static long latestReportMillis = -1;
    private static String lastReportDateStr = "08/11/2016 23:59:59";  // Aug 11, 2016 @ 23:59:59

    // delay between two server updates.
    // If a new message is posted before delayBetweenServerWrites seconds
    // have passed then no message is sent (only counters are updated).
    private long delayBetweenServerWrites = 15 * 60;  // = 15 minutes

    // when the last message was sent (so we can block new messages for delayBetweenServerWrites seconds)
    private long lastServerWriteSecs = 0;

    private String LADELO_IP = Globals.serverIp("203.0.113.53");

    // set when the user opened the page. When an event arrives the opened ms is subtracted
    // to get the total milliseconds the page was open
    private long pageOpenedMilliSeconds = 0;

    private boolean topButtonTapped = false;      // temp flag to only send 1 millis total (not several)
    private boolean bottomButtonTapped = false;   // temp flag to only send 1 millis total (not several)
    private boolean photoButtonTapped = false;    // temp flag to only send 1 millis total (not several)

    // holds the total amount of button clicks and total spent millis when a button is clicked

    private HashMap<ClickStats, Long> counter = new HashMap<ClickStats, Long>();    // counts how many times each button has been clicked
    /**
     * Only types passed to addMillisToCounter get an entry here.
     */
    private HashMap<ClickStats, Long> timetotal = new HashMap<ClickStats, Long>();   // sums timetotal of each button

    // setup the subscriber who listens to CollectEvent broadcasts
    public void registerReceiver(Context context)
    {
        IntentFilter iff = new IntentFilter();
        iff.addAction("CollectEvent");
        // Only in-process LocalBroadcastManager broadcasts with action "CollectEvent" reach the
        // receiver. Each register should be paired with deregisterReceiver on the same context.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, iff);
    }

    // deregister the subscriber who listens to CollectEvent broadcasts
    public void deregisterReceiver(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    // private subscriber who listens to CollectEvent broadcasts
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("CollectEvent"))                 // if the intent contains messages we are listening to...
            {
                String eventTypeStr = intent.getStringExtra("eventType"); // fetch the messages
                String milliSecondsStr = intent.getStringExtra("milliSeconds");

                try {
                    int eventTypeIndex = Integer.parseInt(eventTypeStr);     // look up the button based on the index (index (or ordinal number) = order the buttons was listed)
                    // The event type arrives as the enum ordinal, so reordering ClickStats changes
                    // what senders and the stats server mean by each number. An out-of-range index
                    // or a missing or non-numeric extra throws here, and the catch below drops the
                    // event.
                    ClickStats eventType = ClickStats.values()[eventTypeIndex];
                    long         milliSeconds = Long.parseLong(milliSecondsStr);

                    // how long has the page been open?
                    long millisSinceOpen = 0;
                    // Elapsed time stays 0 until a PAGE_VIEWED, NEXT_BUTTON or PREV_BUTTON event
                    // has set the open time, and also when the event's timestamp is not later than
                    // that time. For example, opened at 1000 and an event at 4500 gives 3500.
                    if(pageOpenedMilliSeconds > 1 && milliSeconds > pageOpenedMilliSeconds)
                    {
                        millisSinceOpen = milliSeconds - pageOpenedMilliSeconds;
                    }


                    // PAGE_VIEWED works out an elapsed time from the previous open time but does
                    // not use it. It only restarts timing and counts the view.
                    if(eventType == ClickStats.PAGE_VIEWED) {
                        pageOpenedMilliSeconds = milliSeconds;                              // save when the user entered the page
                        topButtonTapped = false;                                            // reset. the next top button event should trigger topButtonTapped=true
                        bottomButtonTapped = false;                                         // reset. the next bottom button event should trigger bottomButtonTapped=true
                        photoButtonTapped = false;
                        incrementCounter(ClickStats.PAGE_VIEWED);                           // how many times was this page viewed in this period
                    }

                    // This runs before the server write further down, so the closing page's time
                    // is included in the message sent on the same event.
                    if(eventType == ClickStats.PAGE_CLOSED_MILLISECONDS) {
                        addMillisToCounter(ClickStats.PAGE_CLOSED_MILLISECONDS, millisSinceOpen);    // sum total for how long the user has been on the page
                    }

                    // ===================================================

                    // X - button
                    if(eventType == ClickStats.X_BUTTON) {
                        // Only the first top-section tap after a page view adds its elapsed time.
                        // Later taps only raise the tap count.
                        if(!topButtonTapped) {
                            topButtonTapped = true;
                            addMillisToCounter(ClickStats.TOP_BUTTON_MILLISECONDS, millisSinceOpen);    // how long was spent before taping on the same section of the page
                        }
                        incrementCounter(ClickStats.X_BUTTON);
                    }

                    // NEXT button
                    if(eventType == ClickStats.NEXT_BUTTON) {
                        // NEXT and PREV first record the top-section time for the page being left.
                        // They then start timing a new page, so the flags are cleared again and
                        // the next page gets its own first-tap time.
                        if(!topButtonTapped) {
                            topButtonTapped = true;
                            addMillisToCounter(ClickStats.TOP_BUTTON_MILLISECONDS, millisSinceOpen);    // how long was spent before taping on the same section of the page
                        }
                        pageOpenedMilliSeconds = milliSeconds;                              // save when the user entered the page
                        topButtonTapped = false;                                            // reset. the next top button event should trigger topButtonTapped=true
                        bottomButtonTapped = false;                                         // reset. the next bottom button event should trigger bottomButtonTapped=true
                        photoButtonTapped = false;                                          // reset.
                        incrementCounter(ClickStats.NEXT_BUTTON);                           // how many times was NEXT tapped in this period
                    }

                    // PREV button
                    if(eventType == ClickStats.PREV_BUTTON) {
                        if(!topButtonTapped) {
                            topButtonTapped = true;
                            addMillisToCounter(ClickStats.TOP_BUTTON_MILLISECONDS, millisSinceOpen);    // how long was spent before taping on the same section of the page
                        }
                        pageOpenedMilliSeconds = milliSeconds;                              // save when the user entered the page
                        topButtonTapped = false;                                            // reset. the next top button event should trigger topButtonTapped=true
                        bottomButtonTapped = false;                                         // reset. the next bottom button event should trigger bottomButtonTapped=true
                        photoButtonTapped = false;                                          // reset.
                        incrementCounter(ClickStats.PREV_BUTTON);                           // how many times was PREV tapped in this period
                    }

                    // system back button
                    if(eventType == ClickStats.SYSTEM_BACK_MILLISECONDS) {
                        addMillisToCounter(ClickStats.SYSTEM_BACK_MILLISECONDS, millisSinceOpen);    // how long was the page open before the back button was pressed
                    }

                    // ===================================================

                    // CALL button
                    if(eventType == ClickStats.CALL_BUTTON) {
                        // CALL, EMAIL, FAVS, MAPS and SHARE share one flag. Only the first of any
                        // of them per page view adds to BOTTOM_BUTTON_MILLISECONDS.
                        if(!bottomButtonTapped) {
                            bottomButtonTapped = true;
                            addMillisToCounter(ClickStats.BOTTOM_BUTTON_MILLISECONDS, millisSinceOpen);   // how long was spent before taping on this section
                        }
                        incrementCounter(ClickStats.CALL_BUTTON);
                    }

                    // EMAIL button
                    if(eventType == ClickStats.EMAIL_BUTTON) {
                        if(!bottomButtonTapped) {
                            bottomButtonTapped = true;
                            addMillisToCounter(ClickStats.BOTTOM_BUTTON_MILLISECONDS, millisSinceOpen);
                        }
                        incrementCounter(ClickStats.EMAIL_BUTTON);
                    }

                    // FAVS button
                    if(eventType == ClickStats.FAVS_BUTTON)
                    {
                        if(!bottomButtonTapped)
                        {
                            bottomButtonTapped = true;
                            addMillisToCounter(ClickStats.BOTTOM_BUTTON_MILLISECONDS, millisSinceOpen);
                        }
                        incrementCounter(ClickStats.FAVS_BUTTON);
                    }

                    // MAPS button
                    if(eventType == ClickStats.MAPS_BUTTON)
                    {
                        if(!bottomButtonTapped)
                        {
                            bottomButtonTapped = true;
                            addMillisToCounter(ClickStats.BOTTOM_BUTTON_MILLISECONDS, millisSinceOpen);
                        }
                        incrementCounter(ClickStats.MAPS_BUTTON);
                    }

                    // SHARE button
                    if(eventType == ClickStats.SHARE_BUTTON)
                    {
                        if(!bottomButtonTapped)
                        {
                            bottomButtonTapped = true;
                            addMillisToCounter(ClickStats.BOTTOM_BUTTON_MILLISECONDS, millisSinceOpen);
                        }
                        incrementCounter(ClickStats.SHARE_BUTTON);
                    }

                    // PHOTO
                    if(eventType == ClickStats.PHOTO_BUTTON_MILLISECONDS)
                    {
                        // Only the first photo event per page view is counted and timed.
                        if(!photoButtonTapped) {
                            photoButtonTapped = true;
                            addMillisToCounter(ClickStats.PHOTO_BUTTON_MILLISECONDS, millisSinceOpen);
                        }
                    }

                    // ===================================================

                    // AD TOP
                    if(eventType == ClickStats.TOP_AD_SHOWN)
                    {
                        incrementCounter(ClickStats.TOP_AD_SHOWN);
                    }

                    // AD BOTTOM
                    if(eventType == ClickStats.BOTTOM_AD_SHOWN)
                    {
                        incrementCounter(ClickStats.BOTTOM_AD_SHOWN);
                    }

                    // AD MIDDLE
                    if(eventType == ClickStats.MIDDLE_AD_SHOWN)
                    {
                        incrementCounter(ClickStats.MIDDLE_AD_SHOWN);
                    }
                    if(eventType == ClickStats.MIDDLE_HIGHLIGHTED_AD_SHOWN)
                    {
                        incrementCounter(ClickStats.MIDDLE_HIGHLIGHTED_AD_SHOWN);
                    }

                    // ONDOWN
                    if(eventType == ClickStats.BOTTOM_AD_ONDOWN_SHOWN)
                    {
                        incrementCounter(ClickStats.BOTTOM_AD_ONDOWN_SHOWN);
                    }

                    // ONUP
                    if(eventType == ClickStats.BOTTOM_AD_ONUP_SHOWN)
                    {
                        incrementCounter(ClickStats.BOTTOM_AD_ONUP_SHOWN);
                    }

                    // ===================================================

                    // AD TOP
                    if(eventType == ClickStats.TOP_AD_TAPPED)
                    {
                        // Ad taps have no flag. Every tap is counted and adds its elapsed time.
                        addMillisToCounter(ClickStats.TOP_AD_TAPPED, millisSinceOpen);
                    }

                    // AD BOTTOM
                    if(eventType == ClickStats.BOTTOM_AD_TAPPED)
                    {
                        addMillisToCounter(ClickStats.BOTTOM_AD_TAPPED, millisSinceOpen);
                    }

                    // AD MIDDLE
                    if(eventType == ClickStats.MIDDLE_AD_TAPPED)
                    {
                        addMillisToCounter(ClickStats.MIDDLE_AD_TAPPED, millisSinceOpen);
                    }
                    if(eventType == ClickStats.MIDDLE_HIGHLIGHTED_AD_TAPPED)
                    {
                        addMillisToCounter(ClickStats.MIDDLE_HIGHLIGHTED_AD_TAPPED, millisSinceOpen);
                    }

                    // ONDOWN
                    if(eventType == ClickStats.BOTTOM_AD_ONDOWN_TAPPED)
                    {
                        addMillisToCounter(ClickStats.BOTTOM_AD_ONDOWN_TAPPED, millisSinceOpen);
                    }

                    // ONUP
                    if(eventType == ClickStats.BOTTOM_AD_ONUP_TAPPED)
                    {
                        addMillisToCounter(ClickStats.BOTTOM_AD_ONUP_TAPPED, millisSinceOpen);
                    }

                    // request ad status
                    if(eventType == ClickStats.REQUEST_AD_MILLIS)
                    {
                        addMillisToCounter(ClickStats.REQUEST_AD_MILLIS, millisSinceOpen);
                    }
                    if(eventType == ClickStats.NOT_REQUEST_AD_MILLIS)
                    {
                        addMillisToCounter(ClickStats.NOT_REQUEST_AD_MILLIS, millisSinceOpen);
                    }

                    // add ad status
                    if(eventType == ClickStats.SUCCESS_AD)
                    {
                        incrementCounter(ClickStats.SUCCESS_AD);
                    }
                    if(eventType == ClickStats.FAILED_AD)
                    {
                        incrementCounter(ClickStats.FAILED_AD);
                    }

                    // Page closed. Write message to the stats server
                    if(eventType == ClickStats.PAGE_CLOSED_MILLISECONDS) {   // the page was closed = stop collect millis
                        // This compares wall-clock seconds, while the elapsed times above come
                        // from the millisecond extras sent with each event.
                        long currentTimeSecs = System.currentTimeMillis() / 1000;
                        long delaySinceLastPost = currentTimeSecs - lastServerWriteSecs;
                        // The comparison is strict, so a close exactly 900 seconds after the last
                        // write sends nothing. The first write starts at 0, so the first close
                        // always sends. When nothing is sent, the counts keep growing until a
                        // later close does send.
                        if (delaySinceLastPost > delayBetweenServerWrites) {                // if more than 15 minutes have passed since the last server update... then do it again
                            lastServerWriteSecs = currentTimeSecs;                          // save this time, so we don't do more updates within the next 15 minutes

                            // compose the log message
                            String summaryStr = "";
                            // go through all counted types and append them to summaryStr
                            for (ClickStats type : counter.keySet()) {
                                if (summaryStr.length() > 0) {
                                    summaryStr += ",";
                                }
                                // Types filled only by incrementCounter have no time total, so
                                // they are sent without the "/millis" part.
                                if(timetotal.containsKey(type)) {
                                    summaryStr += "" + type.ordinal() + ":" + counter.get(type).toString() + "/" + timetotal.get(type).toString();
                                } else {
                                    summaryStr += "" + type.ordinal() + ":" + counter.get(type).toString();
                                }
                            }
                            // Clearing starts a new period. Events after this point go into the
                            // next message.
                            counter.clear();
                            timetotal.clear();
                            // The summary holds only digits, ':', '/' and ',', and it is appended
                            // to the query string as is.
                            FetchHttpData.fetch ("http://" + LADELO_IP +"/d3.php?s=" + summaryStr);              // send message to the stats server
                        }
                    }


                } catch (Exception e) {
                }
            }
        }
    };


    // increment counter. initial value = 0
    private void incrementCounter(ClickStats type)
    {
        long value = 0;
        if(counter.containsKey(type)) {
            value = counter.get(type);
        }
        value ++;
        counter.put(type, new Long(value));
    }

    // add to counter.
    // and add milliseconds to timetotal.
    private void addMillisToCounter(ClickStats type, long delta)
    {
        long value_counter = 0;
        long value_timetotal = 0;
        // Earlier values are kept only when both maps already hold the type. Otherwise the count
        // restarts at 1 and the total restarts at delta.
        if(counter.containsKey(type) && timetotal.containsKey(type)) {
            value_counter = counter.get(type);
            value_timetotal = timetotal.get(type);
        }
        value_counter ++;
        value_timetotal += delta;
        counter.put(type, new Long(value_counter));
        timetotal.put(type, new Long(value_timetotal));
    }

    /**
     * Returns true only while the current time is at or before the cutoff in lastReportDateStr.
     * The cutoff is read in the device's default time zone.
     */
    public static boolean shouldReportStats()
    {
        boolean shouldReport = false;
        // The string is parsed once and the result is cached. If parsing fails, the value stays
        // -1, the parse is tried again on the next call, and the result is false.
        if(latestReportMillis < 0)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            try {
                Date lastReportDate = dateFormat.parse(lastReportDateStr);
                latestReportMillis = lastReportDate.getTime();
            } catch(Exception e)
            {
            }
        }
        if(latestReportMillis > 0)
        {
            if(System.currentTimeMillis() <= latestReportMillis)
            {
                shouldReport = true;
            }
        }
        return shouldReport;
    }
}
