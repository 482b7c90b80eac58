/*
 * Shows a screen where a user asks the poster of a listing a question and, when signed in as that
 * poster, answers questions already asked. onCreate reads the listing and poster details from
 * intent extras, slides the panel in, and starts two background tasks: one fetches the poster's
 * photo and the other downloads the question records. Each record is a "::"-separated line kept as
 * a raw string in questionList. displayQuestions sorts that list newest first and rebuilds one
 * inflated row per entry, with rowId mapping list index to row view id. Posting and replying run
 * as AsyncTasks that send a POST, then update questionList locally and redraw. The finished flag,
 * set by closeSelf, makes late callbacks skip UI work once the closing slide has begun.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Handles the exit and post buttons through its own onClick, and receives dialog results through
 * onDialogDone so that the OK button of alert id 2 can close the screen.
 */
public class Questions_cPro extends Activity implements View.OnClickListener, OnDialogDoneListener { 

    // Settings
    private static int ANIMATION_TIME = 250;    
    
    // Data received
    String posters_photo_url = "";
    /**
     * Used only in the "Ask ... a question" heading; stays "" when the extra is missing.
     */
    String posters_first_name = "";
    /**
     * Compared with the signed-in account id to decide whether rows offer a reply button; when it
     * is "", LoadQuestionsTask sends no request and returns an empty response.
     */
    String poster_id = "";

    /**
     * Used as the denominator of both character counters, which turn red only when the length
     * equals this value exactly.
     */
    int MAX_CHARACTERS = 200;
    /**
     * Raw records, one string per question, with fields separated by "::". Server lines are kept
     * only if they split into at least 6 parts. sortQuestionList reorders the list on every
     * redraw, so an index stays valid only until the next displayQuestions call.
     */
    ArrayList<String> questionList = new ArrayList<String>();
    
    TextView characterCountLabel;
    EditText questionText;
    
    /**
     * Picks the slide direction in animateViewMove.
     */
    private enum ShowHide { SHOW, HIDE, }
    
    // Data received from intent
    int center_id = -1;
    /**
     * Required: an empty value makes onCreate close the screen straight away.
     */
    String posting_id = "";
    /**
     * Sent as the "t" field after getShortTitle trims it to at most 40 characters.
     */
    String listing_title = "";
    /**
     * Sent unchanged as the "r" field when posting a question or a reply.
     */
    String listing_url = "";
    
    /**
     * Maps a questionList index to the generated view id of its row. displayQuestions clears and
     * refills it together with the views, so a lookup always refers to the rows currently on
     * screen.
     */
    HashMap<Integer, Integer> rowId = new HashMap<Integer, Integer>();;
    
    /**
     * Kept as a field so hideProgressBar can cancel the endless slide started by
     * initiateLoadingProgress.
     */
    TranslateAnimation moveAnimation = null;
    
