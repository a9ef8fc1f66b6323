/*
 * Caches friends in memory and forwards friend-list and delete requests to a
 * FriendsRequestHandler. Two Hashtables are kept in step, users by alias and alias by user id, so
 * a lookup by id goes through the alias. The instance is created eagerly, so getInstance never
 * returns null.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class FriendsManager extends BaseManager
{
	private Hashtable<String, RenrizaUser> usersByAlias;
	private Hashtable<String, String> aliasByUserId;

	private FriendsRequestHandler service;
	private static FriendsManager instance = new FriendsManager();
	
	public interface FriendListListener extends BaseListener 
	{
		public void onFriendListRetrievalSucceeded();
		public void onFriendListRetrievalFailed(int code, ErrorResponse response);
	}
	
	public interface FriendDeleteListener extends BaseListener 
	{
		public void onFriendDeleteSucceeded();
		public void onFriendDeleteFailed(int code, ErrorResponse response);
	}

	private FriendsManager()
	{
		service = new FriendsRequestHandler();

		usersByAlias = new Hashtable<String, RenrizaUser>();
		aliasByUserId = new Hashtable<String, String>();
	}

	public static FriendsManager getInstance() 
	{
		return instance;
	}

	public void retrieveFriendsList(FriendListListener listener)
	{
		String tag = generateId();
		service.requestFriendList(tag, listener);
	}
	
	public void deleteFriend(String id, FriendDeleteListener listener)
	{
		String tag = generateId();
		service.requestFriendDelete(tag, id, listener);
	}
	
	/**
	 * Returns a new list copied from the cache, so changing it leaves the cache alone; Hashtable
	 * gives no fixed order.
	 */
	public List<RenrizaUser> getFriends()
	{
		return new ArrayList<RenrizaUser>(usersByAlias.values());
	}

	public RenrizaUser getFriend(String alias)
	{
		return usersByAlias.get(alias);
	}

	public RenrizaUser getFriendById(String friendId)
	{
		String alias = aliasByUserId.get(friendId);
		// Unknown ids have no alias; Hashtable rejects a null key
		return alias == null ? null : usersByAlias.get(alias);
	}

	public void clear()
	{
		aliasByUserId.clear();
		usersByAlias.clear();
	}

	/**
	 * Hashtable rejects null keys and values, so a user without an alias makes put throw; the
	 * catch prints the trace and nothing is cached. A user without an id is stored by alias only,
	 * so getFriendById and removeFriend cannot reach it.
	 */
	void cacheFriend(RenrizaUser user)
	{
		try
		{
		    usersByAlias.put(user.getAlias(), user);
		    if ( user.getUserId() != null )
			aliasByUserId.put(user.getUserId(), user.getAlias());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A friend cached without an id has no entry in aliasByUserId, so it stays in usersByAlias
	 * until clear runs.
	 */
	void removeFriend(String friendId)
	{
		String alias = aliasByUserId.remove(friendId);
		if (alias != null)
			usersByAlias.remove(alias);
	}

	/**
	 * Properties also rejects null values, so a null alias, display name or category throws here,
	 * outside cacheFriend's catch.
	 */
	public void parseFriend(String friend_alias, String displayName, int relationship, String category)
    {
        Properties userProperties = new Properties();
        userProperties.setProperty("alias", friend_alias);
        userProperties.setProperty("fullName", displayName);
        userProperties.setProperty("category",category);
        
        cacheFriend(new RenrizaUser(userProperties));
    }
}
