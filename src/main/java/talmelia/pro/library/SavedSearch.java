/*
 * Mutable record for one saved search: its name, chosen cities, category and query, plus
 * timestamps held as strings, match counts, URLs and a notification counter, all public with
 * non-null defaults.
 */
package talmelia.pro.library;

public class SavedSearch {

    public String name = "";
    public String selectedCities = "";
    public String selectedCategory = "";
    public String query = "";
    public String saved = "";
    public String lastChecked = "";

    public long compareTime = 0;
    public int matches = 0;
    public long flagTime = 0;
    public String urls = "";
    public String lastMatch = "n/a";
    public String recordedAs = "";

    public int sentNotifications = 0;

    public SavedSearch(String name_) {
        name = name_;
        lastMatch = "n/a";
    }

}
