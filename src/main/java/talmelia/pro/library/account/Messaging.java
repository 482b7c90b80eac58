/*
 * Shows the signed-in user's message conversations as a swipeable list with a footer row, and lets
 * the user open, archive or restore them. On creation three background tasks fetch conversation
 * rows, archived conversation ids and blocked user ids; each one calls onDataLoaded when done, and
 * that method acts only once all three flags are set. Rows pass through three lists:
 * allConversations holds parsed server rows sorted by field 4, filteredConversations drops rows
 * with a blocked participant, and shownConversations, which the adapter reads, also drops archived
 * rows while showArchived is true. Avatars download per other participant on the pool, share
 * photoStates and photoCache under the photoStates lock, and reach visible rows through
 * refreshRowsFor. Local broadcasts report newly blocked users and unread-count updates.
 */
package talmelia.pro.library.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.DownloadState;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.ListDivider;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.OnStartDragListener;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import static talmelia.pro.library.commons.CommonUtils.FIELD_SEPARATOR;
import static talmelia.pro.library.commons.CommonUtils.ROW_SEPARATOR;
import static talmelia.pro.library.commons.CommonUtils.iconTypeface;
import static talmelia.pro.library.commons.CommonUtils.now;
import static talmelia.pro.library.commons.CommonUtils.photoHost;
import static talmelia.pro.library.commons.CommonUtils.unreadConversations;

/**
 * Rows are strings split on FIELD_SEPARATOR. Field 0 is the conversation id, 1 and 2 are the two
 * participant ids, 4 is the sort key, 5 and 6 are per-participant opened times, and 9 and 10 are
 * the posting id and title. Fields 11 to 13 hold the name, location and GPS text when the
 * signed-in user is not field 1, and 14 to 16 hold them when it is. Field 17, if present, is a
 * posting center id.
 */
public class Messaging extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener, OnStartDragListener {

    /**
     * Set before the activity finishes or leaves. The receiver, onDataLoaded, the fade-out
     * listener and loadPhotoForRow check it and return early, so late callbacks do nothing.
     */
    boolean closing = false;

    RecyclerView recyclerView;
    private ConversationAdapter adapter;
    ItemTouchHelper touchHelper;

    /**
     * Download state per other-user id. Its monitor also guards photoCache, and both maps are read
     * and written only inside synchronized (photoStates) blocks.
     */
    private HashMap<String, DownloadState> photoStates = new HashMap<>();
    private HashMap<String, RoundedBitmapDrawable> photoCache = new HashMap<>();

    /**
     * Rebuilt by onDataLoaded and trimmed by onUserBlocked. rebuildShownList derives
     * shownConversations from it, so edits here show only after that call.
     */
    private ArrayList<String> filteredConversations = new ArrayList<>();
    private ArrayList<String> allConversations = new ArrayList<>();
    /**
     * Indexed directly by adapter positions; the footer sits at index size(), one past the last
     * row.
     */
    private ArrayList<String> shownConversations = new ArrayList<>();
    /**
     * The three load flags start false and are set on the main thread by each task's
     * onPostExecute; onDataLoaded waits for all three.
     */
    private boolean blockedLoaded = false;
    private boolean conversationsLoaded = false;
    private boolean archivedLoaded = false;