    /**
     * Set to true by closeSelf and never reset. Background task callbacks and delayed hides check
     * it before touching views.
     */
    boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questions_cpro);
        
        // Each string extra replaces its "" default only when present. center_id falls back to -1,
        // which the validity check below treats as missing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.getString("posters_photo_url") != null) {
                posters_photo_url = extras.getString("posters_photo_url");
            }
            if (extras.getString("posters_first_name") != null) {
                posters_first_name = extras.getString("posters_first_name");
            }
            if (extras.getString("poster_id") != null) {
                poster_id = extras.getString("poster_id");
            }

            if (extras.getString("posting_id") != null) {
                posting_id = extras.getString("posting_id");
            }
            if (extras.getString("listing_title") != null) {
                listing_title = extras.getString("listing_title");
            }
            if (extras.getString("listing_url") != null) {
                listing_url = extras.getString("listing_url");
            }
            center_id = extras.getInt("center_id", -1);
        }
        
        // With a bad center_id or posting_id, closeSelf starts the slide-out that ends in
        // finish(). Returning here means no listeners are attached and no tasks are started.
        if (center_id < 0 || "".equals(posting_id)) {
            // Invalid inputs
            closeSelf();
            return;
        }
        
        // Shown before the tasks start; receivedQuestions hides it whatever the server returns.
        initiateLoadingProgress();
        
        // Setup viewcontrollers
        ((Button)findViewById(R.id.exit)).setOnClickListener(this);
        ((Button)findViewById(R.id.postButton)).setOnClickListener(this);
        questionText = (EditText)findViewById(R.id.questionText);
        questionText.setText("");
        characterCountLabel = (TextView)findViewById(R.id.characterCountLabel);
        ((TextView)findViewById(R.id.askAQuestionLabel)).setText("Ask " + posters_first_name + " a question about this listing.");
        
        // Updates the counter on every edit. For example, 57 characters shows "57 / 200" in gray,
        // and exactly 200 characters shows "200 / 200" in red.
        mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final int l = s.length();
                characterCountLabel.setText(l + " / " + MAX_CHARACTERS);
                characterCountLabel.setTextColor((l == MAX_CHARACTERS) ? Color.parseColor("#ff0000") : Color.parseColor("#888888"));
            }

            public void afterTextChanged(Editable s) {
            }
        };
        questionText.addTextChangedListener(mTextEditorWatcher);
        // While the question box has focus, the table gets a 300dp bottom margin so the rows stay
        // reachable above the keyboard. On blur the margin goes back to 0.
        questionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Resize the table if we have the keyboard on (The user still needs to see what questions have already been asked)
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.questionsTableBlock)).getLayoutParams();
                    lp.setMargins(0, 0, 0, Globals.dpPixels(300));        
                    ((RelativeLayout)findViewById(R.id.questionsTableBlock)).setLayoutParams(lp);

                    Rect elementBounds = new Rect();
                    final RelativeLayout questioningBox = (RelativeLayout)findViewById(R.id.questioningBox);
                    questioningBox.getHitRect(elementBounds);
                    // getHitRect reports the box's bounds in its parent's coordinates; the top
                    // edge becomes the scroll target.
                    final int y = elementBounds.top;
                    scrollPageToY(y);
                    
                } else {
                    // Resize the table if we no longer have the keyboard on
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.questionsTableBlock)).getLayoutParams();
                    lp.setMargins(0, 0, 0, 0);        
                    ((RelativeLayout)findViewById(R.id.questionsTableBlock)).setLayoutParams(lp);
                }
            }
        });
        
        // Reveal the view
        animateViewMove(ShowHide.SHOW);
        Globals.removeKeyboards(this);
        
        // executeOnExecutor with the thread pool lets both tasks run in parallel, so the photo
        // download does not wait for the questions request.
        new LoadQuestionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new FetchPostersPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.exit) {
            closeSelf();
            
        } else if (v.getId() == R.id.postButton) {
            postButtonTapped();
        }
    }

    /**
     * Routes the back key through closeSelf so the panel slides out before the activity ends.
     * Returning true keeps the default back handling from finishing the activity at once.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeSelf();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

/**************************************************************************
 * Viewcontrol
 **************************************************************************/

    private void closeSelf() {
        // Set before the 250 ms slide-out so that any task completing during the animation skips
        // its UI updates.
        finished = true;
        Globals.hide_keyboard(this);
        animateViewMove(ShowHide.HIDE);
    }
    
    /**
     * SHOW slides the panel down from half a screen height above its place. For example, with
     * heightPx of 1920 it starts 960 px up. HIDE slides it a full screen height up and calls
     * finish() when that ends. fillAfter keeps the final offset, so a hidden panel does not snap
     * back during the moment before the activity closes.
     */
    private void animateViewMove(final ShowHide mode) {
        // Move the questions box (open / close)
        RelativeLayout bgBox = (RelativeLayout)findViewById(R.id.grayFullHolder);
        TranslateAnimation moveAnim;
        if (mode == ShowHide.SHOW) { 
            // Slide in (back)
            moveAnim = new TranslateAnimation(0.0f, 0.0f, -Globals.heightPx / 2, 0.0f);
        } else {
            // Slide out (hide)
            moveAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -Globals.heightPx);
            moveAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    // The activity ends only after the hide slide completes, so every exit path
                    // (exit button, back key, invalid extras, alert 2) animates first.
                    finish();
                }
            });
        }
        moveAnim.setDuration(ANIMATION_TIME);
        moveAnim.setFillAfter(true);
        bgBox.startAnimation(moveAnim);
    }


    /**
     * Encodes the id into the fragment tag as "alert:<id>" so onDialogDone can recover it. Ids 1
     * and 3 are informational; only id 2 triggers an action.
     */
    private void displayAlert(final int alert_id, String title, String message, boolean ok, boolean cancel) {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, ok, cancel);
        adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
    }

    /**
     * Reacts only to dialogs that were not cancelled and whose tag starts with "alert:". For
     * example, the tag "alert:2" splits into "alert" and "2", giving id 2, which closes the
     * screen. Any other id is ignored.
     */
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // This method handles "callbacks" for dialogs asking user response.
        if (!cancelled && tag.startsWith("alert:")) {
            int alert_id = -1;
            try {
                // A tag of just "alert:" splits into a single element, so index 1 throws. The
                // catch leaves alert_id at -1 and nothing happens.
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) { }
            if (alert_id >= 0) {
                switch (alert_id) {    
                    case 2: // Close view after question asked
                        closeSelf();
                        break;
                }
            }
        }
    }      

    
    
    /**************************************************************************
     * Progressbar loader for initial load
     **************************************************************************/
    
    public void initiateLoadingProgress() {
        ((RelativeLayout)findViewById(R.id.loadingProgressBar)).setVisibility(View.VISIBLE);
        ((RelativeLayout)findViewById(R.id.loadingProgressBar)).setBackgroundColor(Color.argb(85, 0, 0, 0));
        // The screen width sets how far the indicator travels, so one sweep crosses the whole
        // display.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenW = metrics.widthPixels;
        
        // Starts 20dp from the left and moves one screen width to the right over 2 s, repeating
        // indefinitely. For example, at density 2 and a width of 1080 px it goes from (int)(40.5)
        // = 40 px to 1120 px.
        moveAnimation = new TranslateAnimation((int)(20.0 * Globals.density + 0.5), (int)(20.0 * Globals.density + 0.5) + screenW, 0.0f, 0.0f);
        moveAnimation.setDuration(2000);
        moveAnimation.setFillAfter(true);
        moveAnimation.setRepeatCount(Animation.INFINITE);
        moveAnimation.setRepeatMode(Animation.INFINITE);
        ((RelativeLayout)findViewById(R.id.progressBarIndicator)).startAnimation(moveAnimation);
    }
    
    /**
     * Must run after initiateLoadingProgress, which creates moveAnimation. It stops the sweep,
     * fades the overlay out over 500 ms, and sets it GONE at the end so the overlay no longer
     * covers the list.
     */
    public void hideProgressBar() {
        moveAnimation.cancel();
        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                ((RelativeLayout)findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
            }
        });
        ((RelativeLayout)findViewById(R.id.loadingOverlay)).startAnimation(fadeAnimation);
    }
    
    /**
     * The scroll view is set to alpha 0 and made visible when the fade starts, so it does not
     * flash at full opacity. Alpha is set to 1 at the end so the view stays visible once the
     * animation is no longer applied.
     */
    private void revealQuestionsBox() {
        AlphaAnimation revealAnimation = new AlphaAnimation(0.0f, 1.0f);
        revealAnimation.setDuration(500);
        revealAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                ((ScrollView)findViewById(R.id.questionsScrollView)).setAlpha(0.0f);
                ((ScrollView)findViewById(R.id.questionsScrollView)).setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                ((ScrollView)findViewById(R.id.questionsScrollView)).setAlpha(1.0f);
            }
        });
        ((ScrollView)findViewById(R.id.questionsScrollView)).startAnimation(revealAnimation);
    }
    
    /**
     * Called once per load, from receivedQuestions, whatever the response held.
     */
    private void hideLoadingProgress() {
        hideProgressBar();
        revealQuestionsBox();
    }
    
    /**************************************************************************
     * END *****
     **************************************************************************/

    @Override protected void onDestroy() {
        super.onDestroy();
    }    
    
    /**
     * Assigned in onCreate and attached to the question field there.
     */
    private TextWatcher mTextEditorWatcher;
    
    
    /**
     * Runs on the background thread of FetchPostersPhotoTask. It downloads a 360x360 image and
     * treats a null bitmap, or one narrower than 2 px, as a failure that leaves the placeholder in
     * place. The circular drawable is built off the UI thread and only handed to the views on it.
     */
    public void loadPostersPhoto() {
        if (!"".equals(posters_photo_url)) {
            final Bitmap squareThumbnail = CachedImageDownload.downloadImage(posters_photo_url, this, 360, 360);
            if ((squareThumbnail != null) && (squareThumbnail.getWidth() >= 2)) {
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), squareThumbnail);
                dr.setCircular(true);

                // View changes must happen on the UI thread. The finished check there skips the
                // swap if the screen began closing while the download ran.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!finished) {
                            ((ImageView)findViewById(R.id.profilePhoto)).setVisibility(View.VISIBLE);
                            ((ImageView)findViewById(R.id.profilePhoto)).setImageDrawable(dr);
                            ((ImageView)findViewById(R.id.emptyPhoto)).setVisibility(View.GONE);
                        }
                    }
                });
            }
            
        }
    }
    
    
    /**
     * Posting the scroll lets any layout change just made, such as the 300dp margin, take effect
     * before the scroll position is computed.
     */
    private void scrollPageToY(final int y) {
        final ScrollView questionsScrollView = (ScrollView)findViewById(R.id.questionsScrollView);
        questionsScrollView.post(new Runnable() {
            public void run() {
                questionsScrollView.smoothScrollTo(0, y);
            }
        });
    }
    
    /**
     * Hides the loading state first, so an empty or failed response still reveals the (possibly
     * empty) list. Lines that split into fewer than 6 "::" parts are dropped. For example, a
     * response of "error:timeout" yields one part and adds nothing.
     */
    private void receivedQuestions(String postResponse) {
        hideLoadingProgress();
        
        if (!"".equals(postResponse)) {
            // StringUtils.split treats adjacent newlines as one and returns no empty tokens, so
            // blank lines never reach the field check.
            String[] lines = StringUtils.split(postResponse, "\n");
            if (lines.length > 0) {
                for (int i=0; i < lines.length; i++) {
                    // String.split drops trailing empty strings, so a record whose last fields are
                    // empty counts fewer parts. For example, "a::b::c::d::e::f::::" gives 6 parts.
                    String[] parts = lines[i].split("::");
                    if (parts.length >= 6) {
                        questionList.add(lines[i]);
                    }
                }
            }
        }
        
        // Display the questions
        if (questionList.size() > 0) {
            // With no valid records, no rows are built and the revealed list stays empty.
            displayQuestions();
        }
    }
    
    /**
     * Rebuilds every row from scratch. Sorting comes first so that the indices stored in rowId and
     * captured by the listeners match the sorted order. Each row after the first is placed BELOW
     * the previous row's id, which stacks them inside the RelativeLayout; the first row keeps
     * default parameters and sits at the top.
     */
    private void displayQuestions() {
        RelativeLayout questionsTableBlock = (RelativeLayout)findViewById(R.id.questionsTableBlock);
    
        // First: sort the questionList
        sortQuestionList();
        
        // Recreate the questions...
        questionsTableBlock.removeAllViews();
        // Cleared together with the views so no stale index points at a removed row.
        rowId.clear();
        
        RelativeLayout previousRow = null;
        for (int i_question=0; i_question < questionList.size(); i_question++) {
            String[] c = questionList.get(i_question).split("::");
        
            // Inflated without a parent, so the row carries no layout parameters until the BELOW
            // rule is set or addView applies the container defaults.
            RelativeLayout row = (RelativeLayout)getLayoutInflater().inflate(R.layout.question_row, null, false);
            // Each row needs a distinct id both for the BELOW rule of the next row and for the
            // rowId lookups in replyTapped, sendTapped and QuestionReplyTask.
            final int row_id = Globals.nextViewId();
            rowId.put(i_question, row_id);
            row.setId(row_id);
            if (previousRow != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, previousRow.getId());
                row.setLayoutParams(lp);
            }
            questionsTableBlock.addView(row);
            previousRow = row;            

            // Field 1 holds the hex-encoded full name, field 4 the time in seconds and field 2 the
            // hex-encoded question. Rows with fewer parts keep the layout's default texts.
            if (c.length >= 6) {
                // This local shadows the field of the same name, so the page heading is not
                // affected.
                String posters_first_name = getUserFirstName(c[1]);
                ((TextView)row.findViewById(R.id.name)).setText(posters_first_name);
                ((TextView)row.findViewById(R.id.time)).setText(readableHtmlTimeFromTimestamp(c[4]));
                ((TextView)row.findViewById(R.id.description)).setText(Globals.hexToString(c[2]));
            }
            
            // Answer given?
            if ((c.length >= 9) && (c[7].length() > 0)) {
                ((RelativeLayout)row.findViewById(R.id.answerBlock)).setVisibility(View.VISIBLE);
                ((TextView)row.findViewById(R.id.answerTime)).setText(readableHtmlTimeFromTimestamp(c[8]));
                ((TextView)row.findViewById(R.id.answerText)).setText(Globals.hexToString(c[7]));

                ((EditText)row.findViewById(R.id.replyText)).setText(Globals.hexToString(c[7]));
                
            } else {
                ((RelativeLayout)row.findViewById(R.id.answerBlock)).setVisibility(View.GONE);
            }
            
            
            
            // Add listeners
            
            if (poster_id.equals(Globals.cProAccount.user_id)) {
                // The cPro member is the poster. Show the reply button.
                setReplyButtonStateForRow(row, 1);
            } else {
                // Reply button hidden
                setReplyButtonStateForRow(row, 0);
            }
            
            // Captures the index at build time. This is safe only because every reorder is
            // followed by a rebuild that creates fresh listeners.
            final int selected_question = i_question;
            ((Button)row.findViewById(R.id.replyButton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    replyTapped(selected_question);
                }
            });

            ((Button)row.findViewById(R.id.sendReplyButton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendTapped(selected_question);
                }
            });
            
            
            // questionSelected currently ignores the index it receives.
            final int j = i_question;
            RelativeLayout rowLayout = (RelativeLayout)row.findViewById(R.id.row);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    questionSelected(j);
                }
            });
            
            // Each row gets its own counter bound to its own reply field, using the same 200 limit
            // and red-at-limit rule as the question field.
            final EditText replyText = (EditText)row.findViewById(R.id.replyText);
            final TextView replyCharacterCountLabel = (TextView)row.findViewById(R.id.replyCharacterCountLabel);
            replyText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
    
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final int l = s.length();
                    replyCharacterCountLabel.setText(l + " / " + MAX_CHARACTERS);
                    replyCharacterCountLabel.setTextColor((l == MAX_CHARACTERS) ? Color.parseColor("#ff0000") : Color.parseColor("#888888"));
                }
    
                public void afterTextChanged(Editable s) {
                }
            });
            // Uses the same margin rule as the question field. The scroll target is the reply
            // field's top in scroll view coordinates, less 40dp of context. For example, at
            // density 2 a top of 900 px scrolls to 820 px, while a top of 80 px or less is used
            // unchanged.
            replyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Resize the table if we have the keyboard on (The user still needs to see what questions have already been asked)
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.questionsTableBlock)).getLayoutParams();
                        lp.setMargins(0, 0, 0, Globals.dpPixels(300));        
                        ((RelativeLayout)findViewById(R.id.questionsTableBlock)).setLayoutParams(lp);
                        
                        final ScrollView questionsScrollView = (ScrollView)findViewById(R.id.questionsScrollView);
                        Rect elementBounds = new Rect();
                        // offsetDescendantRectToMyCoords shifts the empty rect by the field's
                        // offset, so its top becomes the field's vertical position inside the
                        // scroll view.
                        questionsScrollView.offsetDescendantRectToMyCoords(replyText, elementBounds);
                        int y = elementBounds.top;
                        if (y > Globals.dpPixels(40)) {
                            y -= Globals.dpPixels(40);
                        }
                        scrollPageToY(y);
                        
                    } else {
                        // Resize the table if we no longer have the keyboard on
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.questionsTableBlock)).getLayoutParams();
                        lp.setMargins(0, 0, 0, 0);        
                        ((RelativeLayout)findViewById(R.id.questionsTableBlock)).setLayoutParams(lp);
                    }
                }
            });
        }
    }

    /**
     * Opens the reply composer of the row at this index (state 2). An index missing from rowId, or
     * a row no longer found, changes nothing.
     */
    private void replyTapped(int i_question) {
        RelativeLayout questionsTableBlock = (RelativeLayout)findViewById(R.id.questionsTableBlock);

        if (!rowId.containsKey(i_question)) {
            return;
        }
        final int row_id = rowId.get(i_question);
        RelativeLayout row = (RelativeLayout)questionsTableBlock.findViewById(row_id);
        
        if (row != null) {
            setReplyButtonStateForRow(row, 2);
        }
    }

    /**
     * Validates the reply and hands it to QuestionReplyTask. Replies shorter than 5 characters get
     * alert 3, which onDialogDone ignores, so the composer stays open for editing.
     */
    private void sendTapped(int i_question) {
        RelativeLayout questionsTableBlock = (RelativeLayout)findViewById(R.id.questionsTableBlock);

        if (!rowId.containsKey(i_question)) {
            return;
        }
        final int row_id = rowId.get(i_question);
        RelativeLayout row = (RelativeLayout)questionsTableBlock.findViewById(row_id);
        
        if (row != null) {
            // Request registered. Update the user interface and perform the request.
            EditText replyText = (EditText)row.findViewById(R.id.replyText);
            String questionText = replyText.getText().toString();
            // The check counts raw characters, so spaces count too; for example, "ok  !" (5
            // characters) passes.
            if (questionText.length() < 5) {
                // Tell user to type a longer reply
                displayAlert(3, "", "Please type a longer response.", true, false);
                
            } else {
                // State 3 swaps the send button for the progress spinner until the task reports
                // back.
                setReplyButtonStateForRow(row, 3);

                // The index goes as a string because the task takes String parameters. The full
                // record is passed too, so the task can find the question again if the list order
                // changes while the request runs.
                new QuestionReplyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + i_question, questionText, questionList.get(i_question));
            }
        }
    }
    
    
    /**
     * Values other than 0 to 3 leave the row unchanged. States 0 and 1 do not touch the send
     * button or the spinner, which are hidden along with the composer block.
     */
    private void setReplyButtonStateForRow(RelativeLayout row, int state) {
        // state:
        // 0      Reply button and composer hidden
        // 1      Reply button shown
        // 2      Reply composer shown
        // 3      Reply composer shown while sending
        
        if (state == 0) {
            // Reply button hidden
            ((Button)row.findViewById(R.id.replyButton)).setVisibility(View.GONE);
            ((RelativeLayout)row.findViewById(R.id.questionTextBlock)).setVisibility(View.GONE);

        } else if (state == 1) {
            // Show reply button
            ((Button)row.findViewById(R.id.replyButton)).setVisibility(View.VISIBLE);
            ((RelativeLayout)row.findViewById(R.id.questionTextBlock)).setVisibility(View.GONE);

        } else if (state == 2) {
            // Hide reply button, Show reply composer.
            ((Button)row.findViewById(R.id.replyButton)).setVisibility(View.GONE);
            ((RelativeLayout)row.findViewById(R.id.questionTextBlock)).setVisibility(View.VISIBLE);
            // Always set the send button and progress statuses.
            ((Button)row.findViewById(R.id.sendReplyButton)).setVisibility(View.VISIBLE);
            ((ProgressBar)row.findViewById(R.id.progress)).setVisibility(View.INVISIBLE);

        } else if (state == 3) {
            // Hide reply button, Show reply composer.
            ((Button)row.findViewById(R.id.replyButton)).setVisibility(View.GONE);
            ((RelativeLayout)row.findViewById(R.id.questionTextBlock)).setVisibility(View.VISIBLE);
            // Always set the send button and progress statuses.
            ((Button)row.findViewById(R.id.sendReplyButton)).setVisibility(View.INVISIBLE);
            ((ProgressBar)row.findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        }
        
    }

    /**
     * Called by a tap on a row; the index is currently unused.
     */
    private void questionSelected(int i_question) {
        // Do nothing for now
    }

    /**
     * Decodes the hex name and keeps the text before the first single space. For example, "Ana
     * Lima" gives "Ana". An empty name, or one that starts with a space (where the first token is
     * ""), falls back to "cPro User".
     */
    private String getUserFirstName(String hex_full_name) {
        String posters_first_name = "cPro User";
        String[] c = Globals.hexToString(hex_full_name).split(" ");
        if (c.length > 0) {
            if (c[0].length() > 0) {
                posters_first_name = c[0];
            }
        }        
        return posters_first_name;
    }
    

    /**
     * Treats ts as seconds since the epoch. A value that parses to 0 yields "", so the time label
     * stays blank. Only the date part, as month abbreviation, day and year, is returned, in the
     * device's default locale and time zone.
     */
    private String readableHtmlTimeFromTimestamp(String ts) {
        // Read timestamp
        long t = Globals.parseBoundedLong(ts, 0, 0, Long.MAX_VALUE);
        if (t == 0) {
            return "";
        }
        
        // Multiplies by 1000 because Date expects milliseconds.
        Date d = new Date(t * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(d);
    }
    
    /**
     * Fades the label in over 250 ms. Once the fade ends, a Handler created on the main thread
     * waits 8000 ms and then calls hideErrorMessage. Since that Runnable already runs on the UI
     * thread, runOnUiThread executes it immediately.
     */
    private void displayErrorMessage(String errMsg) {
        // Ignore empty messages
        if ((errMsg != null) && (errMsg.length() != 0)) {

            final TextView errorMsgLbl = (TextView)findViewById(R.id.errorMsgLbl);

            errorMsgLbl.setText(errMsg);
            errorMsgLbl.setAlpha(0.0f);
            errorMsgLbl.setVisibility(View.VISIBLE);
            errorMsgLbl.animate()
                .alpha(1.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                           super.onAnimationEnd(animation);
                           Handler handler = new Handler();
                           handler.postDelayed(new Runnable() {
                                public void run() {
                                    Questions_cPro.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            hideErrorMessage();
                                        }
                                    });
                               }
                           }, 8000);
                    }
            });
        }
    }    

    /**
     * Skipped after closeSelf. Otherwise it fades out, then sets the label GONE, restores alpha 1
     * and clears the text, so the next displayErrorMessage starts from a known state.
     */
    private void hideErrorMessage() {
        if (!finished) {
            final TextView errorMsgLbl = (TextView)findViewById(R.id.errorMsgLbl);

            errorMsgLbl.animate()
                .alpha(0.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                           super.onAnimationEnd(animation);
                           errorMsgLbl.setVisibility(View.GONE);
                           errorMsgLbl.setAlpha(1.0f);
                           errorMsgLbl.setText("");
                    }
            });
        }
    }
    
    /**
     * Handles only request 9022 with RESULT_OK. Codes 1712 and 1713 are the ones postButtonTapped
     * passes to Globals.isLoggedIn, and 1703 the one it passes to Globals.checkEmailValidation, so
     * those results rerun the post without another tap. Codes 1704 and 1706 show welcome alert 1
     * instead.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Process activity returns
        if (requestCode == 9022) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        final String return_code = extras.getString("return_code");
                        if (return_code.equals("1712") || return_code.equals("1713") || return_code.equals("1703")) {
                            // User has logged in / created account. Try to submit the question again...
                            postButtonTapped();
                            
                        } else if (return_code.equals("1704") || return_code.equals("1706")) {
                            displayAlert(1, "", "Welcome back to cPro, " + Globals.cProAccount.getFirstName() + ".", true, false);
                        }
                    }
                }
            }
        }
    }    

    /**
     * Checks three conditions in order before sending: Globals.isLoggedIn returns true,
     * email_validated equals 1, and the question is at least 10 characters. If the first check is
     * false, nothing more happens here. For example, a 9-character question shows the error label
     * and sends nothing.
     */
    private void postButtonTapped() {
        // Hide keyboard
        Globals.removeKeyboards(this);
        
        // The codes given here come back through onActivityResult, which retries this method.
        if (Globals.isLoggedIn(this, 1712, 1713, "Sign in to your cPro account to ask questions.")) {
            // User is logged in. Check if email is validated...
            if (Globals.cProAccount.email_validated != 1) {
                // Check if email has been validated
                Globals.checkEmailValidation(this, "Asking Questions", 1703);
                
            } else {
                // User is logged in and email has been validated. Proceed with sending the question.
                String questionText = ((EditText)findViewById(R.id.questionText)).getText().toString();
                if (questionText.length() < 10) {
                    // Tell user to type a longer message
                    displayErrorMessage("Please type a longer question.");

                } else {
                    // Hide the Post button and show progress indicator
                    revealHidePostButtion(false);
                    
                    // Send the question off
                    new PostQuestionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questionText);
                }
            }
        }        
    }    

    /**
     * Does all of its work in doInBackground through loadPostersPhoto, which posts its own UI
     * update. The result is always "" and onPostExecute does nothing with it.
     */
    private class FetchPostersPhotoTask extends AsyncTask<Void, Void, String> {

        @Override public void onPreExecute() {
        }

        @Override public String doInBackground(Void... params) {

            if (!finished) {
                loadPostersPhoto();
            }
        
            return "";
        }

        @Override public void onPostExecute(String response) {
            if (finished) {
                return;
            }
        }

    }
    
    /**
     * Fetches the question records for posting_id. An empty poster_id returns "" without a
     * request, and receivedQuestions then only hides the loading state. The host name is built
     * from center_id, for example "s3" for center 3.
     */
    private class LoadQuestionsTask extends AsyncTask<Void, Void, String> {

        @Override public void onPreExecute() {
        }

        @Override public String doInBackground(Void... params) {
        
            if ("".equals(poster_id)) {
                return "";
            }
        
            // Set the "data" to POST
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("p", "" + posting_id);
            // The "a" field picks the server action: "r:1" here, "q:" plus hex text for a new
            // question, and "a:" plus hex text for a reply.
            postData.put("a", "r:1");
        
            // Build the request
            String host = "https://s" + center_id + ".qaserver.example";
            String script = "/l/q.x";
            String url = host + script;
            String method = "POST";
            String postResponse = cProHttp.makeRequest(method, url, postData, false);
            return postResponse;
        }

        /**
         * Runs on the UI thread; skipped once the screen is closing so no rows are built into a
         * view that is sliding away.
         */
        @Override public void onPostExecute(String webData) {
            if (finished) {
                return;
            }
           
            // Fill the questions
            receivedQuestions(webData);
        }
    }
    
    
    /**
     * The fields carry values from doInBackground to onPostExecute. i_question stays -1 until the
     * background step sets it.
     */
    private class QuestionReplyTask extends AsyncTask<String, Void, String> {
        String localQuestionRecord = "";
        String originalRecord = "";
        int i_question = -1;

        @Override public void onPreExecute() {
            // Hide the keyboard
            Globals.removeKeyboards(Questions_cPro.this);
        }

        @Override public String doInBackground(String... params) {
            String postResponse = "";
            // An index outside questionList skips the request and leaves the response "", and
            // onPostExecute then returns early.
            i_question = Globals.parseBoundedInteger(params[0], -1, -1, Integer.MAX_VALUE);
            String replyText = params[1];
            originalRecord = params[2];
            if ((i_question >= 0) && (i_question < questionList.size())) {
            
                // Expected format of string:
                // (id)::(posters name)::(hex description)::(IP)::(time added)::(question id)::(admin)::(answer)::(answer time)::(susp)
                String[] c = originalRecord.split("::");
                
                String hexFirstName = Globals.stringToHex(Globals.cProAccount.getFirstName());
                String hexText = Globals.stringToHex(replyText);
                
                // Create a local representation of this question for the list
                int t = (int)(System.currentTimeMillis() / 1000);
                // Copies fields 0, 1, 2, 4 and 5 from the question, and writes the signed-in user
                // id to field 6, the hex reply to field 7 and the current time in seconds to field
                // 8. With 9 parts and a non-empty field 7, displayQuestions shows the answer
                // block. The trailing "::" adds no part after splitting.
                localQuestionRecord =   c[0] + "::" +                   // id
                                        c[1] + "::" +                   // hexUser
                                        c[2] + "::" +                   // question text
                                        "1.1.1.1" + "::" +              // IP
                                        c[4] + "::" +                   // time added to question
                                        c[5] + "::" +                   // Question ID
                                        Globals.cProAccount.user_id + "::" +               // cPro user ID
                                        Globals.stringToHex(replyText) + "::" +  // answer
                                        t + "::";                                   // answer time
                
                
                
                String short_title = getShortTitle();
                // Field 5 identifies the question on the server and is sent as "q".
                String question_id = c[5];
                
                // Set the "data" to POST
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("u", "" + Globals.cProAccount.user_id);
                postData.put("k", "" + Globals.cProAccount.key);
                postData.put("p", "" + posting_id);
                postData.put("t", short_title);
                postData.put("r", listing_url);
                postData.put("q", question_id);
                postData.put("a", "a:" + hexText);
                
                // Build the request
                String host = "https://s" + center_id + ".qaserver.example";
                String script = "/l/q.x";
                String url = host + script;
                String method = "POST";
                postResponse = cProHttp.makeRequest(method, url, postData, false);
            }
            return postResponse;
        }

        /**
         * Runs on the UI thread. After the range check, the record is looked up by value with
         * indexOf, which also covers a question posted while the reply was pending shifting the
         * indices. If identical records exist, the first one is used. If the record is gone,
         * nothing is updated.
         */
        @Override public void onPostExecute(String postResponse) {
            
            if ((i_question < 0) || (i_question >= questionList.size())) {
                return;
            }
            // The list may have been re-sorted meanwhile, so the record is located again.
            i_question = questionList.indexOf(originalRecord);
            if (i_question < 0) {
                return;
            }
            // Checked after the lookup, so a closing screen still leaves questionList untouched.
            if (finished) {
                return;
            }
            
            final RelativeLayout questionsTableBlock = (RelativeLayout)findViewById(R.id.questionsTableBlock);

            // On an "error:" response the row returns to composer state 2 so the reply can be
            // resent. Every "error:" occurrence is removed and the rest trimmed; for example,
            // "error: Not allowed" shows "Not allowed". Any other response counts as success.
            if (postResponse.startsWith("error:")) {
                // Server error trying to post the message.
                if (rowId.containsKey(i_question)) {
                    final int row_id = rowId.get(i_question);
                    RelativeLayout row = (RelativeLayout)questionsTableBlock.findViewById(row_id);
                    setReplyButtonStateForRow(row, 2);
                }
                // Show error...
                String errMsg = postResponse.replace("error:", "").trim();
                displayAlert(3, "Server error", errMsg, true, false);
            } else {
                // The cPro server got the response.
                
                // Update our local records
                questionList.set(i_question, localQuestionRecord);
                
                // Redraw the questions list
                displayQuestions();
            
                // Show an alert to let the user know their message has been sent
                displayAlert(3, "", "Thank you for answering this question.", true, false);
            }
        }

    
    }
    
    
    /**
     * Posts a new question on behalf of the signed-in account. On success it adds a local record,
     * so the list shows the question without reloading from the server.
     */
    private class PostQuestionsTask extends AsyncTask<String, Void, String> {
    
        String localQuestionRecord = "";
        
        @Override public void onPreExecute() {
            // Hide the keyboard
            Globals.removeKeyboards(Questions_cPro.this);
        }

        @Override public String doInBackground(String... params) {
            String questionText = params[0];
            
            // Expected format of string:
            // (id)::(posters name)::(hex description)::(IP)::(time added)::(question id)::(admin)::(answer)::(answer time)::(susp)
            
            String hexFirstName = Globals.stringToHex(Globals.cProAccount.getFirstName());
            String hexText = Globals.stringToHex(questionText);
            
            // Create a local representation of this question for the list
            int t = (int)(System.currentTimeMillis() / 1000);
            // Field 0 is the asker's user id, field 5 is "0" and field 6 is poster_id. The answer
            // fields are empty, so after split the trailing empties are dropped and 7 parts
            // remain: enough for the 6-part check, but not enough for the answer block.
            localQuestionRecord = Globals.cProAccount.user_id + "::" +
                                   hexFirstName + "::" +           // hexUser
                                   hexText + "::" +
                                   "1.1.1.1" + "::" +              // IP
                                   t + "::" +                      // time added to question
                                   "0" + "::" +                    // Question ID
                                   poster_id + "::" +               // cPro user ID
                                   "" + "::" +  // answer
                                   "" + "::" +                   // answer time
                                   "";
            
            
            // Trimmed to at most 40 characters before sending.
            String short_title = getShortTitle();
            
            // Set the "data" to POST
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("u", "" + Globals.cProAccount.user_id);
            postData.put("k", "" + Globals.cProAccount.key);
            // Besides the credentials, the asker's hex first name goes as "n" and the poster's id
            // as "o" so the server knows who asked and to whom.
            postData.put("n", "" + hexFirstName);
            postData.put("o", "" + poster_id);
            postData.put("p", "" + posting_id);
            postData.put("t", short_title);
            postData.put("r", listing_url);
            postData.put("a", "q:" + hexText);
            
            // Build the request
            String host = "https://s" + center_id + ".qaserver.example";
            String script = "/l/q.x";
            String url = host + script;
            String method = "POST";
            String postResponse = cProHttp.makeRequest(method, url, postData, false);
            return postResponse;
        }

        /**
         * On success the order is: add the record and redraw, restore the post button, show the
         * thank-you label, broadcast a "recordEvent" with type "5", then show alert 2, whose OK
         * closes the screen through onDialogDone.
         */
        @Override public void onPostExecute(String postResponse) {
            if (finished) {
                return;
            }
            
            // Only an "error:" prefix counts as failure. Any other response, including "", takes
            // the success path.
            if (postResponse.startsWith("error:")) {
                // Server error trying to post the message.

                // Restore the Post button
                revealHidePostButtion(true);
                
                // Show error...
                String errMsg = postResponse.replace("error:", "").trim();
                // Shown in the inline label, which hides itself after 8 s, rather than in a
                // dialog.
                displayErrorMessage(errMsg);
                
            } else {
                // Add the question to the list.
                injectQuestion(localQuestionRecord);
                
                // Restore the Post button
                revealHidePostButtion(true);

                // Show a thank you message
                displayThankYouMessage();
                
                // Record this event
                LocalBroadcastManager.getInstance(Questions_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "5"));
                
                
                // Show an alert to let the user know their message has been sent
                displayAlert(2, "", "Your question has been forwarded to the poster.", true, false);
            }
        }
    }

    /**
     * Titles longer than 37 characters are cut to their first 37 characters plus "...", 40 in all.
     * For example, a 50-character title becomes 40 characters, while a 37-character title is
     * returned unchanged.
     */
    private String getShortTitle() {
        String t = listing_title;
        if (t.length() > 37) {
            t = t.substring(0, 37) + "...";
        }
        return t;
    }

    /**
     * The appended record carries the current time, so the sort inside displayQuestions moves it
     * to the top.
     */
    private void injectQuestion(String questionRecord) {
        // Add the question to the list.
        questionList.add(questionRecord);
        
        // Redraw the questions list
        displayQuestions();
    }

    /**
     * Orders records by field 4, newest first. Records with fewer than 6 parts are given time 0
     * and sink to the end. For example, comparing a record at 100 with one at 200 gives signum(200
     * - 100) = 1, so the newer record comes first. Collections.sort is stable, so records with
     * equal times keep their relative order.
     */
    private void sortQuestionList() {
        if (questionList.size() == 0) {
            // Nothing to do
            return;
        }
            
        // Sort the list with latest questions on top.
        Collections.sort(questionList, new Comparator<String>() {
            public int compare(String a, String b) {
                int tA = 0;
                int tB = 0;
                String[] partsA = a.split("::");
                String[] partsB = b.split("::");
                
                if (partsA.length >= 6) {
                    tA = Globals.parseBoundedInteger(partsA[4], 0, 0, Integer.MAX_VALUE);;
                }
                if (partsB.length >= 6) {
                    tB = Globals.parseBoundedInteger(partsB[4], 0, 0, Integer.MAX_VALUE);;
                }
                return Integer.signum(tB - tA);
            }
        });
    }

    /**
     * Scrolls to the top first so the label is in view. It uses the same fade-in and 8000 ms
     * delayed hide as displayErrorMessage.
     */
    private void displayThankYouMessage() {
        final TextView thanksMsgLbl = (TextView)findViewById(R.id.thanksMsgLbl);
        scrollPageToY(0);
        thanksMsgLbl.setAlpha(0.0f);
        thanksMsgLbl.setVisibility(View.VISIBLE);
        thanksMsgLbl.animate()
            .alpha(1.0f)
            .setDuration(250)
            .setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                       super.onAnimationEnd(animation);
                       Handler handler = new Handler();
                       handler.postDelayed(new Runnable() {
                            public void run() {
                                Questions_cPro.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideThankYouMessage();
                                    }
                                });
                           }
                       }, 8000);
                }
        });
    }

    /**
     * Skipped once closing. Unlike hideErrorMessage, it keeps the label text, because the
     * thank-you text is not set in this code.
     */
    private void hideThankYouMessage() {
        if (!finished) {
            final TextView thanksMsgLbl = (TextView)findViewById(R.id.thanksMsgLbl);

            thanksMsgLbl.animate()
                .alpha(0.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                           super.onAnimationEnd(animation);
                           thanksMsgLbl.setVisibility(View.GONE);
                           thanksMsgLbl.setAlpha(1.0f);
                    }
            });
        }
    }    
    
    /**
     * Shows exactly one of the post button and the spinner. INVISIBLE keeps the hidden view's
     * space, so nearby views do not shift while a question is being sent.
     */
    private void revealHidePostButtion(boolean reveal) {
        ((Button)findViewById(R.id.postButton)).setVisibility(reveal ? View.VISIBLE : View.INVISIBLE);
        ((ProgressBar)findViewById(R.id.progress)).setVisibility(!reveal ? View.VISIBLE : View.INVISIBLE);
    }

    
}
