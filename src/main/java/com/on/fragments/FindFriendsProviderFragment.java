/*
 * Lists the available invite providers and opens FindFriendsFragment for the one tapped. The
 * includeFriends argument picks between the friends-provider and invite-provider lists in
 * Configuration, and it is passed on as that fragment's showOnUsers flag.
 */
package com.on.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.on.activities.NavbarBaseActivity;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.model.InviteProvider;
import com.on.view.AsyncImageView;

public class FindFriendsProviderFragment extends BaseFragment {
	private InviteProviderAdapter adapter;
	private ListView list;
	
	private boolean includeFriends = true;
	
	/**
	 * Entry point for a URI route. It always opens the invite-only provider list, ignores url and
	 * extras, and returns false only if adding the fragment throws.
	 */
	public static Boolean loadFromUri( NavbarBaseActivity activity, Uri url, Bundle extras ) {
		try {
			activity.addFragment( FindFriendsProviderFragment.newInstance( false ) ); 
			return true;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static FindFriendsProviderFragment newInstance( boolean includeFriends ) {
		FindFriendsProviderFragment fragment = new FindFriendsProviderFragment();
		
		Bundle args = new Bundle();
		args.putBoolean( "includeFriends", includeFriends );
		fragment.setArguments( args );
		
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	
		if ( getArguments() != null ) {
			// Missing arguments or a missing key leave includeFriends true, so the friends
			// providers are listed.
			includeFriends = getArguments().getBoolean( "includeFriends", true );
		}
		
		setShowNavbar( false );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		view = inflater.inflate( R.layout.tabbed_list, container, false );
		
		adapter = new InviteProviderAdapter( activity );
		list = (ListView) findViewById( R.id.list );
		list.setAdapter( adapter );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				InviteProvider provider = adapter.getItem( position );
				// A provider is opened only when getItem returns non-null for the tapped position.
				if ( provider != null )
					addFragment( FindFriendsFragment.newInstance( provider, includeFriends ) );
			}
		});
		
		return view;
	}
	
	@Override
	public String getTitle() {
		return getString( R.string.find_friends );
	}
	
	private class InviteProviderAdapter extends BaseAdapter {
		private Context context;

		public InviteProviderAdapter( Context context ) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// getCount and getItem must read the same list chosen by includeFriends, or positions
			// would index the wrong list.
			return includeFriends ? Configuration.socialFriendsProviders.size() : Configuration.socialInviteProviders.size();
		}

		@Override
		public InviteProvider getItem( int position ) {
			return includeFriends ? Configuration.socialFriendsProviders.get( position ) : Configuration.socialInviteProviders.get( position );
		}

		@Override
		public long getItemId( int position ) {
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			View row = convertView;
			// A recycled row is reused as is. Both branches below set the icon and contacts
			// visibility, so a reused row cannot keep the previous provider's state.
			if ( row == null ) {
				row = View.inflate( context, R.layout.invite_provider_row, null );
			}
			
			InviteProvider provider = getItem( position );
			if ( provider != null ) {
				((TextView) row.findViewById( R.id.name )).setText( provider.display );
				// Providers with an icon URL load it remotely. Providers without one show the
				// built-in contacts image instead.
				if ( provider.icon != null ) {
					row.findViewById( R.id.icon ).setVisibility( View.VISIBLE );
					row.findViewById( R.id.contacts ).setVisibility( View.GONE );
					
					((AsyncImageView) row.findViewById( R.id.icon )).getUrl( provider.icon );
				} else {
					row.findViewById( R.id.icon ).setVisibility( View.GONE );
					row.findViewById( R.id.contacts ).setVisibility( View.VISIBLE );
				}
			}
			
			return row;
		}
	}
}
