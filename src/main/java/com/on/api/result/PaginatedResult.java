package com.on.api.result;

public class PaginatedResult extends APIResult {
	public String next;
	
	/**
	 * indicates whether this result has a next page we can fetch
	 * @return true if we have another URI to fetch next
	 */
	public boolean hasNextPage() {
		return next != null && next.length() > 0;
	}
	
	@Override
	public void finishedLoading() {
		super.finishedLoading();
		// Strips "/v1/" from next, so "/v1/users?page=2" becomes "users?page=2".
		if(next != null) {
			next = next.replace("/v1/", "");
		}
	}
}
