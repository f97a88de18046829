/*
 * Extends the base result with one Geo object from the response.
 */
package com.on.api.result;

import com.on.model.Geo;

public class GeoLookupResult extends APIResult {
	public Geo geo;
}
