/*
 * Drives a sign-in session with the account site through one Apache HttpClient kept in
 * Globals.client, which every method here shares. getClient builds that client, and login always
 * replaces it with a new one. login posts the hidden fields scraped from a fetched login page plus
 * the credentials, accepts a terms-of-use form when one comes back, and copies the session cookie
 * into Globals.cookie. logout, currentAccountName, getData and postData create the client lazily
 * when it is null, so they work before any login. logout shuts the client down and clears it after
 * a successful request. Failures are printed or swallowed, and the string-returning methods give
 * an empty string or null instead of throwing.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.commons.Globals;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class PostFunctions {


    // Installs a TLS context that uses the platform's default certificate and hostname checks
    public static void trustEveryone() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            // This reaches only HttpsURLConnection instances opened afterwards; the Apache client
            // from getClient registers its own SSLSocketFactory for https.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            // A failure such as an unavailable TLS algorithm is only printed, and the previous
            // default factory stays in place.
            e.printStackTrace();
        }
    }

    public static void logout() {
        // A client created here has an empty cookie store, so the logout request then carries no
        // session.
        if(Globals.client == null) Globals.client = getClient();
        try {
            HttpGet httpGet = new HttpGet("https://accounts.craigslist.org/logout");
            Globals.client.execute(httpGet);
            // Closing the pooled connections and clearing the field makes the next caller build a
            // new client with no cookies; if execute throws, the catch skips both steps and the
            // old client stays.
            Globals.client.getConnectionManager().shutdown();
            Globals.client = null;
        } catch (Exception e) {}
    }


    public static String currentAccountName() {
        HttpResponse response = null;
        if(Globals.client == null) Globals.client = getClient();
        try {
            HttpGet httpGet = new HttpGet("https://accounts.craigslist.org/");
            // The request carries whatever cookies login stored in this client, so the page
            // reflects the signed-in account.
            response = Globals.client.execute(httpGet);
        } catch (Exception e) {}

        final BasicResponseHandler myHandler = new BasicResponseHandler();
        String endResult = "";
        if(response != null) {
            try {
                // handleResponse throws HttpResponseException for status 300 or above, which
                // leaves endResult empty.
                endResult = myHandler.handleResponse(response);
            } catch (HttpResponseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            catch(NullPointerException e) {
                e.printStackTrace();
            }
        }

        String uname = "";
        // Takes the text between the first "home of " and the next "<", so a page containing "home
        // of abc</b>" yields "abc"; without the marker, or after a failed request, the result is
        // an empty string.
        if(endResult.indexOf("home of ") != -1)
            uname = endResult.split("home of ")[1].split("<")[0];

        return uname;
    }


    /**
     * Returns the body decoded as UTF-8 whatever the status code, or an empty string when the
     * request fails.
     */
    public static String getData(String url) {
        HttpResponse response = null;
        if(Globals.client == null) Globals.client = getClient();
        try {
            HttpGet httpGet = new HttpGet(url);
            response = Globals.client.execute(httpGet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String endResult = "";
        try {
            endResult = EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        catch(NullPointerException e) {
            // Reached when execute failed and response is still null.
            e.printStackTrace();
        }

        return endResult;
    }

    /**
     * Sends a POST with no body and returns the response body, or null when the request fails or
     * the status is 300 or above.
     */
    public static String postData(String url) {
        if(Globals.client == null) Globals.client = getClient();
        HttpPost post = new HttpPost(url);
        final BasicResponseHandler myHandler = new BasicResponseHandler();
        String endResult = null;

        try {
            HttpResponse response = Globals.client.execute(post);
            if(response != null) endResult = myHandler.handleResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return endResult;
    }


    public static DefaultHttpClient getClient() {
        DefaultHttpClient httpclient = null;
        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        // Turning off Expect: 100-continue makes POST bodies go out at once instead of after an
        // interim reply from the server.
        params.setBooleanParameter("http.protocol.expect-continue", false);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // ThreadSafeClientConnManager pools connections so that requests from different threads
        // can go through the one shared client.
        final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        httpclient = new DefaultHttpClient(manager, params);
        httpclient.setRedirectHandler(new DefaultRedirectHandler() {
            public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) {
                URI newURI = null;
                try {
                    URI suggestedURI = super.getLocationURI(httpResponse, httpContext);
                    String scheme = suggestedURI.getScheme();
                    if (suggestedURI.getPort() == 443) scheme = "https";
                    int port = -1;

                    newURI = new URI(scheme, suggestedURI.getUserInfo(), suggestedURI.getHost(), port, suggestedURI.getPath(), suggestedURI.getQuery(), suggestedURI.getFragment());
                } catch (Exception e) {}
                return newURI;
            }
        });
        return httpclient;
    }

    /**
     * Expects dataStr to be the login page HTML with its tags on separate lines; returns the final
     * response body, or null when the post fails or answers with status 300 or above.
     */
    public static String login(String dataStr, String username, String password) {
        PostFunctions.trustEveryone();
        // A new client is created unconditionally, so cookies from an earlier session are not sent
        // with this login.
        Globals.client = PostFunctions.getClient();
        String actionURL = "https://accounts.craigslist.org/login?lang=en";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        String[] lines = dataStr.split("\n");
        int i;
        // Only the first hidden input on each line is read: for <input type="hidden" name="step"
        // value="go"> the pair step=go is added. A value that is not double-quoted is sent as
        // empty, and the field is skipped when name= or value= does not follow on that line.
        for (i = 0; i < lines.length; i++) {
            if (lines[i].contains("input type=\"hidden")) {
                String cLine = lines[i];
                int inpRef = cLine.indexOf("input type=\"hidden");
                if (inpRef != -1) {
                    String inpStr = cLine.substring(inpRef);
                    Pattern pattern;
                    Matcher matcher;
                    int nameRef = inpStr.indexOf("name=");
                    if (nameRef != -1) {
                        String name = inpStr.substring(nameRef);
                        int valueRef = inpStr.indexOf("value=");

                        if (valueRef != -1) {
                            String value = inpStr.substring(valueRef);
                            // matches() needs the whole substring to fit, so the trailing (.*)
                            // absorbs everything after the closing quote.
                            pattern = Pattern.compile("name=\"([^\"]*)\"(.*)");
                            matcher = pattern.matcher(name);
                            if (matcher.matches()) {
                                String name_str = matcher.group(1);
                                pattern = Pattern.compile("value=\"([^\"]*)\"(.*)");
                                matcher = pattern.matcher(value);

                                if (matcher.matches()) {
                                    String value_str = matcher.group(1);
                                    nameValuePairs.add(new BasicNameValuePair(name_str, value_str));
                                } else {
                                    nameValuePairs.add(new BasicNameValuePair(name_str, ""));
                                }

                            }
                        }
                    }
                }
            }
        }

        // The credentials are appended after the scraped hidden fields.
        nameValuePairs.add(new BasicNameValuePair("inputEmailHandle", username));
        nameValuePairs.add(new BasicNameValuePair("inputPassword", password));

        HttpResponse response;
        HttpPost httppost = new HttpPost(actionURL);
        // The Referer is the login URL itself.
        httppost.addHeader("Referer", actionURL);
        final BasicResponseHandler myHandler = new BasicResponseHandler();
        String endResult = null;

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = Globals.client.execute(httppost);
            if(response != null) endResult = myHandler.handleResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A page whose title text contains "terms of use" in any case triggers the consent form,
        // and then the same login post, body included, is sent again. An error on that retry is
        // swallowed and endResult keeps the terms page.
        if (endResult != null && Pattern.compile("(?i)<title[^<]+?terms of use").matcher(endResult).find()) {
            clickIAgreeToTOU(endResult, actionURL);
            try {
                response = Globals.client.execute(httppost);
                if(response != null) endResult = myHandler.handleResponse(response);
            } catch (Exception e) {}
        }

        // Every cookie in the store is checked, so when both names are present, whichever comes
        // later in the store's order ends up in Globals.cookie. If neither is present,
        // Globals.cookie keeps its previous value, and this runs even when the post failed.
        List<Cookie> cookies = Globals.client.getCookieStore().getCookies();
        if (!cookies.isEmpty()) {
            for (i = 0; i < cookies.size(); i++) {
                if (cookies.get(i).getName().equals("cl_login_cookie")) {
                    Globals.cookie = cookies.get(i);
                } else if (cookies.get(i).getName().equals("cl_session")) {
                    Globals.cookie = cookies.get(i);
                }
            }
        }

        return endResult;
    }

    /**
     * Submits the first form found on htmlPage. Each input that has both name and value
     * attributes, in either order, becomes a field, and a relative form action is joined to the
     * scheme and host of actionURL. The reply is read and dropped and errors are ignored, so the
     * caller learns the outcome only from its next request.
     */
    public static void clickIAgreeToTOU(String htmlPage, String actionURL) {
        String refererUrl = actionURL;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // The two input patterns cover both attribute orders; an input with no value attribute is
        // not sent.
        Pattern patternNameValue = Pattern.compile("(?i)<input[^>]+?name=\"([^\"]*?)\"[^>]+?value=\"([^\"]*?)\"");
        Pattern patternValueName = Pattern.compile("(?i)<input[^>]+?value=\"([^\"]*?)\"[^>]+?name=\"([^\"]*?)\"");
        Pattern patternActionUrl = Pattern.compile("(?i)<form[^>]+?action=\"([^\"]+?)\"");

        boolean firstForm = true;
        for (String s : htmlPage.split("\n")) {
            if (firstForm) {
                Matcher matcher = patternNameValue.matcher(s);
                while (matcher.find())
                    nameValuePairs.add(new BasicNameValuePair(matcher.group(1), matcher.group(2)));

                matcher = patternValueName.matcher(s);
                while (matcher.find())
                    nameValuePairs.add(new BasicNameValuePair(matcher.group(2), matcher.group(1)));

                matcher = patternActionUrl.matcher(s);
                if (matcher.find()) {
                    String u = matcher.group(1);
                    if (!u.toLowerCase().contains("://")) {
                        if (actionURL.contains("://") && actionURL.split("//").length > 1) {
                            String prefix = actionURL.split("//")[0];
                            String baseUrl = actionURL.split("//")[1].split("/")[0];
                            actionURL = prefix + "//" + baseUrl + u;
                        }
                    }
                }
            }

            // This check comes after the line's fields are collected, so inputs on the same line
            // as </form still count, and every later form is ignored.
            if (s.toLowerCase().contains("</form")) firstForm = false;
        }
        HttpPost httppost = new HttpPost(actionURL);
        // The Referer stays the login URL even when the post goes to the resolved action.
        httppost.addHeader("Referer", refererUrl);
        final BasicResponseHandler myHandler = new BasicResponseHandler();

       try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = Globals.client.execute(httppost);
            if(response != null) myHandler.handleResponse(response);
        } catch (Exception e) {  }
    }
}
