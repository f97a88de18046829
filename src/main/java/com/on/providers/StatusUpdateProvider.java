/*
 * Keeps an ordered list of status updates with no repeated ids and pages through a status feed.
 * loadFromApi takes one result page: it saves the callback and clears the in-flight flag. It
 * appends the status of each entry in the page's data and keeps the next link only when data is
 * non-empty. loadMore splits that link into a path and a query map and requests the next page
 * through the status endpoint with the saved callback. Until loadFromApi runs again, the
 * refreshing flag blocks any further request.
 */
package com.on.providers;

import com.on.android.App;
import com.on.api.API;
import com.on.api.result.TopicListResult;
import com.on.model.StatusUpdate;
import com.on.model.TopicTypeProxy;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class StatusUpdateProvider {
    private final LinkedList<StatusUpdate> updates = new LinkedList<StatusUpdate>();
    /**
     * Ids of the updates held in updates; add and addFirst both check it, so an id enters the list
     * at most once.
     */
    private final HashSet<Integer> ids = new HashSet<Integer>();
    /**
     * Set once loadMore has sent a request and cleared by loadFromApi; while it is set, loadMore
     * sends nothing.
     */
    private boolean refreshing = false;
    private String nextUrl;
    private API.APICallback<TopicListResult> repeatableCb;

    /**
     * Puts an update at the front, for example one that is newer than the loaded pages; an id
     * already held is ignored and keeps its current position.
     */
    public void addFirst(StatusUpdate u) {
        if (!ids.contains(u.id)) {
            updates.addFirst(u);
            ids.add(u.id);
        }
    }

    public void add(StatusUpdate u) {
        if (!ids.contains(u.id)) {
            updates.addLast(u);
            ids.add(u.id);
        }
    }

    public void clear() {
        updates.clear();
        ids.clear();
        nextUrl = null;
    }

    public int getSize() {
        return updates.size();
    }

    public StatusUpdate get(int position) {
        // The backing list is a LinkedList, so get walks the nodes, and the cost grows with the
        // position.
        return updates.get(position);
    }

    public void loadFromApi(TopicListResult apiResult, API.APICallback<TopicListResult> repeatableCb) {
        this.repeatableCb = repeatableCb;

        refreshing = false;
        nextUrl = null;

        // A null or empty data list leaves nextUrl null, and loadMore then returns false.
        if (apiResult.data != null && apiResult.data.size() > 0) {
            nextUrl = apiResult.next;
            for (TopicTypeProxy topic : apiResult.data) {
                // Only the status of each entry is stored; the other fields of the entry are not
                // kept here.
                add(topic.status);
            }
        }

    }

    public boolean loadMore() {
        boolean result = true;

        if (!refreshing && nextUrl != null) {
            try {
                // An invalid link throws here and the catch returns false without setting
                // refreshing.
                URI uri = new URI("http://api.site.example/" + nextUrl);

                HashMap<String, String> query = new HashMap<>();

                // Query pairs become a map; if a name repeats, the last value wins.
                List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                for (NameValuePair param : params) {
                    query.put(param.getName(), param.getValue());
                }

                // The path loses its leading slash, so a link of "s/list?page=2" becomes the path
                // "s/list" with the query {page=2}.
                App.api.getStatusEndpoint(uri.getPath().substring(1), query, repeatableCb);

                // Set only once the request has been issued, after every step that can throw.
                refreshing = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

        } else {
            result = false;
        }

        return result;
    }
}
