/*
 * Singleton that forwards face-identity and face-image requests to a FacesRequester and keeps a
 * local list of face identities. Each public request method takes an id from generateId and hands
 * it to the matching requester call, together with its arguments and listener. Outcomes arrive on
 * the listener interfaces, whose failure callbacks carry a response code and message. The
 * package-private setFaceIdentityList and putFaceIdentity fill the local list that
 * getFaceIdentityList exposes. init must be called before getInstance returns anything but null.
 */
package com.renriza.mobilesdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FacesManager extends BaseManager
{
	private static FacesManager instance;

	private FacesRequester service;

	/**
	 * Null until it is set or first added to; getFaceIdentityList hands out this same list, not a
	 * copy.
	 */
	private List<FaceIdentity> faceIdentities;

	/**
	 * Each call installs a new manager, dropping the cached identity list held by the previous
	 * one.
	 */
	public static void init()
	{
		instance = new FacesManager();
	}

	public static FacesManager getInstance()
	{
		return instance;
	}
	
	public interface OnPostFaceIdentityListener extends BaseListener
	{
		void onPostFaceIdentitySucceeded(FaceIdentity faceId);
	
		void onPostFaceIdentityFailed(int responseCode, String responseMessage);
	}
	
	public interface OnRetrieveFaceIdentitiesListener extends BaseListener
	{
		void onRetrieveFaceIdentitiesSucceeded(List<FaceIdentity> faceIdentities);
		
		void onRetrieveFaceIdentitiesFailed(int responseCode, String responseMessage);
	}
	
	public interface OnUpdateFaceIdentityListener extends BaseListener
	{		
		void onUpdateFaceIdentitySucceeded();
		
		void onUpdateFaceIdentityFailed(int responseCode, String responseMessage);
	}
	
	public interface OnDeleteFaceIdentityListener extends BaseListener
	{		
		void onDeleteFaceIdentitySucceeded();
		
		void onDeleteFaceIdentityFailed(int responseCode, String responseMessage);
	}
	
	public interface OnPostFaceIdentityImageListener extends BaseListener
	{		
		void onPostFaceIdentityImageSucceeded(String imageId);
		
		void onPostFaceIdentityImageFailed(int responseCode, String responseMessage);
	}

    public interface OnRetrieveFaceIdentityListener extends BaseListener
    {
        void onRetrieveFaceIdentitySucceeded(FaceIdentity faceIdentity);

        void onRetrieveFaceIdentityFailed(int responseCode, String responseMessage);
    }


	public interface OnRetrieveFaceIdentityImageListener extends BaseListener
	{
		void onRetrieveFaceIdentityImageSucceeded(byte[] imageBytes);

		void onRetrieveFaceIdentityImageFailed(int responseCode, String responseMessage);
	}
	
	public interface OnDeleteFaceIdentityImageListener extends BaseListener
	{
		void onDeleteFaceIdentityImageSucceeded();
		
		void onDeleteFaceIdentityImageFailed(int responseCode, String responseMessage);
	}	

	public FacesManager()
	{
		service = new FacesRequester();
	}
	
	public void postFaceIdentity(String label, boolean notificationPush, OnPostFaceIdentityListener listener)
	{			
		String tag = generateId();
		service.postFaceIdentity(tag, label, notificationPush, listener);	
	}
	
	/**
	 * Overload that also uploads a file; it is routed to postFaceIdentityWithFile instead of
	 * postFaceIdentity.
	 */
	public void postFaceIdentity(String label, boolean notificationPush, File uploadFile, OnPostFaceIdentityListener listener)
	{			
		String tag = generateId();
		service.postFaceIdentityWithFile(tag, label, notificationPush, uploadFile, listener);	
	}
	
	public void retrieveFaceIdentities(OnRetrieveFaceIdentitiesListener listener)
	{			
		String tag = generateId();
		service.retrieveFaceIdentities(tag, listener);	
	}
	
	public void updateFaceIdentity(FaceIdentity faceIdentity, OnUpdateFaceIdentityListener listener)
	{			
		String tag = generateId();
		service.updateFaceIdentity(tag, faceIdentity, listener);	
	}

	public void deleteFaceIdentity(String faceIdentityId, OnDeleteFaceIdentityListener listener)
	{			
		String tag = generateId();
		service.deleteFaceIdentity(tag, faceIdentityId, listener);	
	}

	public void postFaceIdentityImage(String faceId, File uploadFile, OnPostFaceIdentityImageListener listener)
	{			
		String tag = generateId();
		service.postFaceIdentityImage(tag, faceId, uploadFile, listener);	
	}

    public void retrieveFaceIdentity(String faceId, OnRetrieveFaceIdentityListener listener)
    {
        String tag = generateId();
        service.retrieveFaceIdentity(tag, faceId, listener);
    }

	public void retrieveFaceIdentityImage(String faceId, String faceImageId, OnRetrieveFaceIdentityImageListener listener)
	{			
		String tag = generateId();
		service.retrieveFaceIdentityImage(tag, faceId, faceImageId, listener);	
	}

	public void deleteFaceIdentityImage(String faceId, String faceImageId, OnDeleteFaceIdentityImageListener listener)
	{			
		String tag = generateId();
		service.deleteFaceIdentityImage(tag, faceId, faceImageId, listener);	
	}

	/**
	 * Stores the given list reference itself, so later putFaceIdentity calls add to and remove
	 * from the caller's list.
	 */
	void setFaceIdentityList(List<FaceIdentity> faceIdentities)
	{
		this.faceIdentities = faceIdentities;
	}

	public List<FaceIdentity> getFaceIdentityList()
	{
		return faceIdentities;
	}

	/**
	 * Upserts by id. At most one entry with an equal non-null id is removed, then the new identity
	 * is appended, so a replaced entry moves to the end: for [A, B, C] with B's id, the result is
	 * [A, C, B']. An identity whose getId is null matches nothing and is always appended.
	 */
	void putFaceIdentity(FaceIdentity faceIdentity)
	{
		// Create the list if there isn't one yet
		if ( this.faceIdentities == null ) this.faceIdentities = new ArrayList<FaceIdentity>();

		// Check if this identity already exists... if does, then replace it
		for (int i = 0; i < this.faceIdentities.size(); i++) 
		{
			// The null check on the stored entry avoids calling equals on a null id, so such
			// entries are never replaced.
			if ((this.faceIdentities.get(i).getId() != null) && 
				(this.faceIdentities.get(i).getId().equals(faceIdentity.getId()))) 
			{
				// Replace
				this.faceIdentities.remove(i);
				// Stopping after the first match keeps the index loop valid after remove shifts
				// later elements left.
				break;
			}
		}

		// Add the identity
		this.faceIdentities.add(faceIdentity);

	}
	
}
