/*
 * Lists one month's audio items fetched as JSON and plays a chosen item through a single
 * MediaPlayer, with play/pause, five-second skips and a seek bar. onCreateView wires the views,
 * creates the player, registers the listeners, then queues a Volley request whose response fills
 * the audios list that the adapter renders. Playback begins in onPrepared callbacks, and each one
 * posts progressUpdater, which reads the player's position every 100 ms to update the elapsed text
 * and the seek bar. The skip buttons read and write the currentPosition and duration fields, and
 * pausedPosition decides whether Play resumes or loads the first visible row. onDestroy removes
 * the polling callback before it releases the player.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.melrevel.R;
import com.melrevel.Util.App;
import com.melrevel.model.Audio;

import app.adapter.AudioListAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioFragment extends Fragment {

	/**
	 * Built over the same audios list, so adding to audios and then calling notifyDataSetChanged
	 * is enough to show new rows.
	 */
	private AudioListAdapter adapter;
	private ListView listView;
	private List<Audio> audios = new ArrayList<>();

	private ImageButton backwardButton;
	private ImageButton forwardButton;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView songNameView;
	private TextView startTimeView;
	private TextView songTimeView;

	private SeekBar seekBar;

	/**
	 * Skip distances are in milliseconds: 5 * 1000 = 5000, so each press of forward or backward
	 * moves five seconds.
	 */
	private static int backStep = 5 * 1000;
	private static int forwardStep = 5 * 1000;
	/**
	 * Playback position in ms, refreshed on prepare, on resume and by progressUpdater; as a static
	 * field it is shared by every instance of this fragment.
	 */
	private static int currentPosition;
	/**
	 * Track length in ms, 0 until a track is prepared; with 0 the forward check currentPosition +
	 * 5000 <= 0 fails, so forward does nothing before playback.
	 */
	private static int duration = 0;
	/**
	 * Set to 1 once the seek bar's max has been taken from a track's duration, so the Play paths
	 * set the range only when no track has set it yet.
	 */
	private int seekMaxSet = 0;
	private MediaPlayer player;
	/**
	 * Position in ms saved by pausePlayback; 0 makes Play load a URL from the list instead of
	 * resuming the current track.
	 */
	private int pausedPosition = 0;
	/**
	 * new Handler() binds to the Looper of the thread that builds the fragment, and
	 * progressUpdater runs on that thread when it touches the views.
	 */
	private Handler handler = new Handler();

	RelativeLayout mainContent, loadingLayout;
	TextView greetTitle, greetName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater lf = LayoutInflater.from(getActivity());
		View result = lf.inflate(R.layout.fragment_audio, container, false);

		// The loading layout stays up and the main content stays hidden until the request either
		// answers or fails; both paths call showContent.
		loadingLayout = result.findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.VISIBLE);

		mainContent = result.findViewById(R.id.main_content);
		mainContent.setVisibility(View.GONE);

		// These two views are in the host activity's layout, not the fragment's, so they are
		// looked up through getActivity().
		greetName = getActivity().findViewById(R.id.greet_name);
		greetName.setText(" Audio");

		greetTitle = getActivity().findViewById(R.id.greet_title);
		greetTitle.setText("Rhapsody");

		backwardButton = result.findViewById(R.id.btnBackward);
		forwardButton = result.findViewById(R.id.btnForward);
		playButton = result.findViewById(R.id.btnPlay);
		pauseButton = result.findViewById(R.id.btnPause);

		songNameView = result.findViewById(R.id.txtSname);
		startTimeView = result.findViewById(R.id.txtStartTime);
		songTimeView = result.findViewById(R.id.txtSongTime);

		TextView textView = result.findViewById(R.id.txtVw1);

		// One player serves every track; a row tap resets it before setting a new source.
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);


		seekBar = result.findViewById(R.id.sBar);
		seekBar.setClickable(false);

		// Pause stays disabled until some path has started playback.
		pauseButton.setEnabled(false);

		listView = result.findViewById(R.id.list);

		adapter = new AudioListAdapter(getActivity(), audios);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedPosition(position);

				// Title and URL come from the tapped row's views rather than from audios, so they
				// rely on the row layout having title and txturl views.
				TextView titleView = view.findViewById(R.id.title);
				songNameView.setText(titleView.getText().toString());

				TextView urlView = view.findViewById(R.id.txturl);
				String url = urlView.getText().toString();

				ImageView imageView = view.findViewById(R.id.pic);

				// reset() returns the player to its idle state; setDataSource is only legal there,
				// so switching tracks without it would throw IllegalStateException.
				player.reset();

				try {
					player.setDataSource(url);
					// prepareAsync() returns at once, so a slow stream does not block the UI thread;
					// the track starts in onPrepared, once it is ready.
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							player.start();
							player.seekTo(0);

							// Duration and position are read only after start(), inside
							// onPrepared, because they are only valid once preparation has
							// finished.
							duration = player.getDuration();
							currentPosition = player.getCurrentPosition();

							// a newly chosen track sets the seek bar's range to its own duration
							seekMaxSet = 0;
							if (seekMaxSet == 0) {
								seekBar.setMax(duration);
								seekMaxSet = 1;
							}

							// Worked example: duration 185000 ms gives toMinutes 3 and toSeconds
							// 185 − 180 = 5, shown as "3:5 m"; seconds are not zero-padded.
							songTimeView.setText(String.format("%d:%d m", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(
									duration))));
							startTimeView.setText(String.format("%d:%d m", TimeUnit.MILLISECONDS.toMinutes(currentPosition), TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(
									TimeUnit.MILLISECONDS.toMinutes(currentPosition))));

							seekBar.setProgress(currentPosition);
							seekBar.setProgress(currentPosition);
							// Starts the 100 ms polling loop that keeps the elapsed time and the
							// seek bar moving.
							handler.postDelayed(progressUpdater, 100);

							// Once audio is playing, Play is hidden and Pause is shown and
							// enabled.
							pauseButton.setEnabled(true);
							playButton.setEnabled(false);
							playButton.setVisibility(View.GONE);
							pauseButton.setVisibility(View.VISIBLE);
						}
					});
					// setDataSource can throw IOException for an unreadable URL, which is caught
					// below and only printed.
					player.prepareAsync();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pausePlayback(v);
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				// The buttons swap at once, before any asynchronous preparation has finished.
				pauseButton.setEnabled(true);
				playButton.setEnabled(false);
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);

				Log.e("Player Length on Play", String.valueOf(pausedPosition));
				// pausedPosition 0 means nothing has been paused yet; getChildAt(0) is the first
				// visible row of the ListView, which after scrolling is not necessarily
				// audios.get(0).
				if (pausedPosition == 0) {
					try {

						View view = listView.getChildAt(0);
						TextView urlView = view.findViewById(R.id.txturl);
						String audioUrl = urlView.getText().toString();
						Log.e("SPEAK AUDIO", audioUrl);

						player.setDataSource(audioUrl);
						// as for a chosen row: prepared off the UI thread, started in onPrepared
						player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								player.start();

								duration = player.getDuration();
								currentPosition = player.getCurrentPosition();


								// This path keeps an existing seek bar range and only sets one
								// when no track has set it yet.
								if (seekMaxSet == 0) {
									seekBar.setMax(duration);
									seekMaxSet = 1;
								}

								songTimeView.setText(String.format("%d:%d m", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(
										duration))));
								startTimeView.setText(String.format("%d:%d m", TimeUnit.MILLISECONDS.toMinutes(currentPosition), TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(
										TimeUnit.MILLISECONDS.toMinutes(currentPosition))));

								seekBar.setProgress(currentPosition);
								seekBar.setProgress(currentPosition);
								handler.postDelayed(progressUpdater, 100);
							}
						});
						player.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}


				} else {
					// Resume path: the player is already prepared, so it seeks to the saved
					// position and starts at once, with no onPrepared step.
					player.seekTo(pausedPosition);
					player.start();

					duration = player.getDuration();
					currentPosition = player.getCurrentPosition();


					if (seekMaxSet == 0) {
						seekBar.setMax(duration);
						seekMaxSet = 1;
					}


					songTimeView.setText(String.format("%d:%d m", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(
							duration))));
					startTimeView.setText(String.format("%d:%d m", TimeUnit.MILLISECONDS.toMinutes(currentPosition), TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(
							TimeUnit.MILLISECONDS.toMinutes(currentPosition))));

					seekBar.setProgress(currentPosition);
					seekBar.setProgress(currentPosition);
					handler.postDelayed(progressUpdater, 100);
				}


			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Shows the buffered part as secondary progress; percent / 100.0 is a double
				// division, so 40 on a 200000 ms track gives 80000 instead of truncating to 0.
				seekBar.setSecondaryProgress((int) (mp.getDuration() * (percent / 100.0)));
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forward seeks only if the target stays within the track: at 178000 of 180000,
				// 183000 > 180000, so the position is left as it is.
				if ((currentPosition + forwardStep) <= duration) {
					currentPosition = currentPosition + forwardStep;
					player.seekTo(currentPosition);
				}
				// Both skip buttons re-enable Play, even when the position did not change.
				if (!playButton.isEnabled()) {
					playButton.setEnabled(true);
				}
			}
		});

		backwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Backward seeks only to a target strictly above 0: at 5000, 5000 − 5000 = 0 fails
				// the test, so the position is left as it is rather than going to the start.
				if ((currentPosition - backStep) > 0) {
					currentPosition = currentPosition - backStep;
					player.seekTo(currentPosition);
				}
				if (!playButton.isEnabled()) {
					playButton.setEnabled(true);
				}
			}
		});


		// "MM" gives the two-digit month of the device clock, which is sent as the month query
		// parameter.
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		String currentMonth = monthFormat.format(new Date());

		String url = "https://backend2.dailyreader.example/api-audio/?month=" + currentMonth;
		JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Content is revealed before parsing, so the list area shows even if every item
				// fails to parse.
				showContent();

				// Parsing json
				for (int i = 0; i < response.length(); i++) {
					// Each item is parsed in its own try, so an item missing a key is skipped and
					// the rest are still added.
					try {
						JSONObject item = response.getJSONObject(i);

						Audio audio = new Audio();
						audio.setTitle(item.getString("title"));
						audio.setThumbnailUrl(item.getString("photo_link"));
						audio.setDate(item.getString("formated_date"));
						audio.setUrl(item.getString("url"));
						// setDate receives "formated_date" while setToday receives the raw "date"
						// field.
						audio.setToday(item.getString("date"));

						// adding audio to the list
						audios.add(audio);


					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// notifying list adapter about data changes
				// so that it renders the list view with updated data
				adapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("AudioFrag", "Error: " + error.getMessage());
				// On failure the content is revealed anyway and the list stays empty.
				showContent();
			}
		});

		// The request is sent through the app's shared queue; Volley delivers responses on the
		// main thread, which the adapter updates require.
		App.getInstance().addToRequestQueue(request);

		return result;
	}

	@Override
	public void onDestroy() {
		// Stops the progress loop and frees the player's native resources when the fragment is destroyed.
		handler.removeCallbacks(progressUpdater);
		player.release();
		super.onDestroy();
		showContent();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	  Method to display App content and hide loading layout
	 */
	private void showContent() {
		mainContent.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Saves the paused position so the next Play press resumes from there instead of reloading a
	 * URL.
	 */
	private void pausePlayback(View v) {
		player.pause();
		pausedPosition = player.getCurrentPosition();
		Log.e("Player Length", String.valueOf(pausedPosition));
		pauseButton.setEnabled(false);
		playButton.setEnabled(true);
		playButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Re-posts itself every 100 ms until onDestroy removes it; pausing leaves the loop running, so
	 * the shown position simply stays constant.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			currentPosition = player.getCurrentPosition();
			// Elapsed time here uses a different format from the prepare paths: 185000 ms shows as
			// "3 min, 5 sec".
			startTimeView.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(currentPosition), TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(
							TimeUnit.MILLISECONDS.toMinutes(currentPosition))));
			seekBar.setProgress(currentPosition);
			handler.postDelayed(this, 100);
		}
	};

}