    /**
     * Keys are participant ids parsed to int. Every value stored is 1, so only the key set
     * matters.
     */
    HashMap<Integer,Integer> blockedIds = new HashMap<>();
    /**
     * When true, rebuildShownList leaves archived conversations out and the footer button reads
     * "Show archived". When false, archived rows are listed with the highlight tint.
     */
    private boolean showArchived = true;
    /**
     * Maps a conversation id to 1; presence alone marks a conversation archived. setArchived
     * changes it before starting the server call, so the list reflects the change at once.
     */
    HashMap<String,Integer> archivedIds = new HashMap<>();
    /**
     * Tint for archived rows, applied at bind time and restored by onItemClear after a gesture.
     */
    private String highlightColor = "#cccccc";
    /**
     * Red dot on the footer. It is assigned when the footer is bound, or found by id in
     * updateArchivedDot while still null.
     */
    CardView archivedDot = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messaging);

        recyclerView = (RecyclerView) findViewById(R.id.conversationRecyclerView);
        // The adapter starts with an empty shownConversations, so only the footer exists until the
        // data arrives.
        adapter = new ConversationAdapter( this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new ListDivider(this));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Swipes go through SwipeCallback to adapter.onItemDismiss, which archives or restores the
        // swiped row.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        RelativeLayout dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);

        RelativeLayout loadingHolder = (RelativeLayout) findViewById(R.id.progressBarHolder);
        // The full-screen spinner stays until onDataLoaded fades it out.
        loadingHolder.setVisibility(View.VISIBLE);

        Button exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        exit.setTypeface(iconTypeface);

        IntentFilter filter = new IntentFilter();
        filter.addAction("BlockingNewUser");
        filter.addAction("unreadConversationsUpdated");
        // Registered before the unread-count request is broadcast below, so an
        // "unreadConversationsUpdated" that follows can reach the receiver; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, filter);

        getWindow().setSoftInputMode(3);

        // The three loads run in parallel on the shared pool and can finish in any order.
        // onDataLoaded waits for all three, so the order does not matter.
        new ConversationLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ArchivedLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new BlockedLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Intent messageIntent = new Intent("fetchUnreadConversations");
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    // Alert ids are parsed, but no alert needs handling on this screen.
    @Override
    public void onDialogDone(String tag, boolean positive, CharSequence input) {
        // Tags without the "alert:" prefix are ignored; a missing or non-numeric id is swallowed
        // by the empty catch.
        if(!tag.startsWith("alert:")) return;

        try {
            Integer.parseInt(tag.split(":")[1]);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // SwipeCallback turns off long-press drag and sets no drag flags.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Runs on the main thread; both actions are ignored once closing is set.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(closing) return;

            String a = intent.getAction();
            if(a==null) return;

            if(a.equals("BlockingNewUser")) {
                String blockingUserId = intent.getStringExtra("blockingUserId");

                // Records the id and removes that user's conversations from the filtered and shown
                // lists.
                onUserBlocked(blockingUserId);

            } else if(a.equals("unreadConversationsUpdated")) {
                // Only rebinds rows and the footer dot without reloading any list, so new unread
                // state comes from unreadConversations at bind time.
                refreshConversations();
            }
        }
    };

    /**
     * Sets the archive state of the shown row at index i: v 0 restores, v 1 archives, and any
     * other value does nothing. The local map changes first, then the server call runs on the pool
     * with v sent as a string. The row is not rebound here; onItemDismiss does that.
     */
    private void setArchived(int i, int v) {
        if(i<0 || i>=shownConversations.size()) return;

        String conversation = shownConversations.get(i);
        String[] a = conversation.split(FIELD_SEPARATOR);
        // Rows with fewer than three fields are left untouched and no toast appears.
        if(a.length<3) return;

        String conversation_id = a[0];

        String message = "";
        if(v==0) {
            archivedIds.remove(conversation_id);

            new ArchiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,conversation_id,"0");
            message = "restored";
        } else if(v==1){
            archivedIds.put(conversation_id,1);

            new ArchiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,conversation_id,"1");
            message = "archived";
        } else {
            return;
        }

        showToast(message);
    }

    /**
     * Called from the footer's button. holder is the footer view, used to relabel its button at
     * once.
     */
    private void toggleArchivedFilter(View holder) {
        showArchived = !showArchived;

        Button archivedButton = (Button) holder.findViewById(R.id.archived);
        archivedButton.setText(showArchived?"Show archived":"Hide archived");

        rebuildShownList();

        // Clearing and resetting the adapter makes the RecyclerView lay out every row again from
        // the rebuilt list.
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
        // Position size() is the footer, so this scrolls to the end of the list, where the tapped
        // button sits.
        recyclerView.scrollToPosition(shownConversations.size());

        adapter.notifyDataSetChanged();
        updateArchivedDot();

    }

    /**
     * Looks up the archived state of the shown row at i by its conversation id. Out-of-range
     * indices and rows with an empty id count as not archived.
     */
    private boolean isArchived(int i) {
        if(i<0 || i>=shownConversations.size()) return false;

        String conversation = shownConversations.get(i);
        String[] a = conversation.split(FIELD_SEPARATOR);

        String conversation_id = a.length>=1?a[0]:"";
        if("".equals(conversation_id)) {
            return false;
        }

        return archivedIds.containsKey(conversation_id);
    }

    /**
     * Marks the row as opened locally and broadcasts the details needed to open the conversation.
     * Nothing is sent to the server here.
     */
    private void openConversation(int i) {
        if(i<0 || i>=shownConversations.size()) return;

        String conversation = shownConversations.get(i);
        String[] a = conversation.split(FIELD_SEPARATOR);

        String other_id = a.length>=2?a[1]:"";
        String alt_id = a.length>=3?a[2]:"";

        // True when the signed-in user is the first participant. It decides both the other
        // participant's id and which block of name fields to read.
        boolean otherBlocked = Globals.cProAccount.user_id.equals(other_id);
        String other = otherBlocked?alt_id:other_id;
        String conversation_id = a.length>=1?a[0]:"";
        // With 17 or more fields, indices 14 to 16 hold the other side's details when the
        // signed-in user is field 1, otherwise 11 to 13. Shorter rows give empty strings.
        String otherName = (a.length>=17)?a[otherBlocked?14:11]:"";
        String otherLocation = (a.length>=17)?a[otherBlocked?15:12]:"";
        String otherGpsOn = (a.length>=17)?a[otherBlocked?16:13]:"";
        String posting_id = a.length>=17?a[9]:"";
        String postingtitle = a.length>=17?a[10]:"";

        long t = now();

        // Stamp the current time into this user's slot of the conversation row.
        if(otherBlocked) {
            // Field 5 belongs to participant 1 and field 6 to participant 2, matching
            // firstUserOpened and secondUserOpened in onBindViewHolder.
            a[5] = "" + t;
        } else {
            a[6] = "" + t;
        }

        String updatedLine = StringUtils.join(a, FIELD_SEPARATOR);
        // Only shownConversations receives the stamped row. filteredConversations still holds the
        // earlier string, and rebuildShownList copies from there.
        shownConversations.set(i,updatedLine);

        adapter.notifyDataSetChanged();

        Intent openintent = new Intent("OpenMessagingInterface");
        openintent.putExtra("other_user_id", other);
        openintent.putExtra("conversation_id", conversation_id);
        openintent.putExtra("posting_title", postingtitle);
        openintent.putExtra("posting_id", posting_id);
        // Field 17 is optional, so rows with exactly 17 fields send an empty posting center id.
        openintent.putExtra("posting_center_id", a.length>=18?a[17]:"");
        openintent.putExtra("other_name", otherName);
        openintent.putExtra("other_location", otherLocation);
        openintent.putExtra("other_gps_on", otherGpsOn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(openintent);
    }

    /**
     * Records a newly blocked user, then drops each filtered conversation in which either
     * participant is in blockedIds, and rebuilds the shown list.
     */
    private void onUserBlocked(String blockingUserId) {

        // Parsed with the same call and bounds as the participant fields below, so both sides of
        // the lookup use matching int keys.
        int blockingUserIdPrecode = Globals.parseBoundedInteger(blockingUserId,0,0,Integer.MAX_VALUE);
        blockedIds.put(blockingUserIdPrecode,1);

        for(int i=0;i<filteredConversations.size();i++) {
            String p = filteredConversations.get(i);
            String[] a = p.split(FIELD_SEPARATOR);

            if(a.length>=3) {
                String first = a[1];
                int firstPrecode = Globals.parseBoundedInteger(first,0,0,Integer.MAX_VALUE);

                String second = a[2];
                int secondPrecode = Globals.parseBoundedInteger(second, 0, 0, Integer.MAX_VALUE);

                if(blockedIds.containsKey(firstPrecode) || blockedIds.containsKey(secondPrecode)) {
                    // Removing at i shifts later rows down, so i steps back to test the row that
                    // moved into slot i. With [A, B, C] and A blocked, i becomes -1, then 0 after
                    // the increment, and B is checked next.
                    filteredConversations.remove(i);
                    i--;
                    continue;
                }
            }
        }
        rebuildShownList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over shownConversations plus one footer. It also receives swipe and move events from
     * SwipeCallback through ItemTouchAdapter.
     */
    public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
        public int getItemCount() {
            // One extra row for the footer: with no conversations the count is 1 and only the
            // footer shows.
            return shownConversations == null ? 0 : (shownConversations.size() + 1);
        }

        /**
         * The drag listener argument is not stored.
         */
        public ConversationAdapter(OnStartDragListener dragListener) {
            super();
        }

        // The extra last row is the footer.
        @Override
        public int getItemViewType(int position) {
            // Returns 1 only for the footer slot. Other positions get the default type, which
            // onCreateViewHolder treats as a person row.
            if(position==shownConversations.size()) {
                return 1;
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType==1) {
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_messaging, parent, false));
            } else {
                return new PersonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.person_row, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // The footer rebinds on each notifyDataSetChanged, so its label and dot are refreshed
            // from showArchived and the current lists each time.
            if(holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;

                Button archivedButton = (Button) footerHolder.itemView.findViewById(R.id.archived);
                archivedButton.setText(showArchived?"Show archived":"Hide archived");

                // Keeps a handle on the bound footer's dot so updateArchivedDot can change it
                // later without a lookup.
                archivedDot = (CardView) footerHolder.itemView.findViewById(R.id.archivedRedDot);
                updateArchivedDot();

            } else if(holder instanceof PersonViewHolder) {
                final PersonViewHolder row = (PersonViewHolder) holder;
                // Stored for the click handler, which opens whatever conversation sat at this
                // index when the row was last bound.
                row.position = position;

                // A missing row becomes an empty string whose split yields a single field, so the
                // length checks below fall back to empty values.
                String p = position<shownConversations.size()?shownConversations.get(position):"";
                String[] a = p.split(FIELD_SEPARATOR);

                String first = a.length>=2?a[1]:"";
                String alt = a.length>=3?a[2]:"";

                // Same participant rule as openConversation: if the signed-in user is field 1, the
                // other side is field 2 and its details sit at 14 to 16.
                boolean otherBlocked = Globals.cProAccount.user_id.equals(first);
                String other = Globals.cProAccount.user_id.equals(first)?alt:first;
                String conversation_id = a.length>=1?a[0]:"";

                String name = (a.length>=17)?a[otherBlocked?14:11]:"";
                String location = (a.length>=17)?a[otherBlocked?15:12]:"";
                String gpsMessage = (a.length>=17)?a[otherBlocked?16:13]:"";

                long mostRecentMessageSecondsAgo = (a.length>=17)?Globals.parseBoundedLong(a[4],0,0,Long.MAX_VALUE):0;
                long firstUserOpened = (a.length>=17)?Globals.parseBoundedLong(a[5],0,0,Long.MAX_VALUE):0;
                long secondUserOpened = (a.length>=17)?Globals.parseBoundedLong(a[6],0,0,Long.MAX_VALUE):0;
                String postingtitle = (a.length>=17)?a[10]:"";

                // Archived rows get the tint and highlighted=true. SwipeCallback reads that flag
                // to choose the swipe direction.
                row.highlighted = "".equals(conversation_id)?false:archivedIds.containsKey(conversation_id);
                row.overlay.setBackgroundColor(Color.parseColor(row.highlighted?highlightColor:"#00ffffff"));
                row.nameView.setText(name);
                row.locationView.setText(location);
                row.titleView.setText(postingtitle);

                // The row dot needs an entry equal to 1 in unreadConversations; a key with any
                // other value leaves the dot hidden.
                boolean hasRedDot = "".equals(conversation_id)?false:(unreadConversations.containsKey(conversation_id)?unreadConversations.get(conversation_id)==1:false);
                row.redDot.setVisibility(hasRedDot?View.VISIBLE:View.INVISIBLE);

                DownloadState state;
                synchronized (photoStates) {
                    state = photoStates.get(other);
                }
                // A finished or no-photo state draws from the cache right away. With no state yet,
                // or a download in progress, the spinner shows and a PhotoLoadTask starts.
                // fetchPhoto returns at once if a state already exists, so repeated binds during a
                // download cause no second download.
                if(state != null && state != DownloadState.DOWNLOADING) {
                    loadPhotoForRow(holder, position);
                } else {
                    RelativeLayout loadingHolder = row.loadingHolder;
                    ImageView photoView = row.photoView;

                    loadingHolder.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.INVISIBLE);
                    row.noPhotoHolder.setVisibility(View.INVISIBLE);

                    new PhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, other);
                }
            }
        }

        // Swiping toggles the archived state of the conversation.
        @Override
        public void onItemDismiss(int position) {
            // Archived rows are restored and stay in place, and notifyItemChanged rebinds them
            // without the tint. Other rows are archived. When archived rows are hidden, the row is
            // dropped with notifyItemRemoved; otherwise it stays and rebinds tinted.
            if(isArchived(position)) {
                setArchived(position,0);
            } else {
                setArchived(position,1);
                if(showArchived) {
                    // Only shownConversations loses the row. filteredConversations keeps it, and
                    // rebuildShownList skips it through archivedIds while showArchived stays true.
                    shownConversations.remove(position);
                    notifyItemRemoved(position);
                    return;
                }
            }

            notifyItemChanged(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Accepts every move without reordering any list.
            return true;
        }

        /**
         * Holds the footer's two buttons: blocked closes the screen with a result code, and
         * archived flips the archived filter.
         */
        public class FooterViewHolder extends RecyclerView.ViewHolder {

            Button archivedButton;
            Button blockedButton;

            public FooterViewHolder(final View holder) {
                super(holder);

                archivedButton = (Button) holder.findViewById(R.id.archived);
                blockedButton = (Button) holder.findViewById(R.id.blocked);

                blockedButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        closeWithResult();
                    }
                });

                archivedButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        toggleArchivedFilter(holder);
                    }
                });

                holder.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Consumes clicks on the footer.
                    }
                });
            }
        }

        /**
         * Person row views, looked up once per holder. The holder also reacts to swipe selection
         * through ItemTouchViewHolder.
         */
        public class PersonViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

            public int position;
            public TextView nameView;
            public TextView locationView;
            public TextView titleView;
            public ImageView photoView;
            public RelativeLayout loadingHolder;
            public RelativeLayout noPhotoHolder;
            public CardView redDot;

            public RelativeLayout overlay;
            /**
             * Archived state as of the last bind. It sets the tint onItemClear restores and the
             * swipe direction SwipeCallback allows.
             */
            public boolean highlighted = false;

            public PersonViewHolder(final View holder) {
                super(holder);
                overlay = (RelativeLayout) holder.findViewById(R.id.backgroundOverlay);
                nameView = (TextView) holder.findViewById(R.id.name);
                locationView = (TextView) holder.findViewById(R.id.location);
                titleView = (TextView) holder.findViewById(R.id.postingTitle);
                redDot = (CardView) holder.findViewById(R.id.redDot);
                photoView = (ImageView) holder.findViewById(R.id.photo);
                noPhotoHolder = (RelativeLayout) holder.findViewById(R.id.noPhotoHolder);
                loadingHolder = (RelativeLayout) holder.findViewById(R.id.photoloadingProgressBarHolder);

                holder.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        openConversation(position);
                    }
                });
            }

            /**
             * Lighter tint while a gesture holds the row.
             */
            @Override
            public void onItemSelected(RecyclerView.ViewHolder holder) {
                overlay.setBackgroundColor(Color.parseColor("#eeeeee"));
            }

            @Override
            public void onItemClear(RecyclerView.ViewHolder holder) {
                // Returns to the archived tint or to transparent, matching what onBindViewHolder
                // set.
                overlay.setBackgroundColor(Color.parseColor(highlighted?highlightColor:"#00ffffff"));
            }
        }
    }

    /**
     * Handles the activity's own buttons; the footer buttons have listeners of their own.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.back) {
            // closing is set before finish so pending broadcasts, loads and photo callbacks stop
            // touching views.
            closing = true;
            finish();
        } else if(view.getId() == R.id.exit) {
            // openMainScreen sets closing itself.
            openMainScreen();
        }
    }

    /**
     * Short toast with a translucent dark background and white text, used for archive and restore
     * feedback.
     */
    private void showToast(String s) {
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        toastView.getBackground().setColorFilter(Color.parseColor("#aa000000"), PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) toastView.findViewById(android.R.id.message);
        text.setTextColor(Color.parseColor("#ffffff"));

        toast.show();
    }

    /**
     * Shows the footer dot when archived rows are hidden and at least one archived, non-blocked
     * conversation has an entry in unreadConversations. Unlike the row dots, any entry counts
     * here, whatever its value.
     */
    private void updateArchivedDot() {
        boolean archivedRedDot = false;

        for(String line:filteredConversations) {
            String[] a = line.split(FIELD_SEPARATOR);
            String conversation_id = a.length>=1?a[0]:"";
            if("".equals(conversation_id)) continue;

            boolean archived = archivedIds.containsKey(conversation_id);
            if(archived && unreadConversations.containsKey(conversation_id)) {
                archivedRedDot = true;
            }
        }

        boolean show = false;
        // While archived rows are listed (showArchived false), the dot stays hidden.
        if(!showArchived) {
            show = false;
        } else {
            if(archivedRedDot) {
                show = true;
            } else {
                show = false;
            }
        }

        // Before the footer is bound the field is null. findViewById can also return null then,
        // hence the second check.
        if(archivedDot==null) {
            archivedDot = (CardView) findViewById(R.id.archivedRedDot);
        }

        if(archivedDot!=null) {
            archivedDot.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        }
    }

    private void closeWithResult() {
        // Set first so callbacks arriving during finish are ignored.
        closing = true;

        Intent i = new Intent();

        // The calling activity receives 9991 as the result code, with an empty intent.
        setResult(9991,i);
        finish();
    }

    // Builds the list once the blocked users, conversations and archived ids have all loaded.
    private void onDataLoaded() {
        // Each load task calls this from onPostExecute. The first two to finish return here and
        // the last one builds the list; a closing activity skips the work.
        if(!blockedLoaded || !conversationsLoaded || !archivedLoaded || closing) return;

        // Starts from allConversations each time, so the blocked ids known now apply to the whole
        // set.
        filteredConversations.clear();
        for(String conversation:allConversations) {
            String[] a = conversation.split(FIELD_SEPARATOR);

            // Rows with fewer than three fields have no participant pair and are dropped.
            if(a.length>=3) {
                String first = a[1];
                int firstPrecode = Globals.parseBoundedInteger(first,0,0,Integer.MAX_VALUE);

                String second = a[2];
                int secondPrecode = Globals.parseBoundedInteger(second, 0, 0, Integer.MAX_VALUE);

                boolean matchedBlocked = blockedIds.containsKey(firstPrecode) || blockedIds.containsKey(secondPrecode);
                if(matchedBlocked) continue;

                filteredConversations.add(conversation);
            }
        }

        // Decided from allConversations, so the empty message shows only when the server sent no
        // valid rows. If every row is blocked, the list stays visible with just the footer.
        updateEmptyState();

        rebuildShownList();
        adapter.notifyDataSetChanged();

        // Fades the spinner over 250 ms. At the end it is removed from layout and its alpha is
        // reset to 1, so a later VISIBLE shows it opaque.
        findViewById(R.id.progressBarHolder).animate()
                .alpha(0)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);

                        if(!closing) {
                            findViewById(R.id.progressBarHolder).setVisibility(View.GONE);
                            findViewById(R.id.progressBarHolder).setAlpha(1);
                        }
                    }
                });
    }

    /**
     * Runs fetchPhoto off the main thread for one user id. fetchPhoto posts the row update itself,
     * so onPostExecute has nothing to apply.
     */
    private class PhotoLoadTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... a) {
            String userId = a[0];

            fetchPhoto(userId);

            return "";
        }

        protected void onPostExecute(String a) {
            if(closing) return;
        }
    }

    /**
     * Sends one archive or restore request for a conversation. The response is not read.
     */
    private class ArchiveTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        // a[0] is the conversation id, a[1] is "1" to archive or "0" to restore.
        protected String doInBackground(String... a) {
            if(a.length>=2) {
                String conversation_id = a[0];
                String archive = a[1];

                HashMap<String,String> params = new HashMap<>();
                params.put("c", conversation_id);
                params.put("u", Globals.cProAccount.user_id);
                params.put("a", archive);

                // getMessagingServerIp picks the messaging server at random for each request.
                cProHttp.makeRequest("POST", "http://" + getMessagingServerIp() + "/msg/arc.x", params,false);
            }

            return "";
        }

        protected void onPostExecute(String a) {
        }
    }

    /**
     * Fetches the ids of archived conversations on the pool and records them in archivedIds before
     * the flag is set.
     */
    private class ArchivedLoadTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... unused) {
            HashMap<String,String> params = new HashMap<>();
            params.put("u", Globals.cProAccount.user_id);
            params.put("a", "2");

            String resultGood = cProHttp.makeRequest("POST", "http://" + getMessagingServerIp() + "/msg/arc.x", params,false);

            // Reads the response as newline-separated ids. Only lines exactly 12 characters long
            // are stored, so blank or shorter lines are skipped.
            String[] a = resultGood.split("\n");
            for(String id:a){
                if(id.length()==12) {
                    archivedIds.put(id,1);
                }
            }

            return resultGood;
        }

        protected void onPostExecute(String resultGood) {
            // Without the ":done:" marker the flag stays false and onDataLoaded keeps waiting.
            if(resultGood.contains(":done:")) {
                archivedLoaded = true;
                onDataLoaded();
            }
        }
    }

    /**
     * Fetches the user's blocked-user records and fills blockedIds. Unlike the other loads, it
     * sets its flag whatever the response holds.
     */
    private class BlockedLoadTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... unused) {
            HashMap<String,String> params = new HashMap<>();
            params.put("u", Globals.cProAccount.user_id);
            params.put("k", Globals.cProAccount.key);
            params.put("a", "r");

            String resultGood = cProHttp.makeRequest("POST", "https://" + Globals.REV_HTTP + "/a/b.x", params,false);
            // Strips one leading and one trailing colon so splitting on "::" gives clean records:
            // ":12,x,y::34,x,y:" becomes ["12,x,y", "34,x,y"], giving ids from "12" and "34".
            resultGood = resultGood.replaceAll("^:","");
            resultGood = resultGood.replaceAll(":$","");

            String[] blocks = resultGood.split("::");
            for(int i=0;i<blocks.length;i++) {
                String[] a = blocks[i].split(",");
                // Only records with exactly three comma fields count, and only the first field is
                // used. Ids that parse to zero or less are skipped.
                if(a.length==3) {
                    int u = Globals.parseBoundedInteger(a[0],0,0,Integer.MAX_VALUE);
                    if(u>0) {
                        blockedIds.put(u,1);
                    }
                }
            }

            return resultGood;
        }

        protected void onPostExecute(String resultGood) {
            blockedLoaded = true;
            onDataLoaded();
        }
    }

    /**
     * Connects ItemTouchHelper to ConversationAdapter. It picks the swipe direction per row,
     * paints the swipe background and icon, and passes finished swipes to onItemDismiss.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {
        private final ItemTouchAdapter adapter;

        public SwipeCallback(ItemTouchAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // The adapter position is read at swipe time, so the index matches the current
            // shownConversations.
            this.adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                Paint paint = new Paint();
                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - (float) itemView.getTop();
                // The icon's size and inset are a third of the row height: for a 90 px row the
                // icon is 30 px square, inset 30 px from top and bottom.
                float width = height / 3;

                // Leftward swipe (archive): the purple band runs from the row's right edge back to
                // the finger, and the icon sits from two to one icon widths left of that edge,
                // e.g. right-60 to right-30 for a 90 px row.
                if(dX < 0){
                    paint.setColor(Globals.purpleFontColor());

                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                    canvas.drawRect(background, paint);
                    Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_delete_white_24dp);
                    RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width ,(float) itemView.getTop() + width,(float) itemView.getRight() - width,(float)itemView.getBottom() - width);
                    canvas.drawBitmap(icon,null,icon_dest,paint);


                } else if (dX > 0){

                    // Rightward swipe (restore): a green band from the left edge to dX, with the
                    // icon from one to two icon widths in, 30 to 60 px for a 90 px row.
                    paint.setColor(Color.parseColor("#00cc00"));
                    RectF background = new RectF(0, (float) itemView.getTop(),  dX, (float) itemView.getBottom());
                    canvas.drawRect(background, paint);
                    Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.baseline_redo_white_24);
                    RectF icon_dest = new RectF(width ,(float) itemView.getTop() + width ,2 * width,(float)itemView.getBottom() - width);
                    canvas.drawBitmap(icon,null,icon_dest,paint);
                }
            } else if(actionState == ItemTouchHelper.ACTION_STATE_DRAG){
                // Fades with vertical distance: a dY of half the row height gives 1 - 0.25 = 0.75
                // alpha.
                final float alpha = 1 - Math.abs(dY) * 0.5f / viewHolder.itemView.getHeight();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationY(dY);
            }
            // The base class still applies the translation that moves the row.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                // Tells the row the gesture ended so it restores its tint.
                itemViewHolder.onItemClear(viewHolder);
            }
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, final int actionState) {
            // Only a non-idle state tints the row; the return to idle is handled in clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemTouchViewHolder) {
                    ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                    itemViewHolder.onItemSelected(viewHolder);
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        // Archived rows swipe towards the end to restore, others towards the start to archive.
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No row has drag flags.
            final int dragFlags = 0;

            int swipeFlags = 0;

            // The footer gets no swipe flags and cannot be swiped.
            if(viewHolder instanceof ConversationAdapter.FooterViewHolder) {
                swipeFlags = 0;
            } else if(viewHolder instanceof ConversationAdapter.PersonViewHolder) {
                // highlighted comes from the last bind, so a row archived by swipe but still
                // listed changes direction once notifyItemChanged rebinds it.
                if(((ConversationAdapter.PersonViewHolder)viewHolder).highlighted) {
                    swipeFlags = ItemTouchHelper.END;
                } else {
                    swipeFlags = ItemTouchHelper.START;
                }
            }

            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // The adapter's answer is discarded and true is returned.
            this.adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

            return true;
        }
    }

    /**
     * Applies the cached avatar state to one row. A null holder is looked up by position and is
     * found only while that row is laid out; off-screen rows pick up the photo on their next bind.
     */
    public void loadPhotoForRow(RecyclerView.ViewHolder holder, int position) {
        if(holder==null) {
            holder = recyclerView.findViewHolderForAdapterPosition(position);
        }

        if (holder == null || holder.itemView == null || closing) return;
        if(position>=shownConversations.size()) return;

        String other = getOtherUserId(position);

        synchronized (photoStates) {
        if(photoStates.containsKey(other)) {
            // Only the FINISHED and NO_PHOTO states change the row; during DOWNLOADING the spinner
            // stays.
            if (photoStates.get(other) == DownloadState.FINISHED || photoStates.get(other) == DownloadState.NO_PHOTO) {

                RelativeLayout loadingHolder = (RelativeLayout) holder.itemView.findViewById(R.id.photoloadingProgressBarHolder);
                ImageView photoView = (ImageView) holder.itemView.findViewById(R.id.photo);
                RelativeLayout noPhotoHolder = (RelativeLayout) holder.itemView.findViewById(R.id.noPhotoHolder);

                loadingHolder.setVisibility(View.GONE);

                boolean loadFailed = photoStates.get(other) == DownloadState.NO_PHOTO;

                // A FINISHED state with no cached drawable is shown as no photo.
                if(!photoCache.containsKey(other) || photoCache.get(other)==null) loadFailed = true;

                if (loadFailed) {
                    photoView.setVisibility(View.INVISIBLE);
                    noPhotoHolder.setVisibility(View.VISIBLE);
                } else {
                    photoView.setVisibility(View.VISIBLE);
                    noPhotoHolder.setVisibility(View.INVISIBLE);

                    photoView.setImageDrawable(photoCache.get(other));
                }

            }
        }
        }
    }

    /**
     * Returns the participant who is not the signed-in user. Both fields must exist, so rows with
     * fewer than three fields give empty strings.
     */
    private String getOtherUserId(int position) {
        if(position>=shownConversations.size()) return "";

        String p = position<shownConversations.size()?shownConversations.get(position):"";
        String[] a = p.split(FIELD_SEPARATOR);

        String first = a.length>=3?a[1]:"";
        String alt = a.length>=3?a[2]:"";

        String other = Globals.cProAccount.user_id.equals(first)?alt:first;

        return other;
    }

    /**
     * Copies filteredConversations into shownConversations in order, skipping archived ids while
     * showArchived is true. Callers notify the adapter afterwards.
     */
    private void rebuildShownList() {
        shownConversations.clear();

        for(String a:filteredConversations) {
            String[] line = a.split(FIELD_SEPARATOR);

            String conversation_id = line.length>=1?line[0]:"";

            if(showArchived) {
                boolean archived = archivedIds.containsKey(conversation_id);
                if(archived) continue;
            }

            shownConversations.add(a);
        }
    }

    /**
     * Shows the no-messages view and hides the list only when allConversations is empty.
     */
    private void updateEmptyState() {
        if(allConversations.size() > 0) {
            findViewById(R.id.noMessagesHolder).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.noMessagesHolder).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, a main screen already in the task is brought forward and
     * receives the intent, and activities above it are finished.
     */
    private void openMainScreen() {
        closing = true;

        Intent intent = new Intent(this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Loads conversation rows on the pool, keeps those with at least 17 fields, sorts them, and
     * sets the flag only if the ":done:" marker came back.
     */
    private class ConversationLoadTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... unused) {
            HashMap<String,String> params = new HashMap<>();
            params.put("u", Globals.cProAccount.user_id);
            params.put("k", Globals.cProAccount.key);
            params.put("a", "rc");

            String resultGood = cProHttp.makeRequest("POST", "https://" + getMessagingServerIp() + "/msg/msg.x", params,false);

            // Written on the background thread. The adapter does not read this list; only
            // onDataLoaded and updateEmptyState use it, on the main thread, after the task
            // completes.
            allConversations.clear();
            // The marker is removed before splitting so it does not end up inside a row.
            String[] lines = resultGood.replace(":done:","").split(ROW_SEPARATOR);
            for(String a:lines) {
                String[] line = a.split(FIELD_SEPARATOR);

                if(line.length>=17) {
                    allConversations.add(a);
                }
            }

            // Newest conversations first.
            Collections.sort(allConversations, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    String[] a_line = a.split(FIELD_SEPARATOR);
                    String[] b_line = b.split(FIELD_SEPARATOR);

                    int a_dateSeconds = Globals.parseBoundedInteger(a_line[4],0,0,Integer.MAX_VALUE);
                    int b_dateSeconds = Globals.parseBoundedInteger(b_line[4],0,0,Integer.MAX_VALUE);

                    // Sorts by field 4, larger first: with 100 for a and 250 for b, b - a is 150,
                    // signum gives 1, and b comes first.
                    return java.lang.Integer.signum(b_dateSeconds - a_dateSeconds);
                }
            });

            return resultGood;
        }

        protected void onPostExecute(String resultGood) {
            if(resultGood.contains(":done:")) {
                conversationsLoaded = true;
                onDataLoaded();
            }
        }
    }

    /**
     * Downloads and caches one user's circular avatar on the calling background thread. The state
     * check and the DOWNLOADING mark happen under one lock, so only the first caller for an id
     * downloads and later callers return at once. The state ends as FINISHED or NO_PHOTO, and that
     * user's visible rows are refreshed on the main thread.
     */
    public void fetchPhoto(String informative_slot_id) {
        synchronized (photoStates) {
            if(photoStates.containsKey(informative_slot_id)) return;
            photoStates.put(informative_slot_id,DownloadState.DOWNLOADING);
        }

        long c = now();
        // The user id is parsed to an int that picks the photo host and forms part of the request
        // path.
        int v = Globals.parseBoundedInteger(informative_slot_id,0,0,Integer.MAX_VALUE);

        int width = 360;
        int height = 360;

        // The clock value modulo 10000, zero-padded to four digits, ends the path: a value of
        // 1000023 gives "0023".
        String cs = String.format("%04d",(c % 10000));
        // Requests a 360 by 360 image. A null bitmap leaves finished false, and the state becomes
        // NO_PHOTO.
        Bitmap bitmap = CachedImageDownload.downloadImage("http://" + photoHost(v) + "/ff/" + v + "/" + cs,this,width,height);

        boolean finished = false;
        if(bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setCircular(true);

            if(drawable!=null) {
                synchronized (photoStates) {
                    photoCache.put(informative_slot_id,drawable);
                }
                finished = true;
            }
        }

        synchronized (photoStates) {
            // A failed download is stored as NO_PHOTO. The check at the top means it is not
            // retried while this activity lives.
            photoStates.put(informative_slot_id,finished?DownloadState.FINISHED:DownloadState.NO_PHOTO);
        }

        final String userId = informative_slot_id;
        // Views are changed only on the main thread, so the row refresh is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshRowsFor(userId);
            }
        });
    }

    /**
     * Reloads the photo for each visible row whose other participant is this user. Several rows
     * can share one user, and one download serves them all.
     */
    public void refreshRowsFor(String other) {
        int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        for(int pos=first;pos<=last;pos++) {

            String p = pos<shownConversations.size()?shownConversations.get(pos):"";
            String[] a = p.split(FIELD_SEPARATOR);

            int size = a.length;
            // Rows with fewer than 17 fields are skipped, matching the rows ConversationLoadTask
            // keeps.
            if(size<17) continue;

            String foo = a.length>=2?a[1]:"";
            String bar = a.length>=3?a[2]:"";

            String curOther = Globals.cProAccount.user_id.equals(foo)?bar:foo;
            if(curOther.equals(other)) {
                loadPhotoForRow(null, pos);
            }
        }
    }

    /**
     * Posting to the main thread keeps the adapter update off the broadcast caller's path and on
     * the main thread.
     */
    private void refreshConversations() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                updateArchivedDot();
            }
        });
    }

    /**
     * Picks one entry at random from the colon-separated MSG_HTTPS list. With three entries,
     * Math.random()*3 lies in [0, 3), and 0.7 gives index 2. The check below keeps the index in
     * range if the product ever equals the length.
     */
    private String getMessagingServerIp() {
        String[] servers = Globals.MSG_HTTPS.split(":");
        int index = (int) (Math.random()*servers.length);
        if (index==servers.length) index=servers.length-1;
        return servers[index];
    }

    /**
     * Lets SwipeCallback send swipe and move events to the adapter without depending on its
     * concrete type.
     */
    public interface ItemTouchAdapter {
        boolean onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    /**
     * Implemented by person rows so SwipeCallback can tint them when a gesture starts and ends.
     */
    public interface ItemTouchViewHolder {
        void onItemSelected(RecyclerView.ViewHolder viewHolder);

        void onItemClear(RecyclerView.ViewHolder viewHolder);
    }
}
