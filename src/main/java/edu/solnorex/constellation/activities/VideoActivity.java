/*
 * Plays the video at the path in the required videoUrl extra in a VideoView with an attached
 * MediaController, and starts playback as soon as the activity is created.
 */
package edu.solnorex.constellation.activities;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import edu.solnorex.constellation.R;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class VideoActivity extends ConstellationActivity {
	public static final String VIDEO_URL = "videoUrl";

	@InjectView(R.id.videoView)
	private VideoView videoView;

	@InjectExtra(VIDEO_URL)
	private String videoPath;

	/* (non-Javadoc)
	 * @see edu.solnorex.constellation.activities.ConstellationActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_activity);

		videoView.setVideoPath(videoPath);

		final MediaController mediaController = new MediaController(this);
		// Anchoring to the video view positions the controller's playback bar relative to it.
		mediaController.setAnchorView(videoView);

		videoView.setMediaController(mediaController);

		videoView.start();
	}
}
