/*
 * Shows a list of apps scraped from a store developer page, opens the chosen one in the store, and
 * shades entries the user has already opened. onCreate loads the saved download info and calls
 * defineAppLinks, which shows a progress dialog and starts a background fetch. The fetch parses
 * the page, orders the entries and hands them to the UI thread. On completion the dialog is
 * dismissed and one icon download task starts per entry. Icons go into imageCache under
 * "img"+index, a map shared by pool threads and the adapter under a lock, and each finished icon
 * task refreshes the list.
 */
package talmelia.pro.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SettingsGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtherApps extends Activity
{
  /**
   * Each element holds id, icon URL, title and description joined by "*##*". Its position is the
   * key for the icon cache and for openApp, and it is replaced only on the UI thread.
   */
  public ArrayList<String> appLinks = new ArrayList<String>();
  /**
   * Written by icon tasks on pool threads and read by the adapter, so every access synchronizes on
   * the map; a missing key means the icon is not loaded yet or its download failed.
   */
  LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>();

    @Override
protected void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);
  setContentView(R.layout.other_apps);
  // Loads the stored downloaded-apps info into Globals before the list is built, so
  // checkIfAlreadyDownloaded sees it when rows render.
  SettingsGlobals.readOtherAppsDownloadInfo(this);

  this.findViewById(R.id.notNowButton).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view)
      {
        OtherApps.this.finish();
      }
    });

  defineAppLinks();
}

  AppLinksAdapter appLinksAdapter;

  public void defineAppLinks() {
    // The fetch starts before the adapter is assigned, but the code that uses appLinksAdapter runs
    // from messages posted to the UI thread, which run only after this onCreate call returns.
    readAppLinks();

    appLinksAdapter = new AppLinksAdapter();
    ListView removedPhotosListView = (ListView) this.findViewById(R.id.appList);
    removedPhotosListView.setFastScrollEnabled(true);

    removedPhotosListView.setAdapter(appLinksAdapter);
    removedPhotosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View clickedView, int position, long item_id) {
        OtherApps.this.openApp(position);
      }
    });
    removedPhotosListView.setClickable(true);
  }

  protected void onPrepareList(ListView list) {
  }

  private ProgressDialog loadingDialog;

  public void readAppLinks() {
    // Indeterminate dialog, dismissed in ReadAppLinksTask.onPostExecute.
    loadingDialog = ProgressDialog.show(this, "Please wait...", "Updating the list", true);
    // The thread pool executor lets this fetch and the later icon downloads run in parallel rather
    // than one after another.
    new ReadAppLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

    // The stored info has the form "<count>##<id1>~~<id2>~~..."
    private boolean checkIfAlreadyDownloaded(String app_id) {
      // Example: "3##a.b~~c.d" splits into "3" and "a.b~~c.d", so "c.d" gives true; "3##" splits
      // to just "3" and, like text without "##", gives false.
      boolean result = false;
      if (Globals.downloadedOtherAppsInfo.contains("##")) {
        String[] subs = Globals.downloadedOtherAppsInfo.split("##");
        String downloadedAppIDsConcatenated = "";
        if (subs.length > 1 && subs[1].length() > 0) {
          downloadedAppIDsConcatenated = subs[1];
        }
        if (downloadedAppIDsConcatenated.length() > 0) {
          String[] downloadedAppIDs = downloadedAppIDsConcatenated.split("~~");
          for (String downloadedAppID : downloadedAppIDs) {
            if (downloadedAppID.equals(app_id)) {
              return true;
            }
          }
        }
      }

      return result;
    }

  public class AppLinksAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return appLinks.size();
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      // Rows are recycled; the holder stored in the tag spares repeated findViewById calls.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.bonus_app_row, parent, false);
        holder = new ViewHolder();
        holder.bg = (RelativeLayout) convertView.findViewById(R.id.parent);
        holder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
        holder.appName = (TextView) convertView.findViewById(R.id.appName);
        holder.appDescription = (TextView) convertView.findViewById(R.id.appDescription);
        holder.appPrice = (TextView) convertView.findViewById(R.id.appPrice);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      populateCell(position, convertView, holder);

      return convertView;
    }

    private void populateCell(int position, View convertView, ViewHolder holder) {
      if (position < appLinks.size()) {
        String appInfo=appLinks.get(position);
        String imgKey="img"+position;
        synchronized (imageCache) {
          // Hiding the icon when none is cached keeps a recycled row from showing another row's
          // icon; it appears once an icon task refreshes the list.
          if (imageCache.containsKey(imgKey)) {
            holder.appIcon.setImageBitmap(imageCache.get(imgKey));
            holder.appIcon.setVisibility(View.VISIBLE);
          } else {
            holder.appIcon.setVisibility(View.GONE);
          }
        }
        // The separator is regex-escaped because * is a quantifier; fields are 0 id, 1 icon URL, 2
        // title, 3 description. With fewer than four fields a recycled row keeps its previous text
        // and colors.
        String[] subs = appInfo.split("\\*##\\*");
        if (subs.length >= 4) {
          holder.appName.setText(subs[2].trim());
          holder.appDescription.setText(subs[3]);
          String appDownloadID = subs[0];
          boolean wasAlreadyDownloaded = checkIfAlreadyDownloaded(appDownloadID);
          // Both branches set a color, grey for opened ids and white otherwise, so recycled rows
          // are always reset.
          holder.bg.setBackgroundColor(wasAlreadyDownloaded ? Color.rgb(190, 190, 190) : Color.rgb(255, 255, 255));
          holder.appPrice.setBackgroundColor(wasAlreadyDownloaded ? Color.rgb(190, 190, 190) : Color.rgb(255, 255, 255));
        }
      }
    }

    class ViewHolder
    {
      RelativeLayout bg;
      ImageView appIcon;
      TextView appName;
      TextView appDescription;
      TextView appPrice;
    }
  }

  /**
   * Runs on a pool thread: reads the whole icon from URL field 1 into memory, decodes it and
   * caches it under "img"+iApp. Any exception leaves bitmap null, so nothing is cached and the row
   * stays without an icon.
   */
  public void loadPhoto(int iApp) {
    if (iApp < appLinks.size()) {
      String appInfo = appLinks.get(iApp);
      Bitmap bitmap = null;
      InputStream in = null;
      BufferedOutputStream out = null;
      String[] subs = appInfo.split("\\*##\\*");
      // Only three fields are needed here, unlike populateCell and openApp, which need four.
      if (subs.length >= 3) {
        String photoUrl = subs[1];
        final int IO_BUFFER_SIZE = 2048;
        try {

          // download input stream
          in = new BufferedInputStream(new URL(photoUrl).openStream(), IO_BUFFER_SIZE);

          // store input stream to the byte array
          final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
          out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);

          Globals.copy(in, out);
          // Flushing pushes the buffered tail into dataStream before toByteArray reads it.
          out.flush();

          // create the image
          final byte[] data = dataStream.toByteArray();
          BitmapFactory.Options options = new BitmapFactory.Options();

          // decodeByteArray returns null for bytes it cannot decode, which the null check below
          // also skips.
          bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
              options);

        }
        catch (Exception e) {
        }
        finally {
          Globals.closeStream(in);
          Globals.closeStream(out);
        }
        if (bitmap != null) {
          String imgKey="img"+iApp;
          synchronized (imageCache) {
            imageCache.put(imgKey, bitmap);
          }
        }
      }
    }
  }

    /**
     * Runs on ReadAppLinksTask's background thread: fetches the page, builds one entry per regex
     * match, filters and rewrites titles, reorders, then swaps the list in on the UI thread.
     */
    public void fetchAppLinks() {
      String url = "https://play.google.com/store/apps/developer?id=Example+Developer";
      String html = FetchHttpData.fetch2(url);

      ArrayList<String> a_list=new ArrayList<String>();
      // Groups: 1 icon src, 2 package id from the title link, 3 title, 4 description, 5 price
      // text. Reluctant quantifiers keep a match inside one app card, and without DOTALL a card
      // broken across lines does not match.
      Pattern p_app_line = Pattern.compile("img[^>]+?class=\"cover-image\".+?src=\"([^\"]+?)\".+?class=\"title.+?href=\".+?id=([^\"]+?)\"[^>]*?>([^<]+?)<.+?class=\"description\"[^>]*?>([^<]+?)<.+?class=\"price buy[^>]*?>([^<]+?)<");
      Matcher m_app_line = p_app_line.matcher(html);
      while (m_app_line.find()) {
        String imgSrc = m_app_line.group(1);
        String id = m_app_line.group(2);
        String title = m_app_line.group(3);
        String description = Html.fromHtml(m_app_line.group(4)).toString();
        String price = m_app_line.group(5);

        // Strips a trailing "-rw" from the icon URL.
        imgSrc=imgSrc.replaceAll("-rw$","");
        // Drops entries whose price contains ".99" or "Buy", or whose title contains any of the
        // listed words.
        if ((!price.contains(".99") && !price.contains("Buy")) && !title.contains("raigslist") && !title.contains("Tree") && !title.contains("Butterfly") && !title.contains("Fish") && !title.contains("Cats") && !title.contains("Bird") && !title.contains("Dog") && !title.contains("Animals")) {
          title=title.replace(" \\S+ ImagePro","");
          title=title.replace(" ImagePro","");
          title=title.replace("&amp;","&").replace("Galaxy & HTC Flower","Flower");
          a_list.add(id+"*##*"+imgSrc+"*##*"+title+"*##*"+description);
        }
      }
      // Built on the background task's thread and handed to the UI thread; icon tasks start only
      // after this finishes, so "img" + index keys match the final order.
      final ArrayList<String> ordered = new ArrayList<String>();
      // Pass 0 moves the last entry containing "Galaxy Wallpaper" to the front, pass 1 the last
      // containing "attoo" next; pass 2 matches nothing. Example: [A, B(attoo), C(Galaxy
      // Wallpaper)] becomes [C, B, A].
      for (int i=0;i<3;i++) {
        int k=-1;
        for (int j=0;j<a_list.size();j++) {
          if (i==0 && a_list.get(j).contains("Galaxy Wallpaper")) k=j;
          if (i==1 && a_list.get(j).contains("attoo")) k=j;
        }
        if (k!=-1) {
          ordered.add(a_list.get(k));
          a_list.remove(k);
        }
      }
      for (String s:a_list) {
        ordered.add(s);
      }
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The list is swapped on the UI thread because the adapter reads it there.
          appLinks.clear();
          appLinks.addAll(ordered);
          appLinksAdapter.notifyDataSetChanged();
        }
      });
    }

  public void openApp(int iApp) {
    if (iApp < appLinks.size()) {
      String appInfo = appLinks.get(iApp);
      String[] subs = appInfo.split("\\*##\\*");
      if (subs.length >= 4) {
        String app_id = subs[0];
        // Records the id before leaving so the row shows grey next time.
        SettingsGlobals.saveOtherAppsDownloadInfo(this, appLinks.size(), app_id);
        try {
          // The market scheme opens the store app; if no activity handles it, the web address is
          // used instead.
          Intent myIntent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=" + app_id));
          startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
          Intent myIntent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=" + app_id));
          startActivity(myIntent);
        }
      }
    }
      // Reached for any position, so the screen closes even when the index is out of range.
      finish();
  }

  private class IconDownloadTask extends AsyncTask<Integer, Void, Void>
  {
    @Override
    public Void doInBackground(Integer ... params)
    {
      // Each task downloads the icon for one list index.
      int iApp = params[0];
      loadPhoto(iApp);
      return null;
    }

    @Override
    public void onPostExecute(Void a)
    {
      // Redraws the visible rows so the newly cached icon shows.
      OtherApps.this.appLinksAdapter.notifyDataSetChanged();
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private class ReadAppLinksTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    public void onPreExecute()
    {
    }

    @Override
    public Void doInBackground(Void ... v)
    {
        fetchAppLinks();
      return null;
    }

    @Override
    public void onPostExecute(Void v)
    {
      // fetchAppLinks posted its list update before doInBackground returned, so appLinks already
      // holds the new entries here.
      OtherApps.this.appLinksAdapter.notifyDataSetChanged();
      if (loadingDialog != null) {
        try {
          loadingDialog.dismiss();
          loadingDialog = null;
        } catch (Exception e) {}
      }
      // One icon task per entry; the index is copied into a final local for the runnable.
      for (int iApp=0; iApp<appLinks.size(); iApp++) {
        final int i=iApp;
        // onPostExecute already runs on the UI thread, so runOnUiThread runs each runnable at
        // once.
        OtherApps.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            IconDownloadTask iconDownloadTask = new IconDownloadTask();
            iconDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
          }
        });
      }
    }
  }
}
