/*
 * Singleton front end for event requests. Each public method tags the call with an id from
 * generateId and passes it, along with its arguments and listener, to one shared
 * EventsRequestHandler. Results come back through the listener interfaces declared here, one per
 * kind of request, rather than as return values. init must run before getInstance, which otherwise
 * returns null.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;

public class EventsManager extends BaseManager
{
	private static EventsManager instance;
	
	private EventsRequestHandler service;
	
	/**
	 * Each call replaces the stored instance with a fresh manager and handler, so earlier
	 * references keep pointing at the old one.
	 */
	public static void init() 
	{
		instance = new EventsManager();
	}

	public static EventsManager getInstance() 
	{
		return instance;
	}
	
	public interface OnEventInfoRetrievalListener extends BaseListener 
	{
		public void onEventInfoRetrievalSucceeded(Event eventInfo);

		public void onEventInfoRetrievalFailed();
	}
	
	public interface OnEventItemRetrievalListener extends BaseListener 
	{
		public void onEventItemRetrievalFailed();

		void onEventItemRetrievalSucceeded(EventItems eventItems);
	}
	
	public interface OnDeviceIdWithEventsRetrievalListener extends BaseListener
	{
		void onDeviceIdWithEventsRetrievalFailed();

        void onDeviceIdWithEventsRetrievalSucceeded(ArrayList<String> deviceIds);
	}
	
	public interface OnEventDeleteListener extends BaseListener
	{
		void onEventDeleteSucceeded();
		void onEventDeleteFailed();
	}

	public interface OnEventUpdateListener extends BaseListener 
	{
		void onEventUpdateSucceeded(String controlCode);

		void onEventUpdateFailed();
	}
	
	public interface OnEventsPostListener extends BaseListener
	{
		void onEventPostFailed();

		void onEventPostSucceeded();
		
	}

	/**
	 * Public, so instances can also be created outside init; each one gets its own
	 * EventsRequestHandler.
	 */
	public EventsManager()
	{
		service = new EventsRequestHandler();
	}
	
	public void retrieveEventInfo(String code, OnEventInfoRetrievalListener listener)
	{
		String tag = generateId();
		service.getEventInfo(tag, code, listener);	
	}
	
	public void retrieveEventList(OnEventItemRetrievalListener listener)
	{			
		String tag = generateId();
		service.getEventList(tag, listener);	
	}
	
	public void retrieveDeviceIdWithEvents(String deviceId, OnDeviceIdWithEventsRetrievalListener listener)
    {
        String tag = generateId();
        service.getDeviceIdsWithEvents(tag, deviceId, listener);   
    }
	
	/**
	 * The filters are passed on as plain strings, not the Event enums; a caller starting from an
	 * enum gets the wire text from getValue.
	 */
	public void retrieveEventListBySrcTypeAndEventType(String srcType,
		String type, OnEventItemRetrievalListener listener) 
	{
		String requestId = generateId();
		service.getFilteredEventList(requestId, srcType, type, listener);
	}

	public void postEventInfo(Event event, OnEventsPostListener listener)
	{			
		String tag = generateId();
		service.postEvent(tag, event, listener);	
	}
	
	public void deleteEventInfo(String id, OnEventDeleteListener listener)
	{			
		String tag = generateId();
		service.deleteEvent(tag, id, listener);	
	}
	
	public void updateEventInfo(Event event, OnEventUpdateListener listener)
	{			
		String tag = generateId();
		service.updateEvent(tag, event, listener);	
	}


}
