/*
 * Singleton, created eagerly, that forwards background-music, status and highlight-generation
 * requests to a HighlightsApiClient under a tag from generateId, and reports back through the
 * listener interfaces here. Background music is not returned directly: setBackgroundMusicSource
 * stores a response, and getBackgroundMusicList reads from it afterwards.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HighlightsManager extends BaseManager
{
	private static HighlightsManager instance = new HighlightsManager();
	private HighlightsApiClient service;

	private BackgroundMusicResponse backgroundMusicSource;

	/**
	 * Status values passed to both the status and the generation listeners; the JSON strings match
	 * the constant names.
	 */
	public enum HighlightStatus
	{
		@Expose
		@SerializedName("NOT_RUNNING")
		NOT_RUNNING,

		@Expose
		@SerializedName("ALREADY_RUNNING")
		ALREADY_RUNNING,

		@Expose
		@SerializedName("STARTED")
		STARTED,

		@Expose
		@SerializedName("NOT_ENABLED")
		NOT_ENABLED

	}

	public interface BackgroundMusicListener extends BaseListener
	{
		public void onBackgroundMusicRetrievalSucceeded();

		public void onBackgroundMusicRetrievalFailed(int code, ErrorResponse response);
	}

	public interface HighlightStatusListener extends BaseListener
	{
		public void onHighlightStatusRetrievalSucceeded(HighlightStatus status);

		public void onHighlightStatusRetrievalFailed(int code, ErrorResponse response);
	}

	public interface HighlightGenerationListener extends BaseListener
	{
		public void onHighlightGenerationSucceeded(HighlightStatus status);

		public void onHighlightGenerationFailed(int code, ErrorResponse response);
	}

	private HighlightsManager()
	{
		service = new HighlightsApiClient();
	}

	public static HighlightsManager getInstance()
	{
		return instance;
	}

	/**
	 * Returns null until setBackgroundMusicSource has stored a response; otherwise it reads the
	 * list from that response on each call.
	 */
	public List<BackgroundMusic> getBackgroundMusicList()
	{
		if (backgroundMusicSource == null)
			return null;
		else
			return backgroundMusicSource.getBackgroundMusic();
	}

	/**
	 * Package-private, so only code in this package can replace the stored response; passing null
	 * makes getBackgroundMusicList return null again.
	 */
	void setBackgroundMusicSource(BackgroundMusicResponse payload)
	{
		this.backgroundMusicSource = payload;
	}

	public void retrieveBackgroundMusic(BackgroundMusicListener listener)
	{
		String tag = generateId();
		service.fetchBackgroundMusic(tag, listener);
	}

	public void retrieveStatus(HighlightStatusListener listener)
	{
		String tag = generateId();
		service.fetchHighlightStatus(tag, listener);
	}

	public void generateHighlights(Highlight highlightPayload, HighlightGenerationListener listener)
	{
		String tag = generateId();
		service.generateHighlight(tag, highlightPayload, listener);
	}
}
