/*
 * Keeps an ordered list of topics with no repeated ids and pages through a feed one request at a
 * time. loadFromApi takes one result page: it saves the callback, clears the in-flight flag and
 * appends the page's topics. It keeps the page's next link only when the page held topics.
 * loadMore splits that link into a path and a query map and asks the API for the following page
 * with the saved callback. The refreshing flag blocks further requests until loadFromApi runs
 * again.
 */
package com.on.providers;

import com.on.android.App;
import com.on.api.API;
import com.on.api.result.TopicListResult;
import com.on.model.interfaces.Topic;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class MasonryProvider {
    private final ArrayList<Topic> topics = new ArrayList<Topic>();
    /**
     * Ids of the topics held in topics, so add can reject a repeat without scanning the list; the
     * two collections must change together.
     */
    private final HashSet<Integer> topicIds = new HashSet<Integer>();
    /**
     * True from the moment loadMore issues a request until the next loadFromApi call; while it is
     * set, loadMore returns false.
     */
    private boolean refreshing = false;
    private String nextUrl;
    private API.APICallback<TopicListResult> repeatableCb;

    public void add(Topic t) {
        // A topic whose id is already held is dropped, so a page that overlaps the previous one
        // keeps the first copy in its first position.
        if (!topicIds.contains(t.id)) {
            topics.add(t);
            topicIds.add(t.id);
        }
    }

    public void clear() {
        topics.clear();
        topicIds.clear();
        // With nextUrl null, loadMore returns false until a new page arrives through loadFromApi;
        // refreshing is not touched here.
        nextUrl = null;
    }

    public int getSize() {
        return topics.size();
    }

    public Topic get(int position) {
        return topics.get(position);
    }

    public void loadFromApi(TopicListResult apiResult, API.APICallback<TopicListResult> repeatableCb) {
        this.repeatableCb = repeatableCb;

        refreshing = false;
        nextUrl = null;

        List<Topic> topics = apiResult.getTopics();
        // An empty or null page leaves nextUrl null, which ends paging.
        if (topics != null && topics.size() > 0) {
            nextUrl = apiResult.next;

            for (Topic t : topics) {
                add(t);
            }
        }

    }

    public boolean loadMore() {
        boolean result = true;

        if (!refreshing && nextUrl != null) {
            try {
                // A nextUrl that is not a valid URI makes this throw; the catch returns false and
                // refreshing stays false, so a later call can try again.
                URI uri = new URI("http://api.site.example/" + nextUrl);

                HashMap<String, String> query = new HashMap<>();

                // Each query pair goes into the map; a name that repeats keeps its last value.
                List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                for (NameValuePair param : params) {
                    query.put(param.getName(), param.getValue());
                }

                // substring(1) drops the leading slash, so a link of "a/b?x=1" gives the path
                // "a/b" and the query {x=1}.
                App.api.getMediaEndpoint(uri.getPath().substring(1), query, repeatableCb);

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
