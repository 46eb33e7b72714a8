/*
 * Shows a full-screen, looping video in a non-cancelable dialog, driven by three string commands
 * that onActivityCreate registers in functionList and sendStringData dispatches. start builds the
 * layout, stop dismisses it and clears the view references, and setProgress updates the bar and
 * caption. The stored progress and caption survive stop, so a later start shows them at once.
 * onPause saves the playback position, and onResume restarts and seeks to it while a dialog is
 * open.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calrevia.sdkbase.define.AbstractActivity;
import com.calrevia.sdkbase.util.DrawableUtils;
import com.calrevia.sdkbase.util.JoyLogger;

public class VideoPlayer extends AbstractActivity {
	private static final String START  = "video_start";
	private static final String STOP   = "video_stop";
	private static final String SET_PROGRESS  = "video_set_progress";

	private Dialog dialog;
	private VideoView videoView;
	private ProgressBar progressBar;
	/**
	 * Fraction of the bar to fill, multiplied by the bar's maximum, so 0.25 fills 25 of a default
	 * 100.
	 */
	private float progress = 0;
	private TextView textView;
	private String text = "";
	private int playbackPosition;
	/**
	 * Set only once the video is prepared; until then the mute button does nothing.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	public void onActivityCreate(Context context) {
		functionList.add(START);
		functionList.add(STOP);
		functionList.add(SET_PROGRESS);
	}

	@Override
	public void sendStringData(Activity activity, String key, String data) {
		if (START.equals(key)){
			start(activity,data);
		} else if (STOP.equals(key)){
			stop();
		}else if (SET_PROGRESS.equals(key)){
			setProgress(data);
		}
	}

	@Override
	public void sendBytesData(Activity activity, String key, byte[] data) {

	}

	private void setProgress(String str) {
		try {
			// Expects "fraction,caption": "0.5,Loading" sets 0.5 and "Loading", and "0.5,a,b"
			// keeps only "a". With no comma, progress is already stored when split[1] throws, so
			// the caption and views stay unchanged; a non-number changes nothing.
			String[] split = str.split(",");
			progress = Float.parseFloat(split[0]);
			text = split[1];

			if (progressBar != null) {
				progressBar.setProgress((int) (progressBar.getMax() * progress));
			}
			if (textView != null) {
				textView.setText(text);
			}
		} catch (Exception e) {
			JoyLogger.e(VideoPlayer.class, "setProgress error:" + e.getLocalizedMessage());
		}
	}

	private void start(Activity activity,String url){
		// A dialog left by an earlier start is closed first, so stop can reach the new one.
		stop();
		RelativeLayout root = new RelativeLayout(activity);
		// -1 is MATCH_PARENT for both width and height.
		root.setLayoutParams(new WindowManager.LayoutParams(-1,-1));

		videoView = new VideoView(activity);
		videoView.setLayoutParams(new WindowManager.LayoutParams(-1,-1));
		videoView.setVideoURI(Uri.parse(url));
		root.addView(videoView);

		ImageView btn = new ImageView(activity);
		Drawable drawable = activity.getResources().getDrawable(R.drawable.mute);
		btn.setImageDrawable(DrawableUtils.newSelectedDrawable(activity.getResources().getDrawable(R.drawable.play), drawable));
		RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(btnParam);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mediaPlayer == null) return;

				// Selected means muted: the first tap sets the volume to zero, the next restores
				// full volume.
				btn.setSelected(!btn.isSelected());
				if (btn.isSelected()) {
					mediaPlayer.setVolume(0f, 0f);
				} else{
					mediaPlayer.setVolume(1f, 1f);
				}
			}
		});
		root.addView(btn);

		// Looks up the platform horizontal bar style by name; without it ProgressBar draws a
		// spinner.
		int styleId = activity.getResources().getIdentifier("progressBarStyleHorizontal", "attr", "android");
		progressBar = new ProgressBar(activity,null,styleId);
		RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressBar.setLayoutParams(progressParam);
		progressBar.setProgress((int)(progressBar.getMax() * progress));
		root.addView(progressBar);

		textView = new TextView(activity);
		RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Measured with unspecified specs before layout so the caption can sit 15 pixels above the
		// bar.
		progressBar.measure(0, 0);
		textParam.bottomMargin = progressBar.getMeasuredHeight() + 15;
		textView.setTextSize(20);
		textView.setTextColor(activity.getResources().getColor(android.R.color.white));
		textView.setLayoutParams(textParam);
		root.addView(textView);
		textView.setText(text);

		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back does not close the dialog; only the stop command does.
		dialog.setCancelable(false);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.dimAmount = 0f;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.black);
		dialog.show();

		// Looping is set on the prepared player, and the player is kept for muting.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mPlayer) {
				mediaPlayer = mPlayer;
				mPlayer.setLooping(true);
			}
		});
		videoView.start();
	}

	private void stop(){
		// Does nothing without a dialog; clearing videoView makes onResume and onPause skip until
		// the next start.
		if (dialog != null) {
			dialog.dismiss();
			videoView = null;
			dialog = null;
			playbackPosition = 0;
			mediaPlayer = null;
		}
	}

	@Override
	public void onResume() {
		if (dialog != null && videoView != null) {
			videoView.start();
			JoyLogger.i(VideoPlayer.class,"onResume video duration:" + playbackPosition);
			// The playback position in ms saved by onPause.
			videoView.seekTo(playbackPosition);
		}
	}

	@Override
	public void onPause() {
		if (dialog != null && videoView != null){
			playbackPosition = videoView.getCurrentPosition();
			JoyLogger.i(VideoPlayer.class,"onPause video duration:" + playbackPosition);
		}
	}

	@Override
	public String getSDKConfig(String key, String defaultValue) {
		return null;
	}
}
