/*
 * Takes an HTML page string from the intent extras, parses its forms on a worker thread into
 * compact records in pageData, downloads the images already on the page and shows them in a
 * two-column thumbnail grid. The user adds photos from the gallery or camera; each is copied to a
 * cache file, scaled and rotated, and recorded in imgExists under its 1-based slot number, while
 * removing a photo shifts later thumbnails down and marks page images in deletedImages. On the
 * post button, SubmitPageTask replays the page's forms over HTTP: remove forms for deleted page
 * images, one add form per new photo sent as multipart with the file, then the done form and a
 * possible publish form. The last response goes back to the calling activity. View ids derived
 * from slot numbers tie placeNewImage, removePhoto and the progress blocks together, and n_photos,
 * maxImages and the image maps are shared by the UI thread and the worker tasks.
 */
package talmelia.pro.library.account;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import talmelia.pro.library.CpCreditsPurchaseView;
import talmelia.pro.library.MainScreen;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.ImageFileUtils;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

/**
 * Also acts as the click listener for the back and exit buttons and as the receiver of alert
 * dialog results, which are told apart by the dialog tag.
 */
public class PostAddPhotos extends Activity implements View.OnClickListener,
		OnDialogDoneListener{

	/**
	 * Request codes matched in onActivityResult to tell a gallery result from a camera result.
	 */
	private static final int PICK_IMAGE_REQ = 999;
	private static final int CAMERA_PIC_REQUEST = 1337;
	
    /**
     * Screen density and thumbnail geometry, set once in onCreate and used for every grid block
     * and the progress text size.
     */
    float DENSITY;
	int THUMBNAIL_H;
	int THUMBNAIL_W;
	int THUMBNAIL_MARGIN;
	
	TextView title;
	TextView text;
	
	RelativeLayout progressLayout;
	TextView progressText;
	
	RelativeLayout dataLayout;
	RelativeLayout postPageLayout;
	
	public String errorStr = "";
	/**
	 * Set by completePosting so that later taps on the post button start no second submission.
	 */
	boolean postButtonTapped = false;
	
	/**
	 * Number of thumbnails now in the grid; it is also the highest slot in use, since slots run
	 * 1..n_photos without gaps.
	 */
	int n_photos = 0;
	String accountBalance = "";
	
	Button back;
	Button exit;
	
	/**
	 * True only when the extra IN_EDITING is the string "1"; it keeps the paid purchase screen
	 * from opening before posting.
	 */
	private boolean IN_EDITING = false;
	private Uri mImageCaptureUri;
    /**
     * Guards the counter slide animation; revealHideUploadedImagesCounter ignores requests while
     * it is true and each animation's end clears it.
     */
    private boolean uAnimationRunning = false;
	
	/**
	 * Upper bound on photo slots; parseHTMLpage resets it to 12 and then lowers or raises it from
	 * the page's "images, of a maximum N" text.
	 */
	int maxImages = 12;
	// pageData format: type{--##--key--//--value}
	ArrayList<String> pageData = new ArrayList<String>();
	/**
	 * Key is the slot number as a string ("1", "2", ...) and value is the absolute path of that
	 * slot's cached file; an empty value means the slot has no file to upload.
	 */
	TreeMap<String,String> imgExists = new TreeMap<String,String>();

	ArrayList<String> links = new ArrayList<String>();

	
	Bitmap emptyPhotoImg = null;
	Bitmap xBtnImg = null;

	TreeMap<String,String> htmldata = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
	TreeMap<String,String> formvalue = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Page images numbered "image1", "image2", ... in the order parseHTMLpage meets them; this
	 * numbering must line up with the order of the page's remove forms.
	 */
	TreeMap<String,String> existingImageUrl = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER); // {"image1","http://..."}
	/**
	 * Keys of existingImageUrl that the user removed; pressHTMLbuttons posts a remove form for
	 * each of them.
	 */
	TreeMap<String,String> deletedImages = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER); // {"image2",""}

	boolean actionUrlFound = false;
	String prevTag = "null";
	String url = "";
	String xDataStr = "";

	String linksFormAction = "";
	String linksHiddenFields = "";

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_add_photos);

        // The width is set to half the screen minus both margins so that two blocks fit in a row;
        // for a 1080 px wide screen, 540 - 4 = 536 px wide and 536 / 1.5 = 357 px high.
        DENSITY = getResources().getDisplayMetrics().density;
        THUMBNAIL_MARGIN = 2;
        THUMBNAIL_W = (int) (getResources().getDisplayMetrics().widthPixels/2.0 - THUMBNAIL_MARGIN*2);
		THUMBNAIL_H = (int) (THUMBNAIL_W/1.5);

		emptyPhotoImg = BitmapFactory.decodeResource(getResources(), R.drawable.photowallemptyphoto);
		xBtnImg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_cancel);

        title = (TextView)findViewById(R.id.title);
        text = (TextView)findViewById(R.id.text);
        
        back = (Button)findViewById(R.id.back);
        back.setOnClickListener(this);

    	exit = (Button)findViewById(R.id.exit);
        exit.setOnClickListener(this);

		dataLayout = (RelativeLayout)findViewById(R.id.dataLayout);
        dataLayout.setVisibility(View.GONE);
		postPageLayout = (RelativeLayout)findViewById(R.id.postPageLayout);
        postPageLayout.setVisibility(View.GONE);

		progressLayout = (RelativeLayout)findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.VISIBLE);
        progressText = (TextView)findViewById(R.id.progressText);

        // Set when the extras or the dataStr extra are missing; the activity then returns at once
        // with an empty returnStr.
        boolean incompleteInitialization = false;
        
        Bundle extras = getIntent().getExtras(); 
        if (extras == null){
        	incompleteInitialization = true;
        }else{
        	String dataStr = extras.getString("dataStr");
        	if (dataStr == null){
        		incompleteInitialization = true;
        	}else{
        		// Both maps are cleared before parsing because parseHTMLpage only adds to them.
        		existingImageUrl.clear();
        		deletedImages.clear();
        		// Parsing and image downloads run on the thread pool; dataLayout and
        		// postPageLayout stay hidden until the task shows them.
        		new ParseHtmlDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataStr);
        	}
        	if (extras.getString("IN_EDITING") != null &&
        			extras.getString("IN_EDITING").equals("1")){
        		IN_EDITING = true;
        	}
        }

        Button postButton = (Button)findViewById(R.id.postButton);
        postButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
                Globals.isPaidPostingActivated(PostAddPhotos.this);
                // The purchase screen opens first only when paid_posting_requested is true and the
                // ad is not being edited; otherwise posting starts at once, and postButtonTapped
                // blocks any repeat.
                boolean paid_posting_requested = false;
                if (!postButtonTapped) {
					if (!IN_EDITING && paid_posting_requested) {
						openPaidPurchaseConfirmation();
					} else {
						completePosting();
					}
				}
        	}
        });

        Button photoButton = (Button)findViewById(R.id.photoButton);
        photoButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
				selectImage();
        	}
        });

        Button cameraButton = (Button)findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
				selectImageWithCamera();
        	}
        });

        // Checked after the listeners are set; returnToAdPosting finishes the activity with an
        // empty result.
        if (incompleteInitialization){
        	returnToAdPosting("");
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
    }

    public void onResume(){
    	super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String postWithPostStructure(String postStructure){

		String[] postComp = postStructure.split("-::-");
		String actionUrl = postComp[1];

		ArrayList<String> formPair = new ArrayList<String>();
		int i;
		for( i=2; i<postComp.length; i++){
			formPair.add(postComp[i]);
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    for(i=0; i<formPair.size(); i++){
	    	String[] nameValue = formPair.get(i).split("-name-value-");
	    	if ( nameValue.length==2 ){
		    	String nameStr = nameValue[0];
		    	String valueStr = nameValue[1];
		        nameValuePairs.add(new BasicNameValuePair(nameStr, valueStr));
	    	}
	    }
		
    	// permitAll lets the POST run on whatever thread calls this method, the main thread
    	// included.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
    	}

		HttpPost post = new HttpPost(actionUrl);
		HttpResponse response=null;
		BasicResponseHandler myHandler = new BasicResponseHandler();
		String endResult = "";
		
		// Each step swallows its own exception, so any failure leaves endResult as ""; a failed
		// execute leaves response null, which handleResponse rejects, and BasicResponseHandler
		// also throws for status codes of 300 and above.
		try{
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}catch(Exception e){}
		
		try{
			response=Globals.client.execute(post);
		}catch(Exception e){}
		
		try{
			endResult = myHandler.handleResponse(response);
		}catch(Exception e){}

		return endResult;
	}

	@Override
	public void onClick(View clickId) {
    	// Back only finishes this screen; exit goes to MainScreen with CLEAR_TOP and SINGLE_TOP,
    	// which drops the activities above an existing MainScreen.
    	if ( clickId.getId() == R.id.back ){
    		finish();
    	}else
    	if ( clickId.getId() == R.id.exit ){
    		Intent intent = new Intent(this, MainScreen.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
    			    		Intent.FLAG_ACTIVITY_SINGLE_TOP
    			    		);
    		startActivity(intent);
    		finish();
    	}
    }
	
	/**
	 * Scans the page line by line, gathers each form's action, inputs and submit fields, and on
	 * its closing tag stores one record in pageData tagged by form kind; it also fills
	 * existingImageUrl and sets maxImages. It runs on a worker thread in both ParseHtmlDataTask
	 * and pressHTMLbuttons.
	 */
	public void parseHTMLpage( String dataStr ){

		// A line break is put before every form, input, button and img tag so that each tag starts
		// its own line for the per-line patterns below.
		dataStr = dataStr.replace("<form", "\n<form");
		dataStr = dataStr.replace("<input", "\n<input");
		dataStr = dataStr.replace("<button", "\n<button");
		dataStr = dataStr.replace("<img", "\n<img");
		String[] lines = dataStr.split("\n");
		pageData.clear();
		maxImages = 12;

		// Form kind: 0 none, 1 add, 2 done or publish, 3 remove; markers on any line inside a form
		// set it, and it is read and reset at that form's closing tag.
		int type = 0;
		// -100 means off; a value of 0 or more means a remove form closed with no image source
		// before it, so the lines after it are searched for that image.
		int recoverImage = -100;
		
		Pattern regex_form = Pattern.compile("<form.+?action=\"([^\"]+?)\"");
		Pattern regex_input = Pattern.compile("<input ([^>]+)");
		Pattern regex_submit = Pattern.compile(" type=\"submit\"");
		Pattern regex_name = Pattern.compile("name=\"([^\"]+?)\"");
		Pattern regex_value = Pattern.compile("value=\"([^\"]+?)\"");
		Pattern regex_imgCount = Pattern.compile("images, of a maximum (\\d+)");
		Pattern regex_imgSrc = Pattern.compile("img[^>]+?src=\"([^\"]+?)\"");

		TreeMap<String, String> form_data = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		String imgSrc = "";
		int iImage = 0;
		for (String line : lines){

        	// While recovering, a line with an img source supplies the image; lines containing
        	// "imgwrap" or shorter than 10 characters are skipped and the wait goes on, and any
        	// other line ends the wait with no image. A found source is counted only if it
        	// contains "http", and the consumed line is skipped so the same img is not taken
        	// again.
        	if ( recoverImage>=0 ){
	            Matcher match = regex_imgSrc.matcher(line);
	            if ( match.find() ){
	            	imgSrc = match.group(1);
	            }else{
	            	if ( line.contains("imgwrap") || line.length()<10 ) continue;
	            	imgSrc = "";
	            }
	            if ( imgSrc.contains("http") ){
	            	iImage ++;
	            	existingImageUrl.put("image"+iImage, imgSrc);
	            }
	            recoverImage = -100;
	            if ( imgSrc.length()>0 ){
	            	imgSrc = "";
	            	continue;
	            }
	            imgSrc = "";
        	}
        	
            Matcher match = regex_imgCount.matcher(line);
            // A count below 1 is raised to 1, so there is always at least one slot.
            if ( match.find() ){
            	maxImages = Integer.parseInt(match.group(1));
            	if (maxImages<1) { maxImages = 1; }
            }
            
            // imgSrc holds the last img source seen; a remove form takes it at its closing tag as
            // the image it belongs to.
            match = regex_imgSrc.matcher(line);
            if ( match.find() ){
            	imgSrc = match.group(1);
            }

			// The checks run in order add, done, remove, so when a line carries several markers
			// the later kind wins.
			if (line.contains("class=\"add")){ type=1; }
			if (line.contains("class=\"alldone") ||
				line.contains("class=\"done")    ||
				line.contains(">publish<")      ){
				type=2;
			}
			if (line.contains("value=\"[x]\"") ||
			    line.contains(">x<")          ){ type=3; }

			if (line.contains("<form")){ form_data.clear(); }

        	match = regex_form.matcher(line);
        	if ( match.find() ){
            	String form_action = match.group(1);
            	form_data.put("action", form_action);
        	}
        	
        	// Every input on the line is read; name and value come from the first name="..." and
        	// value="..." in the tag. Empty or missing values are not stored because the value
        	// pattern needs at least one character, and a repeated name overwrites the earlier
        	// entry in the case-insensitive map.
        	match = regex_input.matcher(line);
        	while ( match.find() ){
        		String input_line = match.group(1);
        		String name = "";
        		String value = "";
        		// name
        		Matcher match2 = regex_name.matcher(input_line);
        		if ( match2.find() ) {
            		name = match2.group(1);            			
            	}
        		// value
        		match2 = regex_value.matcher(input_line);
        		if ( match2.find() ) {
            		value = match2.group(1);            			
            	}
        		if ( !value.equals("") ) {
        			form_data.put("input-"+name, value);
        		}
        	}
        	
        	// A submit field is stored a second time under a "submit-" key, taking the first name
        	// and value anywhere on the line.
        	match = regex_submit.matcher(line);
        	if ( match.find() ){
        		String name = "";
        		String value = "";
        		// name
        		Matcher match2 = regex_name.matcher(line);
        		if ( match2.find() ) {
            		name = match2.group(1);            			
            	}
        		// value
        		match2 = regex_value.matcher(line);
        		if ( match2.find() ) {
            		value = match2.group(1);            			
            	}
        		if ( !value.equals("") ) {
        			form_data.put("submit-"+name, value);
        		}
        	}
        	
			// Record format is the kind digit followed by "--##--key--//--value" per entry in key
			// order; a kind 1 form with action /a and input x=1 gives
			// "1--##--action--//--/a--##--input-x--//--1".
			if (line.contains("</form")){
				String compactForm = ""+type;
				for (String key : form_data.keySet()){
					compactForm += "--##--"+key+"--//--"+form_data.get(key);					
				}
				// Done forms mentioning "Cancel" are dropped, and so is a form with no fields,
				// which leaves only the kind digit.
				if (type==2 && compactForm.contains("Cancel")) {
					// ignore this form
				}else
				if (compactForm.contains("--##--")) {
					pageData.add(compactForm);
					if (type==3){
						// A remove form whose remembered source has fewer than 5 characters starts
						// recovery from the lines that follow; otherwise that source becomes the
						// next numbered page image.
						if (imgSrc.length()<5) recoverImage = iImage;
						else {
							iImage ++;
							existingImageUrl.put("image"+iImage, imgSrc);
							imgSrc = "";
					    }
					}
				}
				form_data.clear();
				type = 0;
			}
		}

		// The grid texts are refreshed only while the post button holder is visible;
		// completePosting hides it, so reparsing a publish page during submission leaves the grid
		// alone.
		if ( ((RelativeLayout)findViewById(R.id.postButtonHolder)).getVisibility()==View.VISIBLE ){
			adjustPhotosPage();
		}

	}

	/**
	 * Posted to the UI thread because it is called from worker threads too; the hint shows only
	 * when there are no photos, and the add buttons become INVISIBLE (keeping their space) once
	 * the slot limit is reached.
	 */
	private void adjustPhotosPage(){
		runOnUiThread(new Runnable(){
			public void run(){
        		TextView emptyTitle = (TextView)findViewById(R.id.emptyTitle);
        		if ( emptyTitle!=null ){
        			emptyTitle.setText(Html.fromHtml("include up to <strong>"+maxImages+"</strong> photos"));
			        emptyTitle.setVisibility( n_photos>0 ? View.GONE : View.VISIBLE);
        		}
				RelativeLayout photoCameraButtonsHolder = (RelativeLayout)findViewById(R.id.photoCameraButtonsHolder);
        		if (photoCameraButtonsHolder!=null) {
			        photoCameraButtonsHolder.setVisibility( n_photos>=maxImages ? View.INVISIBLE : View.VISIBLE);
        		}
				setSelectedImageCounter(n_photos);
			}
			});
	}

	/**
	 * Slot chosen for removal, kept between confirmRemoval and the dialog result in onDialogDone.
	 */
	public int selectedImg = 0;
	public void confirmRemoval(int id){
		selectedImg = id;
		// Alert id 6 is the value onDialogDone maps to removePhoto.
		displayAlert(6, "", "Remove this photo?" , true, true);
	}
	
	public void selectImage(){

		// Returns early unless Globals.persmissionGranted reports true for argument 5.
		if (!Globals.persmissionGranted(PostAddPhotos.this,5)) return;

		boolean multiImageSelectionRequestSent = false;
    	// From API 18 a chooser with multiple selection is tried first; if building or starting it
    	// throws, a single ACTION_PICK is sent instead, and both answer with PICK_IMAGE_REQ.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(Intent.createChooser(intent, "Select Pictures"), PICK_IMAGE_REQ);
				multiImageSelectionRequestSent = true;
	        }catch(Exception e){}
    	}

		if (!multiImageSelectionRequestSent) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE_REQ);
		}

    }

	public void selectImageWithCamera() {

		// Both checks with arguments 6 and 7 must pass before the camera opens.
		if (!Globals.persmissionGranted(PostAddPhotos.this,6)) return;
		if (!Globals.persmissionGranted(PostAddPhotos.this,7)) return;

		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		File img_dir = Globals.getImageStorageDirectory(this);
		if(img_dir==null) img_dir = getFilesDir(); // acts as a backup

		// A random number from 1 to 1000000 makes the capture file name, for example
		// tmp_camera4211.jpg, so repeated captures rarely share a file.
		int randomX = (int)(Math.random()*1000000) + 1;
		File img_file = new File(img_dir, "tmp_camera"+randomX+".jpg");
		mImageCaptureUri = Uri.fromFile(img_file);
		if (img_dir!=null ) {
			MediaScannerConnection.scanFile(PostAddPhotos.this,
											new String[] { img_file.toString() }, null,
											new MediaScannerConnection.OnScanCompletedListener() {
												public void onScanCompleted(String path, Uri uri) {}
											});
		}

		// The camera app gets a FileProvider content URI with write permission, while
		// mImageCaptureUri keeps the plain file path for reading later; the authority must match a
		// provider declared as the package name plus ".provider".
		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", img_file));
		cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // 9021 is the request code used by openPaidPurchaseConfirmation; an OK result stores any
        // returned accountBalance and starts posting.
        if (requestCode == 9021) {
        	if (resultCode == RESULT_OK) {
        		accountBalance = "";
                if (data != null){
            		Bundle extras = data.getExtras();
            		if (extras != null) {
                		if (extras.getString("accountBalance") != null) {
                			accountBalance = extras.getString("accountBalance");
                		}
            		}
                }
                completePosting();
        	}
        	if (resultCode == RESULT_CANCELED) {
        		// no action
        	}
        }else
        if (resultCode == RESULT_CANCELED) {
        	// no action
        }else
    	if ( requestCode == PICK_IMAGE_REQ && resultCode == RESULT_OK ){
    		boolean successfullImageProcessing = false;
    		
        	// With multiple selection the picks come in ClipData and getData is null; each pick is
        	// tried on its own, a failing pick is skipped, and success means at least one was
        	// placed.
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getData()==null ) {
        		ClipData clipdata = data.getClipData();
        		for (int i = 0 ; i < clipdata.getItemCount() ; i++) {
        			try{
		        		Uri fileUri = clipdata.getItemAt(i).getUri();
	
						String imgFileName = ImageFileUtils.getRealPathFromURI(this, fileUri);
						Bitmap bitmap = null;
						// An empty real path means the content has no file on disk, so its pixels
						// are loaded through the content resolver instead.
						if(imgFileName.length()==0) {
							bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
						}

						if ( processSelectedImage( imgFileName, bitmap) ) {
							successfullImageProcessing = true;
						}
        			}catch(Exception e){}
        		}
        	}else
        	{
        		try{
		    		Uri fileUri = data.getData();
	
					String imgFileName = ImageFileUtils.getRealPathFromURI(this, fileUri);
					Bitmap bitmap = null;
					// The single pick is decoded from a stream when no file path can be found.
					if(imgFileName.length()==0) {
						InputStream ist = getContentResolver().openInputStream(fileUri);
						bitmap = BitmapFactory.decodeStream( ist );
						if (ist!=null) ist.close();
					}
	
					if ( processSelectedImage( imgFileName, bitmap) ) {
						successfullImageProcessing = true;
					}
        		}catch(Exception e){}
        	}
        	
        	// The toast shows when no pick at all could be placed.
        	if ( !successfullImageProcessing ) {
        		Toast.makeText(PostAddPhotos.this, "Unsupported image format", Toast.LENGTH_LONG).show();
        	}
    	}
        // A separate check, not part of the chain above, so it runs for camera results only;
        // placeNewImage makes its own copy before the capture file is deleted.
        if ( (requestCode == CAMERA_PIC_REQUEST) && resultCode == RESULT_OK && mImageCaptureUri!=null ){

			String absolute_filename = mImageCaptureUri.getPath();
			if (absolute_filename!=null && !absolute_filename.equals("")){
		        placeNewImage(absolute_filename);
		        // remove file after clone
		        File f = new File(absolute_filename);
		        f.delete();
			}

        }

    }

	/**
	 * Reads the EXIF orientation tag; if the file cannot be read or has no tag, ORIENTATION_NORMAL
	 * is returned.
	 */
	public static int getOrientation(Context context, String imageFileName){
		int orientation = ExifInterface.ORIENTATION_NORMAL; // 1
		try{
		    ExifInterface exif = new ExifInterface(imageFileName);
		    orientation = exif.getAttributeInt(
	            ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
		}catch(Exception e){}
		return orientation;
	}

	/**
	 * Returns true once a non-empty file has been placed, and false when both the path and the
	 * bitmap are missing. A bitmap without a path is first written as a full-quality JPEG to a new
	 * cache file and scaled with rotation 0, since those pixels come with no EXIF data.
	 */
	private boolean processSelectedImage(String imgFileName, Bitmap bitmap){

		boolean result = false;
		boolean successfulImageProcessing = false;

		if(imgFileName.length()!=0 || bitmap!=null) {
			
			if(imgFileName.length()==0) {

				imgFileName = getNewCachedImageFileName();

				try{
					FileOutputStream fos = new FileOutputStream(new File(imgFileName));
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					if(fos!=null && bos!=null && bitmap!=null) {
						try{
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						}catch(Exception e){
						}finally{
							bos.flush();
							bos.close();
							fos.close();
						}
					}
				}catch(Exception e){}

				Globals.scale_rotate_image(imgFileName, 0);
			}

			File f = new File(imgFileName);
			// A missing file also has length 0, so this one check covers both a failed write and
			// an empty file.
			if(f.length()!=0) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
				placeNewImage(imgFileName);
				successfulImageProcessing=true;
			}

			result = successfulImageProcessing;
		}

		return result;
	}

	private void placeNewImage(String absolute_filename){
		
		// Once the grid holds maxImages photos, further images are ignored without notice.
		if ( n_photos >= maxImages ) return;

		int i_photo = n_photos+1;
		n_photos ++;
		// Ids per slot i: block 1000+5i, placeholder +1, thumbnail +2, row +500, row content +501;
		// for slot 3 these are 1015, 1016, 1017, 1515 and 1516.
		int blockId = 1000 + (5*i_photo); // ids: 1000+{1->...}
		LinearLayout rowInsert;
		// Odd slots open a new row placed below the row two slots back (for slot 3, 1515 - 10 =
		// 1505, the row of slot 1); the first row sits below emptyHeader.
		if ( i_photo%2==1 ){ // i_photo is 1-based
			RelativeLayout photoRow = new RelativeLayout(this);
			photoRow.setId(blockId+500);
			photoRow.setBackgroundColor(Color.TRANSPARENT);
			photoRow.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lp_row = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			if ( i_photo>2){
				lp_row.addRule(RelativeLayout.BELOW,blockId+500-10); // previous row
			}else{
        		lp_row.addRule(RelativeLayout.BELOW, R.id.emptyHeader);
			}
			postPageLayout.addView(photoRow, lp_row);

			rowInsert = new LinearLayout(this);
			rowInsert.setId(blockId+501); // 1 based
			rowInsert.setOrientation(LinearLayout.HORIZONTAL);
			rowInsert.setBackgroundColor(Color.TRANSPARENT);
			rowInsert.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams lp_insert = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			photoRow.addView(rowInsert, lp_insert);

			// One spacer with a fixed id is created once and moved below the newest row each time,
			// keeping 122 dp of room under the grid.
			int dId = 171717;
			RelativeLayout buffer = (RelativeLayout)postPageLayout.findViewById(dId);
			if (buffer==null){
				buffer = new RelativeLayout(this);
				buffer.setId(dId);
				buffer.setBackgroundColor(Color.TRANSPARENT);
				postPageLayout.addView(buffer);
			}
			RelativeLayout.LayoutParams lp_buffer = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					(int)(122*DENSITY + 0.5f));
			lp_buffer.addRule(RelativeLayout.BELOW,photoRow.getId());
			buffer.setLayoutParams(lp_buffer);
		}else{
			// An even slot joins the row opened by the slot before it: for slot 4, 1020 + 501 - 5
			// = 1516, the row content of slot 3.
			rowInsert = (LinearLayout)postPageLayout.findViewById(blockId+501-5); // 1 based
		}
		
		LinearLayout photoBlock = new LinearLayout(this);
		photoBlock.setId(blockId);
		photoBlock.setGravity(Gravity.CENTER);
		photoBlock.setBackgroundColor(Color.TRANSPARENT);
		// Each block is the thumbnail plus the margin on both sides, with weight 1 so the two
		// blocks share the row.
		LinearLayout.LayoutParams lp_block = new LinearLayout.LayoutParams(THUMBNAIL_W + THUMBNAIL_MARGIN*2,
                												THUMBNAIL_H + THUMBNAIL_MARGIN*2,
                												(float) 1.0); // weight 1
		rowInsert.addView(photoBlock, lp_block);

		RelativeLayout photoBlockInsert = new RelativeLayout(this);
		photoBlockInsert.setBackgroundColor(Color.TRANSPARENT);
		photoBlockInsert.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp_row = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		photoBlock.addView(photoBlockInsert, lp_row);
		
		ImageView emptyPhoto = new ImageView(this);
		emptyPhoto.setImageBitmap(emptyPhotoImg);
		emptyPhoto.setBackgroundColor(Color.rgb(128,128,128));
		emptyPhoto.setId(blockId+1); // 1 based
		RelativeLayout.LayoutParams lp_emptyPhoto = new RelativeLayout.LayoutParams(THUMBNAIL_W, THUMBNAIL_H);
		lp_emptyPhoto.setMargins(THUMBNAIL_MARGIN, THUMBNAIL_MARGIN, 0, 0);
		lp_emptyPhoto.addRule(RelativeLayout.CENTER_IN_PARENT);
		photoBlockInsert.addView(emptyPhoto, lp_emptyPhoto);
		
		// Tapping a thumbnail asks to remove its slot; removePhoto moves bitmaps rather than
		// views, so the slot number still matches the position.
		final int i_photo_clone = i_photo;
		ImageView img = new ImageView(this);
		img.setId(blockId+2); // 1 based
		img.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View arg0){
	    		confirmRemoval(i_photo_clone);
	    	}
	    });
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(THUMBNAIL_W, THUMBNAIL_H);
		lp.addRule(RelativeLayout.ALIGN_LEFT,blockId+1);
		lp.addRule(RelativeLayout.ALIGN_TOP,blockId+1); 
		photoBlockInsert.addView(img, lp);

		// Files whose path lacks Globals.BASE_CACHE_IMG_NAME are copied to a new cache file, which
		// is then scaled and rotated by its EXIF orientation; files already named that way came
		// from processSelectedImage and were scaled there.
		if ( !absolute_filename.contains(Globals.BASE_CACHE_IMG_NAME) ){

			String newImgName = getNewCachedImageFileName();
			cloneFile(absolute_filename,newImgName);
			absolute_filename = newImgName;

			// resize cloned image
			int rotation_degrees = imageRotationDegrees(absolute_filename);
			Globals.scale_rotate_image(absolute_filename, rotation_degrees);

		}

		// The full image is decoded and center-cropped to the thumbnail size;
		// OPTIONS_RECYCLE_INPUT recycles the large decoded bitmap once the thumbnail is made.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(absolute_filename),
				THUMBNAIL_W, THUMBNAIL_H,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		img.setImageBitmap(thumbnail);

		// The X marker is drawn over the top-right corner of the slot and has no listener of its
		// own.
		ImageView xButtonView = new ImageView(this);
		xButtonView.setImageBitmap(xBtnImg);
		xButtonView.setBackgroundColor(Color.argb(0x88, 0x00, 0x00, 0x00));
		RelativeLayout.LayoutParams lp_xb = new RelativeLayout.LayoutParams(
				(int)(31.5*DENSITY + 0.5),
				(int)(31.5*DENSITY + 0.5));
		lp_xb.addRule(RelativeLayout.ALIGN_RIGHT,blockId+1);
		lp_xb.addRule(RelativeLayout.ALIGN_TOP,blockId+1); 
		photoBlockInsert.addView(xButtonView, lp_xb);

        adjustPhotosPage();

        // The slot's cached path is what pressHTMLbuttons later uploads.
        imgExists.put(""+i_photo, absolute_filename);
		
	}
	
	
	/**
	 * Copies the file in 1 KB chunks; any error is swallowed and can leave the target missing or
	 * partial, and both streams are closed in finally.
	 */
	public static void cloneFile( String currentPath, String newPath ) {

		FileOutputStream newFileStream = null;
		BufferedInputStream fis = null;

        try {

			fis = new BufferedInputStream(new FileInputStream(currentPath));
			newFileStream = new FileOutputStream(newPath);
            byte[] bytesArray = new byte[1024];

            int length;
            while ((length = fis.read(bytesArray)) > 0) {
            	newFileStream.write(bytesArray, 0, length);
            }

            newFileStream.flush();

        }catch(Exception e){
		}finally{
			try{
				if (fis!=null) fis.close();
				if (newFileStream!=null) newFileStream.close();
			}catch(Exception e2){}
		}

    }

	/**
	 * Maps the EXIF rotation tags to 90, 180 or 270 degrees; normal, flipped or undefined
	 * orientations give 0.
	 */
	private int imageRotationDegrees(String imgFileName){

		int rotation_degrees = 0;
		int orientation = getOrientation(this, imgFileName );

		switch (orientation) {
       		case ExifInterface.ORIENTATION_ROTATE_90:
                rotation_degrees = 90;
                break;
  			case ExifInterface.ORIENTATION_ROTATE_180:
                rotation_degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation_degrees = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                rotation_degrees = 0;
                break;
        }
		return rotation_degrees;
	}
	
	/**
	 * Runs on SubmitPageTask's worker thread and replays the parsed forms in order: removals, then
	 * uploads of new photos, then done and a possible publish form. Each step gets a progress
	 * block, and the text of the last response is returned.
	 */
	public String pressHTMLbuttons(){
		
		String doneButton = "";
		String addButton = "";
		String url = "";
		ArrayList<String> removeButton = new ArrayList<String>();

		// The last add record and the last done record win, while remove records are kept in page
		// order so that remove form N belongs to page image N.
		for( String rec : pageData ){
			if (rec.startsWith("1--")) addButton = rec;
			if (rec.startsWith("2--")) doneButton = rec;
			if (rec.startsWith("3--")) removeButton.add(rec);
		}
		
    	List<NameValuePair> nameValuePairs=null;
		String name;
    	int pBlockId = 1; // from 1
    	
    	// remove images
    	for (String key : existingImageUrl.keySet() ) {
    		if ( deletedImages.containsKey(key) ){
    			int i_photo = Integer.parseInt(key.replace("image", ""));
    			// Page image imageN uses remove record N-1, so deleting image2 posts
    			// removeButton.get(1); a key past the end of the list is skipped.
    			if ( i_photo-1 < removeButton.size() ) {
    				url = "";
    				nameValuePairs = new ArrayList<NameValuePair>();
    				String[] fieldRec = removeButton.get(i_photo-1).split("--##--");
    				for ( String r : fieldRec ) {
    					if ( r.contains("--//--") ) {
    						String[] nv = r.split("--//--");
    						if ( nv[0].equals("action") ) url = nv[1];
    						if ( nv[0].startsWith("input-") ) {
    							name = nv[0].replace("input-", "");
    							nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
    						}
    						if ( nv[0].startsWith("submit-") ) {
    							name = nv[0].replace("submit-", "");
    							nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
    						}
    					}
    				}
    				// Block label -1 shows "X"; the removal response is not checked.
    				addProgressBlock(pBlockId,-1);
    				postWithPairs(url, nameValuePairs);
    				stopProgressIndicator(pBlockId);
    				pBlockId++;
    			}
    		}
    	}
    	
    	// ignore existing images
    	int starting_index = 1;
    	for (String key : existingImageUrl.keySet() ) {
    		if ( !deletedImages.containsKey(key) ){
    			starting_index++;
    		}
    	}
    	
    	// add more images
    	for ( int i_photo=starting_index; i_photo<=n_photos; i_photo++ ) {
    		if ( imgExists.containsKey(""+i_photo) && imgExists.get(""+i_photo).length()>0 ) {
    			url = "";
				nameValuePairs = new ArrayList<NameValuePair>();
				String[] fieldRec = addButton.split("--##--");
				for ( String r : fieldRec ) {
					if ( r.contains("--//--") ) {
						String[] nv = r.split("--//--");
						if ( nv[0].equals("action") ) url = nv[1];
						if ( nv[0].startsWith("input-") ) {
							name = nv[0].replace("input-", "");
							nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
						}
						if ( nv[0].startsWith("submit-") ) {
							name = nv[0].replace("submit-", "");
							nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
						}
					}
				}
				// The value of "file" is a local path; postWithPairs sends any name containing
				// "file" as a file part.
				name = "file";
				String file_name = imgExists.get(""+i_photo);
				nameValuePairs.add(new BasicNameValuePair(name,file_name));
				// The label numbers the new photos from 1, whatever their slot.
				addProgressBlock(pBlockId,i_photo-starting_index+1);
				// A failed upload ends the posting, as a failed done form does.
				if (postWithPairs(url, nameValuePairs).length() == 0) return "";
				stopProgressIndicator(pBlockId);
				pBlockId++;
    		}
    	}
    	
    	// done_pressed
		url = "";
		nameValuePairs = new ArrayList<NameValuePair>();
		String[] fieldRec = doneButton.split("--##--");
		for ( String r : fieldRec ) {
			if ( r.contains("--//--") ) {
				String[] nv = r.split("--//--");
				if ( nv[0].equals("action") ) url = nv[1];
				if ( nv[0].startsWith("input-") ) {
					name = nv[0].replace("input-", "");
					nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
				}
				if ( nv[0].startsWith("submit-") ) {
					name = nv[0].replace("submit-", "");
					nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
				}
			}
		}
		// Label 0 shows "publishing".
		addProgressBlock(pBlockId,0);
		String result = postWithPairs(url, nameValuePairs);

		// a publish page may follow
		if ( result.contains(">publish<") ) {
			parseHTMLpage(result);
			for( String rec : pageData ){
				if (rec.startsWith("2--")) doneButton = rec;
			}
			url = "";
			nameValuePairs = new ArrayList<NameValuePair>();
			fieldRec = doneButton.split("--##--");
			for ( String r : fieldRec ) {
				if ( r.contains("--//--") ) {
					String[] nv = r.split("--//--");
					if ( nv[0].equals("action") ) url = nv[1];
					if ( nv[0].startsWith("input-") ) {
						name = nv[0].replace("input-", "");
						nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
					}
					if ( nv[0].startsWith("submit-") ) {
						name = nv[0].replace("submit-", "");
						nameValuePairs.add(new BasicNameValuePair(name, nv[1]));
					}
				}
			}
			result = postWithPairs(url, nameValuePairs);
		}

		// Only the last block gets its checkmark here; the earlier ones were completed in the
		// loops.
		stopProgressIndicator(pBlockId);

    	return result;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String postWithPairs(String url, List<NameValuePair> nameValuePairs){

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		int posting_type = 0;

		String endResult = "";

		// && binds tighter than ||, so each target has its own full condition.
		while ( posting_type < 2 ) {

			if ( posting_type==0 && Globals.shouldPostToCL() ||
					(posting_type == 1 && Globals.shouldPostToDr1() && Globals.dr1PostingIp().length() > 0)) {

				String postingUrl = url;
				if ( posting_type==1 ){
					postingUrl = "http://"+Globals.dr1PostingIp()+"/p/i.php";
				}

				HttpPost post = new HttpPost(postingUrl);

				BasicResponseHandler myHandler = new BasicResponseHandler();

				try {

					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					for (int index = 0; index < nameValuePairs.size(); index++) {
						// Any name containing "file" is sent as a file part built from the value
						// as a path; every other field goes as a text part.
						if (nameValuePairs.get(index).getName().contains("file")) {
							// If the key contains "file", we use FileBody to transfer the data
							entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(nameValuePairs.get(index).getValue())));
						} else {
							// Normal string data
							entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
						}
					}

					// set posting token (only for Dr1)
					if (posting_type == 1) {
						entity.addPart("posting_token", new StringBody(Globals.postingUniqueId));
					}

					post.setEntity(entity);
					HttpResponse response = Globals.client.execute(post);

					// Only the first response read successfully is kept; a later send still runs,
					// but its body is not read.
					if ( endResult.length()==0 ) {
						endResult = myHandler.handleResponse(response);
					}
				} catch (Exception e) {
				}

			}

			posting_type += 1;

		}

		// Returns "" when neither send gave a readable response.
		return endResult;
	}

	private void displayAlert( int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton ){

		AlertDialogFragment adf = AlertDialogFragment.newInstance( title, message, hasOkButton, hasCancelButton);
		// The tag "alert:<id>" is how onDialogDone learns which alert was answered.
		adf.show(getFragmentManager().beginTransaction(),"alert:"+alert_id);
		
    }

    @Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		
		// Cancelled dialogs and tags without a numeric id after "alert:" are ignored; only id 6
		// acts.
		if (!cancelled && tag.startsWith("alert:") ) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt( tag.split(":")[1] );
			} catch (Exception e) {alert_id=-1;}
			
			if (alert_id>=0) {
				switch (alert_id) {
					case 6:
						removePhoto(selectedImg);
					break;
					default:
					break;
				}
			}
		}
	}
	
    /**
     * Removes display slot i_photo by shifting each later bitmap and path down one slot, then
     * deleting the views of the last slot. Out-of-range slots and an empty grid are ignored.
     */
    private void removePhoto(int i_photo){
    	
    	if ( n_photos<1 || i_photo<1 || i_photo>n_photos ) return;

		int blockId,blockId_j,blockId_k;
		ImageView imgView_j;
		ImageView imgView_k;
		int j_photo,k_photo;
		// For n=4 and slot 2, slot 2 takes a copy of slot 3 and slot 3 takes a copy of slot 4;
		// paths in imgExists move the same way.
		for( j_photo=i_photo; j_photo<n_photos; j_photo++ ){
			k_photo = j_photo + 1;
			blockId_j = 1000 + 5*j_photo;
			blockId_k = 1000 + 5*k_photo;
			imgView_j = (ImageView)postPageLayout.findViewById(blockId_j+2);
			imgView_k = (ImageView)postPageLayout.findViewById(blockId_k+2);
			// The cast holds because every slot's thumbnail was set with setImageBitmap.
			Bitmap bitmap_k = ((BitmapDrawable)imgView_k.getDrawable()).getBitmap();
			// shift a copy of the next image's bitmap into this slot
			imgView_j.setImageBitmap( bitmap_k.copy(bitmap_k.getConfig(), false) );
			if ( imgExists.containsKey(""+k_photo) ) {
				imgExists.put(""+j_photo, imgExists.get(""+k_photo));
			}else{
				imgExists.put(""+j_photo, "");				
			}
		}
		
		blockId = 1000 + 5*n_photos;
		// With an odd count the last slot is alone in its row, so the whole row goes; otherwise
		// only its block leaves the shared row (for n=4, block 1020 leaves row 1516).
		if (n_photos%2==1){
			RelativeLayout photoRow = (RelativeLayout)postPageLayout.findViewById(blockId+500);
			if (photoRow!=null) postPageLayout.removeView(photoRow);
		}else{
			LinearLayout photoBlock = (LinearLayout)postPageLayout.findViewById(blockId);
			if (photoBlock!=null) {
				LinearLayout rowInsert = (LinearLayout)photoBlock.getParent();
				if (rowInsert!=null) rowInsert.removeView(photoBlock);
			}
		}
    	
		// map the displayed index to the original image index
    	int original_index = i_photo;
    	// The bound grows with original_index, so each earlier deletion pushes the mapped index on
    	// by one: with image1 already deleted, display slot 1 maps to image2.
    	for ( int i=1; i<=original_index; i++ ) {
    		if ( deletedImages.containsKey("image"+i) ) {
    			original_index ++;
    		}
    	}
    	
    	// mark original photo as deleted
    	if ( existingImageUrl.containsKey("image"+original_index) ) {
    		deletedImages.put("image"+original_index,"");
    	}
    	
		n_photos -= 1;
    	adjustPhotosPage();
    }
	
    /**
     * Hands returnStr and accountBalance back with RESULT_OK and finishes; an empty returnStr is
     * how failure or missing input reaches the caller.
     */
    public void returnToAdPosting( String returnStr ){
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("returnStr",returnStr);
		returnIntent.putExtra("accountBalance", accountBalance);
        setResult(RESULT_OK, returnIntent);
        finish();
		
	}

	/**
	 * Adds one progress row to progressLayoutInsert with ids 12000, 12100, 12200, 12300 and 12400
	 * plus the block number, each row placed below the one before. The label shows the photo
	 * number when positive, "publishing" at 0 and "X" when negative. Calls come from the worker
	 * thread and are posted to the UI queue in order, so stopProgressIndicator always finds the
	 * views.
	 */
	private void addProgressBlock( final int i_block, final int i_photo ){
		runOnUiThread(new Runnable(){
			public void run(){

				((ProgressBar)findViewById(R.id.progress)).setVisibility(View.GONE);

				RelativeLayout progressLayoutInsert = (RelativeLayout)findViewById(R.id.progressLayoutInsert);

				RelativeLayout progressBlock = new RelativeLayout(PostAddPhotos.this);
				progressBlock.setId(i_block + 12000);
				progressBlock.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams lp_block = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				lp_block.setMargins(0, 10, 0, 0);
				if ( i_block>1 ) {
					lp_block.addRule(RelativeLayout.BELOW,i_block - 1 + 12000);
				}else{
					lp_block.addRule(RelativeLayout.BELOW,R.id.progressText);
				}
				lp_block.addRule(RelativeLayout.CENTER_HORIZONTAL);
				progressLayoutInsert.addView(progressBlock, lp_block);

				TextView imageId = new TextView(PostAddPhotos.this);
				imageId.setId(i_block + 12100);
				imageId.setGravity(Gravity.CENTER);
				imageId.setText( i_photo>0 ? (i_photo+"") : ((i_photo==0) ? "publishing" : "X" ));
				imageId.setTextColor(Color.WHITE);
				imageId.setTextSize(14/DENSITY);
				RelativeLayout.LayoutParams iid_block = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 20);
				iid_block.addRule(RelativeLayout.CENTER_VERTICAL);
				progressBlock.addView(imageId, iid_block);

				// The bar is half the screen wide; a 20 px red runner slides from 0 to w + 20 px
				// every 2 seconds until stopped.
				int w = getResources().getDisplayMetrics().widthPixels/2;

				RelativeLayout linearProgressIndicator = new RelativeLayout(PostAddPhotos.this);
				linearProgressIndicator.setId(i_block + 12200);
				linearProgressIndicator.setBackgroundColor(0xffaaaaaa);
				RelativeLayout.LayoutParams pi_block = new RelativeLayout.LayoutParams(w, 2);
				pi_block.setMargins(10, 0, 0, 0);
				pi_block.addRule(RelativeLayout.CENTER_VERTICAL);
				pi_block.addRule(RelativeLayout.RIGHT_OF, imageId.getId());
				progressBlock.addView(linearProgressIndicator, pi_block);

				RelativeLayout progressRunner = new RelativeLayout(PostAddPhotos.this);
				progressRunner.setId(i_block + 12300);
				progressRunner.setBackgroundColor(0xFFFF0000);
				RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(20, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				linearProgressIndicator.addView(progressRunner, pr);

				TranslateAnimation moveAnimation = new TranslateAnimation(0, w+20, 0, 0);
				moveAnimation.setDuration(2000);
				moveAnimation.setFillAfter(true);
				moveAnimation.setRepeatCount(Animation.INFINITE);
				moveAnimation.setRepeatMode(Animation.INFINITE);
				progressRunner.startAnimation(moveAnimation);

				RelativeLayout checkmark = new RelativeLayout(PostAddPhotos.this);
				checkmark.setId(i_block + 12400);
				checkmark.setBackgroundResource(R.drawable.ic_action_tick);
				checkmark.setVisibility(View.GONE);
				RelativeLayout.LayoutParams chkmrk = new RelativeLayout.LayoutParams(20, 20);
				chkmrk.setMargins(10, 0, 0, 0);
				chkmrk.addRule(RelativeLayout.CENTER_VERTICAL);
				chkmrk.addRule(RelativeLayout.RIGHT_OF,imageId.getId());
				progressBlock.addView(checkmark, chkmrk);

			}
			});
	}

	/**
	 * Stops the runner, hides the bar and shows the checkmark for the block created by the
	 * matching addProgressBlock.
	 */
	private void stopProgressIndicator( final int i_block ){
		runOnUiThread(new Runnable(){
			public void run(){
				RelativeLayout linearProgressIndicator = (RelativeLayout)findViewById(i_block + 12200);
				RelativeLayout progressRunner = (RelativeLayout)findViewById(i_block + 12300);
				RelativeLayout checkmark = (RelativeLayout)findViewById(i_block + 12400);
				progressRunner.clearAnimation();
				linearProgressIndicator.setVisibility(View.GONE);
				checkmark.setVisibility(View.VISIBLE);
			}
			});
	}

    /**
     * The result comes back in onActivityResult under request code 9021.
     */
    private void openPaidPurchaseConfirmation(){
		Intent intent = new Intent(this, CpCreditsPurchaseView.class);
		intent.putExtra("startingPage", "paid_acceptance");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
		    			Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 9021);
    }
    
    /**
     * Hides the post and add buttons so that no photos change during submission, then starts the
     * upload on the thread pool.
     */
    private void completePosting( ){
    	((RelativeLayout)findViewById(R.id.postButtonHolder)).setVisibility(View.INVISIBLE);
    	((RelativeLayout)findViewById(R.id.photoCameraButtonsHolder)).setVisibility(View.INVISIBLE);

    	postButtonTapped=true;
    	new SubmitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//---------------------------------------------------------------------------
	// async tasks

	private class SubmitPageTask extends AsyncTask<String, Void, String> {
        // can use UI thread here
        public void onPreExecute() {
        	// Shows the progress layout again; addProgressBlock later hides its spinner and lists
        	// the steps.
        	progressText.setText("transmitting image data...");
			progressLayout.setVisibility(View.VISIBLE);
        }

        // automatically done on worker thread (separate from UI thread)
        public String doInBackground(final String... args) {
        	return pressHTMLbuttons();
        }

        // can use UI thread here
        public void onPostExecute(final String result) {
			progressLayout.setVisibility(View.GONE);
			// The result is returned even when it is "", so the caller sees a failed submission as
			// an empty string.
			returnToAdPosting(result);
        }
    }

	/**
	 * Parses the page, shows the layouts at once so that images appear as they are downloaded,
	 * then downloads each page image up to maxImages in order.
	 */
	private class ParseHtmlDataTask extends AsyncTask<String, Void, String> {
        public void onPreExecute() {
        }

        // automatically done on worker thread (separate from UI thread)
        public String doInBackground(final String... args) {
			parseHTMLpage(args[0]);
			runOnUiThread(new Runnable(){
				public void run(){
					postPageLayout.setVisibility(View.VISIBLE);
			        dataLayout.setVisibility(View.VISIBLE);
				}
			});
			// read existing images
	    	n_photos = 0;
	        for ( int i_photo=1; i_photo<=maxImages; i_photo++ ){
	        	String key = "image"+i_photo;
	        	if (existingImageUrl.containsKey(key)){
	        		String imgUrl = existingImageUrl.get(key);
	        		if (imgUrl.contains("http") && imgUrl.contains("://")){
	        			// A random number keeps download file names apart, and each downloaded
	        			// file is deleted once placeNewImage has made its own cached copy.
	        			int randomX = (int)(Math.random()*1000000) + 1;
	        			String absolute_filename = Globals.downloadImage(imgUrl,"tmp_download."+randomX+"._EXTENSION",PostAddPhotos.this);
	        			if (absolute_filename!=null && !absolute_filename.equals("")){
	        				// UI thread here
	        		        runOnUiThread(new Runnable(){
	        		            public void run(){
	        		            	placeNewImage(absolute_filename);
	        		    	        // remove file after clone
	        		    	        File f = new File(absolute_filename);
	        		    	        f.delete();
	        		            }
	        		        });
	        			}
	        		}
	        	}
	        }            	
        	return "";
        }

        // can use UI thread here
        @Override
        public void onPostExecute(final String result) {
			progressLayout.setVisibility(View.GONE);
			postPageLayout.setVisibility(View.VISIBLE);
	        dataLayout.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Name pattern is BASE_CACHE_IMG_NAME.<seconds>.<random>.jpg in the image storage directory or
	 * the app files directory; that prefix is what lets placeNewImage skip a second copy.
	 */
	private String getNewCachedImageFileName(){

		File img_dir = Globals.getImageStorageDirectory(this);
		if(img_dir==null) img_dir = getFilesDir(); // acts as a backup

		long timestampStr = System.currentTimeMillis()/1000;
		int randomX = (int)(Math.random()*1000000) + 1;

		File imgFileName = new File(img_dir,
									Globals.BASE_CACHE_IMG_NAME+"."+timestampStr+"."+randomX+".jpg");

		return imgFileName.getAbsolutePath();
	}

	private enum ShowHide { SHOW, HIDE }
	/**
	 * Updates the text at once; the slide is shown only when the count is above zero and hidden at
	 * zero.
	 */
	private void setSelectedImageCounter(int newCounter ){
		TextView uploadedImagesCounter = (TextView)findViewById(R.id.uploadedImagesCounter);
		uploadedImagesCounter.setText(Html.fromHtml("selected images: <strong>"+newCounter+"</strong>/<strong>"+maxImages+"</strong>"));
		revealHideUploadedImagesCounter(newCounter>0 ? ShowHide.SHOW : ShowHide.HIDE);
	}

	private void revealHideUploadedImagesCounter( final ShowHide moveType ){

		final TextView uploadedImagesCounter = (TextView)findViewById(R.id.uploadedImagesCounter);

		// Does nothing if the counter is already in the requested state or an animation is
		// running, so a change made during an animation keeps the text but not the move.
		if (moveType==ShowHide.HIDE && uploadedImagesCounter.getVisibility()!=View.VISIBLE ||
			moveType==ShowHide.SHOW && uploadedImagesCounter.getVisibility()==View.VISIBLE ||
			uAnimationRunning ){
			return;
		}

		uAnimationRunning = true;

		runOnUiThread(new Runnable(){
		    public void run(){

				// Show: the counter fades in over 500 ms while sliding down from its own height
				// above; alpha is set to 1 at the end.
				if ( moveType == ShowHide.SHOW ) {

					uploadedImagesCounter.setAlpha(0.0f);
					uploadedImagesCounter.setVisibility(View.VISIBLE);

					TranslateAnimation moveAnimation = new TranslateAnimation(0f, 0f,
																	  -uploadedImagesCounter.getHeight(), 0f);
					moveAnimation.setDuration(500);
					moveAnimation.setFillAfter(true);
					moveAnimation.setRepeatCount(0);

					AlphaAnimation alphaAnimation = new AlphaAnimation( 0.0f, 1.0f );
					alphaAnimation.setDuration(500);
					alphaAnimation.setFillEnabled(true);
					alphaAnimation.setFillAfter(true);
					moveAnimation.setRepeatCount(0);

					AnimationSet combinedAnimation = new AnimationSet(true);
					combinedAnimation.addAnimation( alphaAnimation );
					combinedAnimation.addAnimation( moveAnimation );
					combinedAnimation.setAnimationListener( new Animation.AnimationListener(){
						@Override
						public void onAnimationStart(Animation arg0) {}
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationEnd(Animation arg0) {
							uploadedImagesCounter.clearAnimation();
							uploadedImagesCounter.setAlpha(1.0f);
							uAnimationRunning = false;
						}
					} );

					uploadedImagesCounter.startAnimation(combinedAnimation);

				}else{

					// Hide: the counter fades out over 250 ms while sliding up by its own height,
					// and it becomes GONE when the animation ends.
					uploadedImagesCounter.setAlpha(1.0f);
					TranslateAnimation moveAnimation = new TranslateAnimation(0f, 0f,
																	  0f, -uploadedImagesCounter.getHeight());
					moveAnimation.setDuration(250);
					moveAnimation.setFillAfter(false);
					moveAnimation.setRepeatCount(0);

					AlphaAnimation alphaAnimation = new AlphaAnimation( 1.0f, 0.0f );
					alphaAnimation.setDuration(250);
					alphaAnimation.setFillEnabled(true);
					alphaAnimation.setFillAfter(true);
					moveAnimation.setRepeatCount(0);

					AnimationSet combinedAnimation = new AnimationSet(true);
					combinedAnimation.addAnimation( alphaAnimation );
					combinedAnimation.addAnimation( moveAnimation );
					combinedAnimation.setAnimationListener( new Animation.AnimationListener(){
						@Override
						public void onAnimationStart(Animation arg0) {}
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationEnd(Animation arg0) {
							uploadedImagesCounter.clearAnimation();
							uploadedImagesCounter.setVisibility(View.GONE);
							uAnimationRunning = false;
						}
					} );

					uploadedImagesCounter.startAnimation(combinedAnimation);

				}

			}
	    });

	}

}
