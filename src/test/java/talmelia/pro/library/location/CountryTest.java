/*
 * Checks that Country.addState turns lines of the cities file into a state, area and city tree.
 * Three lines of one state give one state holding two areas: SF Bay Area with two cities, and Los
 * Angeles with none, because its city field is "-".
 */
package talmelia.pro.library.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountryTest {

	// CitySelector.readCities hands addState the cl_cities fields 1, 2, 3, 4, 6, 7 and 8.
	private static void add(Country country, String line) {
		// For the San Francisco line, the split gives f[1] "California", f[2] "SF Bay Area", f[3]
		// "San Francisco" and f[4] "37.7749,-122.4194". It also gives f[6] and f[7] as the site
		// and posting URLs and f[8] as the neighbourhood text. The country name f[0] and the code
		// "sfc" in f[5] are not passed.
		String[] f = line.split(" :: ");
		country.addState(f[1], f[2], f[3], f[4], f[6], f[7], f[8]);
	}

	@Test
	public void citiesFileLinesBuildTheStateAreaCityTree() {
		Country us = new Country("United States");
		add(us, "United States :: California :: SF Bay Area :: San Francisco :: 37.7749,-122.4194 :: sfc :: http://sfbay.craigslist.org/sfc :: https://post.craigslist.org/sfo :: SOMA --> 1 ** bayview --> 4");
		add(us, "United States :: California :: SF Bay Area :: East Bay :: 37.8044,-122.2712 :: eby :: http://sfbay.craigslist.org/eby :: https://post.craigslist.org/sfo :: none");
		add(us, "United States :: California :: Los Angeles :: - :: 34.0522,-118.2437 :: lax :: http://losangeles.craigslist.org :: https://post.craigslist.org/lax :: none");

		State california = us.statesList.get("California");
		assertEquals(1, us.statesList.size());
		// file order is kept: the selector lists by position
		assertEquals("SF Bay Area", california.areasList.keySet().iterator().next());
		City sf = california.areasList.get("SF Bay Area").citiesList.get("San Francisco");
		// The "lat,lon" field is split at its comma into two doubles, compared with no tolerance.
		assertEquals(37.7749, sf.latitude, 0);
		assertEquals(-122.4194, sf.longitude, 0);
		assertEquals("http://sfbay.craigslist.org/sfc", sf.cityUrl);
		assertEquals("https://post.craigslist.org/sfo", sf.postUrl);
		assertEquals("SOMA --> 1 ** bayview --> 4", sf.neighbors);
		// The East Bay line reuses the existing SF Bay Area entry, so the area gains a second city
		// instead of being replaced.
		assertEquals(2, california.areasList.get("SF Bay Area").citiesList.size());
		// "-" for the city makes the area itself the site
		Area la = california.areasList.get("Los Angeles");
		assertEquals("http://losangeles.craigslist.org", la.cityUrl);
		assertEquals(34.0522, la.latitude, 0);
		assertTrue(la.citiesList.isEmpty());
	}
}
