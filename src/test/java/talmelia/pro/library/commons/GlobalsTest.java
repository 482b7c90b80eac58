package talmelia.pro.library.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import talmelia.pro.library.ads.cProListing;

public class GlobalsTest {

	@Test
	public void boundedParsingFallsBackOnBadOrOutOfRangeInput() {
		// server replies come with spaces and line breaks around the number
		assertEquals(42, Globals.parseBoundedInteger(" 42\n", 0, 0, 100));
		assertEquals(7, Globals.parseBoundedInteger("abc", 7, 0, 100));
		assertEquals(7, Globals.parseBoundedInteger(null, 7, 0, 100));
		assertEquals(7, Globals.parseBoundedInteger("101", 7, 0, 100));
		assertEquals(7, Globals.parseBoundedInteger("99999999999", 7, 0, Integer.MAX_VALUE));
		assertEquals(1700000000123L, Globals.parseBoundedLong("1700000000123", 0L, 0L, Long.MAX_VALUE));
		assertEquals(0L, Globals.parseBoundedLong("-5", 0L, 0L, Long.MAX_VALUE));
		assertEquals(-122.4194, Globals.parseBoundedDouble("-122.4194", 0, -180, 180), 1e-9);
		assertEquals(0, Globals.parseBoundedDouble("NaN", 0, -Double.MAX_VALUE, Double.MAX_VALUE), 0);
		assertEquals(0, Globals.parseBoundedDouble("", 0, -90, 90), 0);
	}

	@Test
	public void hexEncodingIsTheWireFormAndRoundTrips() {
		// two lower-case digits per UTF-8 byte, as in the server's "location":"517565656e73"
		assertEquals("517565656e73", Globals.stringToHex("Queens"));
		assertEquals("Queens", Globals.hexToString("517565656e73"));
		String text = "Caf\u00e9 \u2013 su=a#_$^sp=b \"x\"=_#";
		String hex = Globals.stringToHex(text);
		assertTrue(hex.matches("[0-9a-f]+"));
		assertEquals(text, Globals.hexToString(hex));

		// a favourite record: the note is read back by the regex of CProListingDisplay
		String record = "id:p1=_#tt:" + Globals.stringToHex("Bike = #1") + "=_#nt:" + hex + "=_#";
		Matcher m = Pattern.compile("#nt:([^=]+?)=").matcher(record);
		assertTrue(m.find());
		assertEquals(text, Globals.hexToString(m.group(1)));

		// a backpage record built as SearchResults_cPro does, parsed by cProListing
		String title = "Bike \"like new\",\"red\":\"fast\"";
		String r = "\"bp\":\"1\",\"title\":\"" + Globals.quotesToHexQuotes(title) + "\",\"location\":\""
				+ Globals.stringToHex("Queens, NY") + "\",\"text\":\"" + Globals.quotesToHexQuotes("a \"b\"") + "\"";
		cProListing listing = new cProListing(r);
		assertEquals(title, listing.title);
		assertEquals("a \"b\"", listing.text);
		assertEquals("Queens, NY", listing.location);
	}

	@Test
	public void distanceIsInMilesAndPicksTheNearestCentre() {
		// San Francisco - Los Angeles and New York - Los Angeles, great circle
		assertEquals(347, Globals.distance(37.7749, -122.4194, 34.0522, -118.2437), 3);
		assertEquals(2445, Globals.distance(40.7128, -74.0060, 34.0522, -118.2437), 10);
		assertEquals(0, Globals.distance(40.7128, -74.0060, 40.7128, -74.0060), 1e-9);
		// Oakland is served by the San Francisco centre; an unknown position has none
		assertEquals(1, Globals.center_id_by_coordinates(37.8044, -122.2712));
		assertEquals(0, Globals.center_id_by_coordinates(0, 0));
	}
}
