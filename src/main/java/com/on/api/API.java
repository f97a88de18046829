/*
 * Declares the app's REST endpoints as a Retrofit interface. Each method's annotations give the
 * HTTP verb, a relative path, and which arguments become path segments, query parameters, form
 * fields or multipart parts. Most methods end in an APICallback and run asynchronously;
 * APICallback turns Retrofit's success or failure into gotAPI or requestFailed, toasts server
 * error messages and logs out on an auth error. Methods that return a result instead of taking a
 * callback block until the response arrives. requestInterceptor adds common headers and query
 * parameters, and the nested enums supply action and category names that go into URLs by constant
 * name.
 */
package com.on.api;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.api.request.AccountInfoRequest;
import com.on.api.request.AdvancedSearchRequest;
import com.on.api.request.AuthorizationRequest;
import com.on.api.result.APIResult;
import com.on.api.result.AccountAssociateResult;
import com.on.api.result.AccountInfoResult;
import com.on.api.result.AccountSettingsResult;
import com.on.api.result.AccountStatusResult;
import com.on.api.result.ActivityResult;
import com.on.api.result.AuthorizationResult;
import com.on.api.result.BlockedUserIdsResult;
import com.on.api.result.BuyCreditProductResult;
import com.on.api.result.CommentsResult;
import com.on.api.result.DeleteAccountResult;
import com.on.api.result.GeoLookupResult;
import com.on.api.result.GeoSuggestionResult;
import com.on.api.result.GetLoginTokenResult;
import com.on.api.result.HasInteractedResult;
import com.on.api.result.InboxResult;
import com.on.api.result.InvitableContactsResult;
import com.on.api.result.LoginDialogsResult;
import com.on.api.result.MediaListResult;
import com.on.api.result.MediaResult;
import com.on.api.result.MessageThreadResult;
import com.on.api.result.NewVisitorsResult;
import com.on.api.result.NotificationsResult;
import com.on.api.result.PostMediaResult;
import com.on.api.result.ProfileResult;
import com.on.api.result.RateMessageResult;
import com.on.api.result.SearchSuggestionResult;
import com.on.api.result.StatusUpdateResult;
import com.on.api.result.TopicListResult;
import com.on.api.result.UserListResult;
import com.on.model.APIError;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.EncodedPath;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface API {

	/**
	 * A compile-time constant, so "/activity?limit=" + DEFAULT_LIMIT is folded into the annotation
	 * as "/activity?limit=25".
	 */
	public static final int DEFAULT_LIMIT = 25;
	public static final int DEFAULT_PAGE = 1;

    /**
     * Adapts Retrofit's Callback to this API's result envelope. Subclasses implement gotAPI for a
     * status of ok and requestFailed for any failure, and may override apiError to take over
     * server-reported errors.
     */
    public static abstract class APICallback<T extends APIResult> implements Callback<T> {

        /**
         * The default treats server errors as plain failures and returns false ("not handled"),
         * which makes success() toast each error message. Subclasses that return true suppress
         * those toasts.
         */
        public boolean apiError(List<APIError> errors) {
            requestFailed();
            return false;
        }

        public abstract void gotAPI(T apiResult);

        public abstract void requestFailed();

        /**
         * Three cases: a body that could not be parsed gives requestFailed; status ok gives
         * gotAPI; any other status with an error list goes to apiError, the toasts and the logout
         * check. A non-ok status with a null error list calls neither gotAPI nor requestFailed.
         */
        @Override
        public void success(T apiResult, Response response) {
            // API result can't even be parsed
            if (apiResult == null) {
                requestFailed();

                // Result is fine and ok
            } else if (apiResult.status == APIResult.APICallStatus.ok) {
                // Runs before gotAPI so that whatever finishedLoading does is complete when the
                // callback sees the result.
                apiResult.finishedLoading();
                gotAPI(apiResult);

                // Return error to calling activity
            } else if (apiResult.error != null) {

                // Toast the errors if the callback didn't handle them
                if (!apiError(apiResult.error) && Conf.currentActivity != null) {
                    for (APIError error : apiResult.error) {
                        // Each toast has its own try, so one failing message does not stop the
                        // rest.
                        try {
                            Conf.currentActivity.toast(error.message);
                        } catch (Exception ex) {
                        }
                    }
                }

                // If they are not logged in, log them out
                if (Conf.currentActivity != null) {
                    for (APIError error : apiResult.error) {
                        if ("Auth".equalsIgnoreCase(error.type) && "Not Logged In".equalsIgnoreCase(error.message)) {
                            Conf.logout(Conf.currentActivity);
                            Conf.currentActivity.finish();
                        }
                    }
                }
            }
        }

        /**
         * Transport and conversion errors from Retrofit end here; they are logged and reported
         * through requestFailed, and apiError is not involved.
         */
        @Override
        public void failure(RetrofitError error) {
            Conf.l("API Failure: " + error);

            requestFailed();
        }
    }

    /**
     * Callback for fire-and-forget calls: results are ignored, and apiError returns true so no
     * error toasts appear. The auth-error logout in success() still applies.
     */
    public static class DummyCallback<T extends APIResult> extends APICallback<T> {

        @Override
        public void gotAPI(T apiResult) {
        }

        @Override
        public void requestFailed() {
        }

        @Override
        public boolean apiError(List<APIError> errors) {
            requestFailed();
            return true;
        }
    }

    /**
     * Runs on every request: a fixed User-Agent, the app version and the default locale's language
     * code (such as "en"). Auth is added only when a non-empty token exists, as a header, so that
     * no URL (and no log of one) carries it.
     */
    public static RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("User-Agent", Conf.API_USER_AGENT);
            request.addQueryParam("version", Conf.APP_VERSION);
            request.addQueryParam("language", Locale.getDefault().getLanguage());
            // The token is read again for each request, so a login or logout takes effect on the
            // next call without rebuilding anything.
            String auth = App.getAuth();
            if (auth != null && auth.length() > 0) {
                request.addHeader("Authorization", "Bearer " + auth);
            }
        }
    };

	/**
	 * The platform is fixed in the path; the package data, device model, OS, stack trace and log
	 * all travel as query parameters.
	 */
	@POST("/debug?platform=ANDROID")
	public void submitDebugLog(@Query("package_name") String packageName,
							   @Query("package_version") String packageVersion,
							   @Query("model") String model,
							   @Query("os") String os,
							   @Query("stacktrace") String stacktrace,
							   @Query("log") String log,
							   APICallback<APIResult> cb);

	/**
	 * Takes a raw Callback<Response>, so the reply skips APICallback's status handling and reaches
	 * the caller unparsed.
	 */
	@GET("/configuration")
	public void loadConfiguration(Callback<Response> cb);

	@GET("/configuration/latlong")
	public void geoLookup(@Query("latitude") double latitude,
						  @Query("longitude") double longitude,
						  APICallback<GeoLookupResult> cb);

	@POST("/account/share/{provider}")
	public void setSharingEnabled(@Path("provider") Configuration.ShareProvider provider,
								  @Query("share") Configuration.YesNo share,
								  APICallback<APIResult> cb);

	@GET("/account/associate/{provider}")
	public void setAccountProviderToken(@Path("provider") String provider,
										@Query("token") String token,
										@Query("secret") String secret,
										APICallback<AccountAssociateResult> cb);

	@FormUrlEncoded
	@POST("/register")
	public void register(@FieldMap AuthorizationRequest authRequest,
						 APICallback<AuthorizationResult> cb);

	@GET("/login/get_token")
	public void getLoginToken(@Query("agent") String agent,
							  APICallback<GetLoginTokenResult> cb);

	@FormUrlEncoded
	@POST("/login")
	public void login(@FieldMap AuthorizationRequest authRequest,
					  APICallback<AuthorizationResult> cb);

	/**
	 * The unregistered string is placed directly after "set" in the path segment, so the caller
	 * picks the exact endpoint name.
	 */
	@POST("/notification/platform/set{unregistered}?platform=ANDROID")
	public void registerGCM(@Path("unregistered") String unregistered,
							@Query("client_id") String platformId,
							@Query("client_version") int platformVersion,
							APICallback<APIResult> cb);

	@POST("/notification/platform/unset?platform=ANDROID")
	public void unregisterGCM(@Query("client_id") String platformId,
							  APICallback<APIResult> cb);

	/**
	 * Each map entry becomes one query parameter whose value is the YesNo constant for that
	 * option.
	 */
	@POST("/notification/set")
	public void setNotificationOptions(@QueryMap Map<String, Configuration.YesNo> globalOptions,
									   APICallback<APIResult> cb);

	@GET("/notification")
	public void getNotificationOptions(APICallback<NotificationsResult> cb);

	@POST("/account/settings/set")
	public void setAccountSettings(@QueryMap Map<String, String> settings,
								   APICallback<AccountSettingsResult> cb);

	@GET("/account/settings")
	public void getAccountSettings(APICallback<AccountSettingsResult> cb);

	/**
	 * Paged listing: the page size is fixed by DEFAULT_LIMIT and the caller passes the page
	 * number.
	 */
	@GET("/activity?limit=" + DEFAULT_LIMIT)
	public void getActivity(@Query("page") int page,
							APICallback<ActivityResult> cb);

	@GET("/account/dialog")
	public void getLoginDialogs(APICallback<LoginDialogsResult> cb);

	@GET("/account/blockedids")
	public void getBlockedUserIds(APICallback<BlockedUserIdsResult> cb);

	@GET("/match?limit=" + DEFAULT_LIMIT)
	public void getMatchUsers(APICallback<UserListResult> cb);

	@GET("/match/like")
	public void matchLiked(@Query("user_id") int userId,
						   APICallback<APIResult> cb);
	
	@GET("/match/pass")
	public void matchDisliked(@Query("user_id") int userId,
							  APICallback<APIResult> cb);

	@GET("/{endpoint}?limit=" + DEFAULT_LIMIT)
	public void getStatusEndpoint(@EncodedPath("endpoint") String endpoint,
								  @QueryMap Map<String, String> params,
								  APICallback<TopicListResult> cb);

	@GET("/{endpoint}")
	public void getStatusEndpoint(@EncodedPath("endpoint") String endpoint,
								  @Query("latitude") String latitude,
								  @Query("longitude") String longitude,
								  APICallback<TopicListResult> cb);

	/**
	 * Mirrors getStatusEndpoint with the limit swapped: here the parameter-map overload sends no
	 * limit and the latitude/longitude one does.
	 */
	@GET("/{endpoint}")
	public void getMediaEndpoint(@EncodedPath("endpoint") String endpoint,
								 @QueryMap Map<String, String> params,
								 APICallback<TopicListResult> cb);

	@GET("/{endpoint}?limit=" + DEFAULT_LIMIT)
	public void getMediaEndpoint(@EncodedPath("endpoint") String endpoint,
								 @Query("latitude") String latitude,
								 @Query("longitude") String longitude,
								 APICallback<TopicListResult> cb);

	@GET("/search/extended")
	public void advancedSearch(@QueryMap AdvancedSearchRequest advSearchRequest,
							   APICallback<TopicListResult> cb);

	@GET("/search/{category}/{key}")
	public void searchUserDetails(@Path("category") String category,
								  @Path("key") String key,
								  APICallback<TopicListResult> cb);

	@GET("/search/tag/{id}?limit=" + DEFAULT_LIMIT)
	public void searchTag(@Path("id") int tagId,
						  APICallback<TopicListResult> cb);

	@GET("/search/geo/{id}?limit=" + DEFAULT_LIMIT)
	public void searchGeo(@Path("id") int geoId,
						  APICallback<TopicListResult> cb);

	@GET("/media/{id}")
	public void getMedia(@Path("id") int mediaId,
						 APICallback<MediaResult> cb);

	@GET("/featured?limit=5")
	public void getFeaturedUsers(APICallback<MediaListResult> cb);

	@GET("/user/{userId}/likes")
	public void getUserLikedMedia(@Path("userId") int userId,
								  APICallback<TopicListResult> cb);

	@POST("/media/{mediaId}/feature")
	public void featureMedia(@Path("mediaId") int mediaId,
							 @Query("region") FeatureRegion region,
							 APICallback<APIResult> cb);

	@GET("/user/{userId}/media_feature?limit=100")
	public void getFeaturableMedia(@Path("userId") int userId,
								   APICallback<MediaListResult> cb);

	/**
	 * The action enum is written by its constant name, so ("media", 7, like) gives POST
	 * "/media/7/like".
	 */
	@POST("/{topicType}/{topicId}/{action}")
	public void topicAction(@Path("topicType") String topicType,
							@Path("topicId") int topicId,
							@Path("action") MediaAction action,
							APICallback<APIResult> cb);

	/**
	 * The action is joined to "comment_" in one segment, so ("status", 3, delete, 9) gives POST
	 * "/status/3/comment_delete/9".
	 */
	@POST("/{topicType}/{topicId}/comment_{action}/{commentId}")
	public void commentAction(@Path("topicType") String topicType,
							  @Path("topicId") int topicId,
							  @Path("action") CommentAction action,
							  @Path("commentId") int commentId,
							  APICallback<APIResult> cb);

	@GET("/{topicType}/{topicId}/comments?limit=" + DEFAULT_LIMIT)
	public void getComments(@Path("topicType") String topicType,
							@Path("topicId") int topicId,
							@Query("page") int page,
							APICallback<CommentsResult> cb);

	/**
	 * The comment text and mentions travel as query parameters, not in a request body.
	 */
	@POST("/{topicType}/{topicId}/comment")
	public void postComment(@Path("topicType") String topicType,
							@Path("topicId") int topicId,
							@Query("comment") String comment,
							@Query("mention") String mention,
							APICallback<APIResult> cb);

	@GET("/status/{id}")
	public void getStatusUpdate(@Path("id") int statusId,
								APICallback<StatusUpdateResult> cb);

    @POST("/status/post")
    public void postStatusUpdate(@Query("status") String status,
                                 @Query("mention") String mention,
                                 APICallback<APIResult> cb);


    @GET("/user/{userId}/followers?limit=" + DEFAULT_LIMIT)
    public void getFollowers(@Path("userId") int userId,
                             @Query("page") int page,
                             APICallback<UserListResult> cb);

    @GET("/user/{userId}/following?limit=" + DEFAULT_LIMIT)
    public void getFollowing(@Path("userId") int userId,
							 @Query("page") int page,
							 APICallback<UserListResult> cb);

	@GET("/contacts/{provider}?friends=1&invited=1")
	public void getInvitableContacts(@Path("provider") String provider,
									 APICallback<InvitableContactsResult> cb);

	@GET("/{topicType}/{topicId}/likes?limit=" + DEFAULT_LIMIT)
	public void getTopicLikers(@Path("topicType") String topicType,
							   @Path("topicId") int topicId,
							   @Query("page") int page,
							   APICallback<UserListResult> cb);

    @GET("/user/{userId}/likedby?limit=" + DEFAULT_LIMIT)
    public void getLikers(@Path("userId") int userId,
						  @Query("page") int page,
						  APICallback<UserListResult> cb);

	@GET("/account/info")
	public void getAccountInfo(APICallback<AccountInfoResult> cb);

	/**
	 * Besides the caller's page, each profile request fixes likers=5, limit=15 and
	 * comment_limit=50 in the path.
	 */
	@GET("/user/{userId}?likers=5&limit=15&comment_limit=50")
	public void getUser(@Path("userId") int userId,
						@Query("page") int page,
						APICallback<ProfileResult> cb);

    @GET("/account/visitors/new")
    public void getNewVisitors(APICallback<NewVisitorsResult> cb);

    @GET("/account/visitors?limit=" + DEFAULT_LIMIT)
    public void getVisitors(@Query("page") int page,
                            APICallback<UserListResult> cb);

	/**
	 * Always the first page of up to 100 messages; there is no page argument.
	 */
	@GET("/messages/{userId}?limit=100&page=1")
	public void getMessageThread(@Path("userId") int userId,
								 APICallback<MessageThreadResult> cb);

	@GET("/messages/{userId}/interacted")
	public void getHasInteracted(@Path("userId") int userId,
								 APICallback<HasInteractedResult> cb);

	@GET("/messages?limit=" + DEFAULT_LIMIT)
	public void getInbox(@Query("page") int page,
						 APICallback<InboxResult> cb);

	@POST("/messages/{userId}/send")
	public void sendMessage(@Path("userId") int userId,
							@Query("body") String body,
							APICallback<APIResult> cb);

	/**
	 * The action is written by its constant name, so (12, read) gives POST "/messages/12/read".
	 */
	@POST("/messages/{userId}/{action}")
	public void messageThreadAction(@Path("userId") int userId,
									@Path("action") MessageThreadAction action,
									APICallback<APIResult> cb);
	@POST("/messages/{userId}/rate")
	public void rateThread(@Path("userId") int userId,
						   @Query("rating") String rating,
						   APICallback<RateMessageResult> cb);

	@GET("/account/status")
	public void getAccountStatus(APICallback<AccountStatusResult> cb);

	@POST("/billing/credits_exchange")
	public void buyCreditProduct(@Query("product") String productId,
								 APICallback<BuyCreditProductResult> cb);

	/**
	 * The purchase's signed data and signature are sent as query parameters; the reply is the
	 * account status.
	 */
	@POST("/billing/purchase/android")
	public void submitBillingPurchase(@Query("signed_data") String data,
									  @Query("signature") String signature,
									  APICallback<AccountStatusResult> cb);

	@GET("/search/lookup?limit=" + DEFAULT_LIMIT)
	public void getSearchSuggestions(@Query("q") String search,
									 APICallback<SearchSuggestionResult> cb);

	/**
	 * This overload returns its result instead of taking a callback, so Retrofit runs it
	 * synchronously on the calling thread and throws RetrofitError on failure. On Android it must
	 * therefore be called off the main thread.
	 */
	@GET("/search/lookup?limit=" + DEFAULT_LIMIT)
	public SearchSuggestionResult getSearchSuggestions(@Query("q") String search,
													   @Query("media_id") int mediaId,
													   @Query("status_id") int statusId);

	/**
	 * Synchronous like the search overload above: it blocks and returns the parsed suggestion.
	 */
	@GET("/geo")
	public GeoSuggestionResult getGeoSuggestion(@Query("q") String search);

	/**
	 * For example, (5, block) gives POST "/user/5/block".
	 */
	@POST("/user/{userId}/{action}")
	public void userAction(@Path("userId") int userId,
						   @Path("action") UserAction action,
						   APICallback<APIResult> cb);

	/**
	 * Multipart upload: the file goes in the "media" part, and the caption, location, sharing and
	 * category are query parameters. Extra entries in params are added as further query
	 * parameters.
	 */
	@Multipart
	@POST("/post")
	public void uploadImage(@Part("media") TypedFile photo,
							@Query("category") MediaCategory category,
							@Query("caption") String caption,
							@Query("mention") String mentions,
							@Query("latitude") String latitude,
							@Query("longitude") String longitude,
							@Query("share") String shareProviders,
							@QueryMap HashMap<String, String> params,
							APICallback<PostMediaResult> cb);

	@Multipart
	@POST("/post?category=PROFILE")
	public void uploadProfileImage(@Part("media") TypedFile photo,
								   @QueryMap HashMap<String, String> params,
								   APICallback<PostMediaResult> cb);

	/**
	 * The category is fixed to MESSAGE, and other_id carries the receiving user's id.
	 */
	@Multipart
	@POST("/post?category=MESSAGE")
	public void uploadPrivateImage(@Part("media") TypedFile photo,
								   @Query("other_id") int toUserId,
								   @QueryMap HashMap<String, String> params,
								   APICallback<PostMediaResult> cb);

	@POST("/invite")
	public void inviteFriends(@Query("ids") String userIds,
							  APICallback<APIResult> cb);

	@POST("/user/{userId}/report")
	public void reportUser(@Path("userId") int userId,
						   @Query("reason") String reason,
						   APICallback<APIResult> cb);

	/**
	 * The user id is a query parameter, and approve or deny becomes the last path segment.
	 */
	@POST("/permission/profile/{action}")
	public void setProfilePermission(@Query("user_id") int userId,
									 @Path("action") ProfilePermission action,
									 APICallback<APIResult> cb);

	@POST("/feedback")
	public void submitFeedback(@Query("feedback") String feedback,
							   APICallback<APIResult> cb);

	@POST("/external/address")
	public void submitContacts(@Query("contacts") String contacts,
							   APICallback<APIResult> cb);

	@POST("/account/info/set")
	public void setAccountInfo(@QueryMap AccountInfoRequest accountInfoRequest,
							   APICallback<AccountInfoResult> cb);

	/**
	 * Form-encoded, so the password goes in the request body rather than the URL.
	 */
	@FormUrlEncoded
	@POST("/account/delete")
	public void delAccount(@Field("password") String password,
						   APICallback<DeleteAccountResult> cb);

    /**
     * The constant names in these enums are sent verbatim as path segments or query values, so
     * renaming a constant changes the request it produces.
     */
    public static enum MediaAction {
        delete,
        setprofile,
        report,
        feature,
        like,
        unlike
    }

    public static enum MessageThreadAction {
        delete,
        report,
        read,
        media_show,
        priority
    }

    public static enum UserAction {
        follow,
        unfollow,
        media,
		requestpermissionprofile,
		block,
		unblock
    }

	/**
	 * Used after the "comment_" prefix in commentAction's path.
	 */
	public static enum CommentAction {
        delete,
        report
    }

	public static enum ProfilePermission {
		approve,
		deny
	}

	/**
	 * Sent as uploadImage's "category" query value.
	 */
	public static enum MediaCategory {
        REGULAR,
        PRIVATE,
        PROFILE,
        MESSAGE,
		NOPERSON
    }

	/**
	 * Sent as featureMedia's "region" query value.
	 */
	public static enum FeatureRegion {
        NEAR,
        COUNTRY,
        WORLD
    }
}
