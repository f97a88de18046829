/*
 * Shows a provider's contacts so the user can follow people already on the service and invite the
 * rest. The address-book provider uploads device contacts first. Other providers reuse an OAuth
 * login from the last 24 hours or run one in a web view. Both paths end in getInvitableContacts,
 * which fills the shared onUsers and externalUsers lists. The inner adapter lays those lists out
 * as header and row sections, and the invite button sends every external user whose inviting flag
 * is set.
 */
package com.on.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.api.result.InvitableContactsResult;
import com.on.model.ExternalUser;
import com.on.model.InviteProvider;
import com.on.model.LocalContact;
import com.on.model.User;
import com.on.utils.OauthHelper;
import com.on.utils.UserPrefs;
import com.on.utils.Util;
import com.on.view.AsyncImageView;
import com.on.view.FollowButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class FindFriendsFragment extends BaseFragment {
	private ListView list;
	private FindFriendsAdapter adapter;
	private InviteProvider provider;
	
	/**
	 * Set only when the adapter builds the external-users header. It stays null until then, which
	 * is why updateSelectAll checks it.
	 */
	private Button selectAllButton = null;
	
	/**
	 * Filled only when showOnUsers is true. Read by the adapter for its first section and by the
	 * follow-all header.
	 */
	private final ArrayList<User> onUsers = new ArrayList<User>();
	/**
	 * Invitable contacts from the server. Rows toggle each entry's inviting flag, and successful
	 * invites remove entries from the list.
	 */
	private final ArrayList<ExternalUser> externalUsers = new ArrayList<ExternalUser>();
	
	private boolean showOnUsers = true;
	
	/**
	 * The provider must be Serializable to go into the arguments Bundle. onCreate reads both
	 * values back under the same keys.
	 */
	public static FindFriendsFragment newInstance( InviteProvider provider, boolean showOnUsers ) {
		FindFriendsFragment f = new FindFriendsFragment();
		
		Bundle args = new Bundle();
		args.putSerializable( "provider", provider );
		args.putBoolean( "showOnUsers", showOnUsers );
		f.setArguments( args );
		
		return f;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		provider = (InviteProvider) getArguments().getSerializable( "provider" );
		showOnUsers = getArguments().getBoolean( "showOnUsers" );
		
		setShowNavbar( false );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		view = inflater.inflate( R.layout.invites, container, false );
		// With no provider there is nothing to load, so the fragment closes itself but still
		// returns the inflated view.
		if ( provider == null ) {
			finish();
		} else {
			adapter = new FindFriendsAdapter( activity );
			list = (ListView) findViewById( R.id.list );
			list.setAdapter( adapter );
			
			findViewById( R.id.invite ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Collects ids of checked contacts not yet invited. The joined string is split
					// back on commas in invite's callback to mark who was sent.
					ArrayList<String> ids = new ArrayList<String>();
					for ( ExternalUser u : externalUsers )
						if ( u.inviting && u.invited != Configuration.YesNo.Y )
							ids.add(  u.id );
					
					if ( !ids.isEmpty() )
						invite( Util.join( ids ) );
					else
						toast( "No one selected to invite." );
				}
			});
			
			// The address-book provider is matched by key, case-insensitively. Every other key is
			// treated as an OAuth provider.
			if ( provider.key.equalsIgnoreCase( "ADDRESS" ) ) {
				// Local contacts
				loadLocalContacts();
			} else {
				// Oauth
				final String key = "oauth_completed_" + provider.key; 
				// Defaults to 0 when the provider was never authorised, so the 24-hour check below
				// fails and OAuth runs.
				final long completed = UserPrefs.getLong( key, 0 );
				// Example: authorising at time T skips re-authentication until T plus 86,400,000
				// ms, after which the web-view flow runs again.
				if ( completed > System.currentTimeMillis() - 24*60*60*1000 ) {
					// Auth completed within 24 hours. Continue.
					getInvitableContacts();
				} else {
					// Authenticate with the provider first, then load its contacts
					WebView wv = (WebView) findViewById( R.id.web_view );
					new OauthHelper().getAuth( provider, wv, new OauthHelper.OAuthCB() {
						@Override
						public void onSuccess() {
							getInvitableContacts();
							// The timestamp is stored only on success, so a failed login is
							// retried on the next visit.
							UserPrefs.putLong( key, System.currentTimeMillis() );
						}
						
						@Override
						public void onError() {
							toast( provider.display + " authentication failed." );
							finish();
						}
					});
				}
			}
		}
		
		return view;
	}
	
	@Override
	public String getTitle() {
		// Reads provider without a null check, while onCreateView copes with a null provider by
		// finishing.
		return provider.display + " Friends";
	}
	
	/**
	 * Fetches the provider's friends, followed users and invitable contacts, then refreshes the
	 * adapter. It is the shared end point of both the OAuth path and the local-contacts upload.
	 */
	private void getInvitableContacts() {
		showLoading();
		
		App.api.getInvitableContacts( provider.key, new API.APICallback<InvitableContactsResult>() {
			@Override
			public void gotAPI( InvitableContactsResult apiResult ) {
				hideLoading();
				
				if ( showOnUsers ) {
					// Friends come before following in the list, but the sort below orders them
					// together by name.
					onUsers.addAll( apiResult.friends );
					onUsers.addAll( apiResult.following );
				}
				
				externalUsers.addAll( apiResult.contacts );
				
				// Remove users that were already invited
				ArrayList<ExternalUser> removeList = new ArrayList<ExternalUser>();
				for ( ExternalUser u : externalUsers ) {
					if ( u.invited == Configuration.YesNo.Y )
						removeList.add( u );
				}
				externalUsers.removeAll( removeList );
				
				// Sorting happens after the invited contacts are removed, so both sections appear
				// in name order.
				Collections.sort( onUsers, new User.NameComparator() );
				Collections.sort( externalUsers, new ExternalUser.NameComparator() );
				
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void requestFailed() {
				hideLoading();
			}
		});
	}
	
	/**
	 * Reads the device address book on a worker thread, merges rows into one LocalContact per
	 * contact, uploads them as JSON, and then loads invitable contacts the same way OAuth
	 * providers do.
	 */
	private void loadLocalContacts() {
		showPopupLoading();
		
		new Thread( new Runnable() {
			@Override
			public void run() {
				ContentResolver contentResolver = activity.getContentResolver();
				
				final String[] DATA_PROJECTION = { ContactsContract.Data.CONTACT_ID,
				                                   ContactsContract.Data.MIMETYPE, 
				                                   ContactsContract.Data.DISPLAY_NAME,
				                                   Phone.NUMBER,
				                                   Email.DATA };
				// The selection keeps only phone, email and structured-name data rows. Each
				// contact can therefore appear as several rows, one for each kind of data.
				String filter = "";
				filter += ContactsContract.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
				filter += " OR " + ContactsContract.Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";
				filter += " OR " + ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'";
				HashMap<String, LocalContact> contacts = new HashMap<String, LocalContact>();
				
				Cursor cursor = contentResolver.query( ContactsContract.Data.CONTENT_URI, DATA_PROJECTION, filter, null, null );
				if ( cursor.getCount() > 0 ) {
					int colId = cursor.getColumnIndex( ContactsContract.Data.CONTACT_ID );
				    int colMime = cursor.getColumnIndex( ContactsContract.Data.MIMETYPE );
				    int colName = cursor.getColumnIndex( ContactsContract.Data.DISPLAY_NAME );
				    int colEmail = cursor.getColumnIndex( Email.DATA );
				    int colPhone = cursor.getColumnIndex( Phone.NUMBER );
				    while ( cursor.moveToNext() ) {
				        String id = cursor.getString( colId );
				        String mime = cursor.getString( colMime );
				        
				        // Rows are grouped by CONTACT_ID. The first row seen for an id creates the
				        // entry, and later rows add a name, phone or email to it.
				        LocalContact contact = contacts.get( id );
				        if ( contact == null ) {
				        	contact = new LocalContact();
				        	contact.id = id;
				        	contacts.put( id, contact );
				        }
				        
				        if( mime.equals( StructuredName.CONTENT_ITEM_TYPE ) ) {
				        	String name = cursor.getString( colName );
				        	// The name comes from DISPLAY_NAME on the structured-name row, so a
				        	// contact with no such row keeps a null name.
				        	contact.name = name;
				        } else if ( mime.equals( Phone.CONTENT_ITEM_TYPE ) ) {
				        	String phone = cursor.getString( colPhone );
				        	contact.phone.add( phone );
				        } else if ( mime.equals( Email.CONTENT_ITEM_TYPE ) ) {
				        	String email = cursor.getString( colEmail );
				        	contact.email.add( email );
				        }
				    }
				}
				cursor.close();
				
				// Remove contacts without a name or without any email and phone
				LinkedList<String> removeList = new LinkedList<String>();
				for ( String key : contacts.keySet() ) {
					LocalContact contact = contacts.get( key );
					// Example: a contact with a name and one phone is kept; one with a name but no
					// phone or email is dropped, as is any unnamed contact.
					if ( contact.name == null || (contact.email.isEmpty() && contact.phone.isEmpty()) ) {
						removeList.add( contact.id );
					}
				}
				for ( String key : removeList )
					contacts.remove( key );
				
				ArrayList<LocalContact> contactList = new ArrayList<LocalContact>();
				for ( String key : contacts.keySet() )
					contactList.add( contacts.get( key ) );
				
				// The list is serialised with the shared Gson instance. Only a successful upload
				// goes on to fetch invitable contacts.
				App.api.submitContacts( Conf.gson.toJson( contactList ), new API.APICallback<APIResult>() {
					@Override
					public void gotAPI( APIResult apiResult ) {
						getInvitableContacts();
					}
					
					@Override
					public void requestFailed() {
						hideLoading();
					}
				});
			}
		}).start();
	}
	
	/**
	 * ids is a comma-joined list of external ids. On success the matching contacts are marked
	 * invited and taken out of the list, so a second press cannot resend them.
	 */
	public void invite( final String ids ) {
		showPopupLoading();
		
		App.api.inviteFriends( ids, new API.APICallback<APIResult>() {
			@Override
			public void gotAPI( APIResult apiResult ) {
				hideLoading();
				
				HashSet<String> idSet = new HashSet<String>();
				// Splitting into a set makes the membership test for each contact constant-time.
				for ( String s : ids.split( "," ) )
					idSet.add( s );
				
				// Remove invited users
				ArrayList<ExternalUser> removeList = new ArrayList<ExternalUser>();
				for ( ExternalUser user : externalUsers ) {
					if ( idSet.contains( user.id ) ) {
						user.invited = Configuration.YesNo.Y;
						removeList.add( user );
					}
				}
				externalUsers.removeAll( removeList );
				
				adapter.notifyDataSetChanged();
				
				toast( R.string.invites_sent );
			}
			
			@Override
			public void requestFailed() {
				hideLoading();
			}
		});
	}
	
	/**
	 * Flattens the two lists into one ListView: an on-users header and rows, then an external
	 * header and rows. External rows are capped at 30 with a show-more row unless the user expands
	 * them. An empty state gives a single no-results row.
	 */
	private class FindFriendsAdapter extends BaseAdapter {
		private static final int ON_USERS_HEADER		= 0;
		private static final int ON_USER_ROW			= 1;
		private static final int EXT_USERS_HEADER		= 2;
		private static final int EXT_USER_ROW			= 3;
		private static final int NO_RESULTS_ROW			= 4;
		private static final int SHOW_MORE_ROW			= 5;
		
		/**
		 * Number of external rows shown before the show-more row replaces the rest.
		 */
		private static final int MAX_BEFORE_SHOW_MORE	= 30;
		
		private Context context;
		
		private boolean showAllExternal = false;
		
		public FindFriendsAdapter( Context context ) {
			this.context = context;
		}

		@Override
		public int getCount() {
			int count = 0;
			
			if ( onUsers.size() > 0 )
				count++;
			if ( externalUsers.size() > 0 )
				count++;
			
			count += onUsers.size();
			if ( showAllExternal || externalUsers.size() <= MAX_BEFORE_SHOW_MORE )
				count += externalUsers.size();
			else
				count += MAX_BEFORE_SHOW_MORE + 1;
			
			if ( count == 0 )
				count = 1;
			
			return count;
		}

		@Override
		public Object getItem( int position ) {
			// Each non-empty section starts with a header, so the position is reduced by one
			// before indexing. Header positions and positions past the end give null.
			if ( onUsers.size() > 0 ) {
				position--;
				if ( position < onUsers.size() ) {
					return onUsers.get( position );
				} else {
					position -= onUsers.size();
				}
			}
			
			if ( externalUsers.size() > 0 ) {
				position--;
				if ( position < externalUsers.size() )
					return externalUsers.get( position );
			}
			
			return null;
		}

		@Override
		public long getItemId( int position ) {
			return 0;
		}
		
		/**
		 * Must match the six view-type constants, which ListView uses to keep recycled views per
		 * type.
		 */
		@Override
		public int getViewTypeCount() {
			return 6;
		}
		
		@Override
		public int getItemViewType( int position ) {
			if ( onUsers.size() > 0 ) {
				if ( position == 0 ) {
					return ON_USERS_HEADER;
				} else {
					position--;
					if ( position < onUsers.size() ) {
						return ON_USER_ROW;
					} else {
						position -= onUsers.size();
					}
				}
			}
			if ( externalUsers.size() > 0 ) {
				if ( position == 0 ) {
					return EXT_USERS_HEADER;
				} else {
					position--;
					if ( position < externalUsers.size() ) {
						// While collapsed, the first index at or past the cap becomes the
						// show-more row. getCount hides every index after it.
						return ( !showAllExternal && position >= MAX_BEFORE_SHOW_MORE ? SHOW_MORE_ROW : EXT_USER_ROW );
					}
				}
			}
			return NO_RESULTS_ROW;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			int type = getItemViewType( position );
			
			View row = convertView;
			if ( type == ON_USER_ROW ) {
				row = View.inflate( context, R.layout.invite_friends_user_row, null );
				
				TextView name = (TextView) row.findViewById( R.id.name );
				TextView desc = (TextView) row.findViewById( R.id.description );
				AsyncImageView img = (AsyncImageView) row.findViewById( R.id.profile_pic );
				final FollowButton followButton = (FollowButton) row.findViewById( R.id.action );
				
				User user = (User) getItem( position );
				name.setText( user.name );
				desc.setText( user.getAgeLocationText( User.LocationDisplay.CITY_AND_COUNTRY ) );
				img.getUrl( user.getProfilePicUrl() );
				followButton.setUser( user );
			} else if ( type == EXT_USER_ROW ) {
				row = View.inflate( context, R.layout.invite_friends_external_row, null );
				
				TextView name = (TextView) row.findViewById( R.id.name );
				TextView desc = (TextView) row.findViewById( R.id.description );
				AsyncImageView img = (AsyncImageView) row.findViewById( R.id.profile_pic );
				final ImageView checkbox = (ImageView) row.findViewById( R.id.check );
				
				final ExternalUser user = (ExternalUser) getItem( position );
				name.setText( user.name );
				
				// The check image shows the inviting flag, and tapping the row flips both the flag
				// and the image in place, without notifying the adapter.
				checkbox.setVisibility( user.inviting ? View.VISIBLE : View.GONE );
				row.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						user.inviting = !user.inviting;
						checkbox.setVisibility( user.inviting ? View.VISIBLE : View.GONE );
					}
				});

				// Only email and phone contacts show their site_id as a description. Other sites
				// get an empty line.
				if ( user.site.equalsIgnoreCase( "EMAIL" ) || user.site.equalsIgnoreCase( "PHONE" ) ) {
					desc.setText( user.site_id );
				} else {
					desc.setText( "" );
				}
				
				if ( user.pic != null && user.pic.length() > 0 )
					img.getUrl( user.pic );
				else {
					img.setShowLoading( false );
					img.setBackgroundResource( R.drawable.navbar_profile_active );
				}
			} else if ( type == ON_USERS_HEADER ) {
				row = View.inflate( context, R.layout.invite_friends_user_header, null );
				
				row.findViewById( R.id.action ).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						for ( User user : onUsers ) {
							// Calls follow for every user who lacks permission or is not followed
							// yet, then refreshes so the follow buttons redraw.
							if ( !user.hasPermission() || !user.user_followed ) {
								user.follow();
							}
						}
						adapter.notifyDataSetChanged();
					}
				});
			} else if ( type == EXT_USERS_HEADER ) {
				row = View.inflate( context, R.layout.invite_friends_external_header, null );
				
				selectAllButton = (Button) row.findViewById( R.id.select_all );
				// Each time the header is built, the button label is worked out again from the
				// current inviting flags.
				updateSelectAll();
			} else if ( type == NO_RESULTS_ROW ) {
				row = View.inflate( context, R.layout.search_no_results_row, null );
			} else if ( type == SHOW_MORE_ROW ) {
				row = View.inflate( context, R.layout.show_more_row, null );
				
				((TextView) row.findViewById( R.id.show_more )).setText( "Show All " + externalUsers.size() + " Friends" );
				row.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Expanding is one-way for this adapter; nothing sets showAllExternal back
						// to false.
						showAllExternal = true;
						notifyDataSetChanged(); 
					}
				});
			}
			
			return row;
		}
	}

	/**
	 * The button offers Select All if any external contact is unchecked, otherwise Select None.
	 * Empty lists also give Select None.
	 */
	private void updateSelectAll() {
		if ( selectAllButton != null ) {
			boolean selectAll = false;
			for ( ExternalUser u : externalUsers ) {
				if ( !u.inviting ) {
					selectAll = true;
					break;
				}
			}
			
			setSelectAllButton( selectAll );
		}
	}
	
	private void setSelectAllButton( final boolean selectAll ) {
		selectAllButton.setText( selectAll ? "Select All" : "Select None" );
		// The listener captures the mode chosen when the button was set up. The refresh rebuilds
		// the header, which runs updateSelectAll again to flip the label.
		selectAllButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				for ( ExternalUser u : externalUsers ) {
					u.inviting = selectAll;
				}
				
				adapter.notifyDataSetChanged();
			}
		});
	}
}
