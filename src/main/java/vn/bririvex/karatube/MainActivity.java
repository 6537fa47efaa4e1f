/*
 * Runs a full-screen karaoke player that plays the head of the shared SongQueue, or a configured
 * default video while the queue is empty. Stream URLs are resolved either by a ChoiceListView or
 * by StreamLoadTask, depending on the config's streamSource. A SocketServer posts remote commands
 * into the Handler, so queue edits, playback control, the header loop, the score animation and
 * timeouts all run in order on the main thread. Each load captures queueVersion, and a result is
 * dropped if the version has moved on or advanceQueue has cleared loading. Songs with a separate
 * audio stream are first saved to the app folder by MediaDownloadTask, then played as merged video
 * and audio sources.
 */
package vn.bririvex.karatube;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.stream.format.StreamFormat;
import vn.bririvex.karatube.network.HttpClientFactory;
import vn.bririvex.karatube.network.StreamInfo;
import vn.bririvex.karatube.download.DownloadListener;
import vn.bririvex.karatube.download.DownloadRequest;
import vn.bririvex.karatube.download.Downloader;
import vn.bririvex.karatube.data.SongRepository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity implements SurfaceHolder.Callback, Player.EventListener, DownloadListener {

	/**
	 * Parent of the overlay views; it is re-laid out and invalidated after each overlay text
	 * change.
	 */
	private View rootLayout;
	private View headerView;
	private StrokeTextView headerText;
	private ImageView headerIcon;
	private View scoreView;
	private TextView scoreLabel;
	private StrokeMessageView messageView;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private String volumeLabel;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private SimpleExoPlayer player;
	/**
	 * Set only on deliberate exits; onDestroy then kills the whole process instead of just
	 * finishing.
	 */
	private boolean exiting;
	/**
	 * True while a load is in flight; advanceQueue clears it so late callbacks from the old load
	 * do nothing.
	 */
	private boolean loading;
	private boolean paused;
	/**
	 * Armed by preparePlayer so that the first STATE_READY, and only that one, calls
	 * onSongStarted.
	 */
	private boolean startPending;
	/**
	 * Set by onPause when it tore down a playing player; onResume then replays the interrupted
	 * song.
	 */
	private boolean resumePending;
	/**
	 * While the score overlay runs, remote and key commands that would change the song are
	 * ignored.
	 */
	private boolean scoreShowing;
	private boolean permissionsGranted;
	/**
	 * URLs kept for surfaceCreated, which prepares the player once a hidden surface becomes
	 * visible.
	 */
	private String pendingVideoUrl;
	private String pendingAudioUrl;
	private AudioManager audioManager;
	private int maxVolume;
	private int volume;
	/**
	 * Incremented before every new load; loads compare their captured copy with it to detect that
	 * they are stale.
	 */
	private int queueVersion;
	private SocketServer remoteServer;
	private OkHttpClient okHttpClient;
	private OkHttpDataSourceFactory dataSourceFactory;
	private Downloader downloader;
	private MediaDownloadTask downloadTask;
	private DiscoveryResponder discoveryResponder;
	/**
	 * Single dispatch point for remote commands (what 2 to 20, sent by SocketServer) and internal
	 * timers (1001 to 1009). Runs on the main thread, so queue and player access is never
	 * concurrent here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A plain registration appends the song; what 3 inserts it right after the playing
			// song.
			case 2:
				updateQueue((SongInfo) msg.obj, false);
				break;
			case 3:
				updateQueue((SongInfo) msg.obj, true);
				break;
			case 4:
				if (!scoreShowing) {
					resumePlayback();
				}
				break;
			case 5:
				if (!scoreShowing) {
					pausePlayback();
				}
				break;
			case 6:
				if (!scoreShowing) {
					advanceQueue();
				}
				break;
			case 7:
				// Queue index 0 is the song now playing, so remote positions are shifted by one;
				// arg1 2 swaps queue entries 3 and 2, moving that song up one place, and arg1 0 is
				// already first in line.
				if (msg.arg1 > 0) {
					SongQueue.getInstance().swap(msg.arg1 + 1, msg.arg1);
					updateQueueView();
				}
				break;
			case 8:
				// Passes queue index arg1 + 1 to moveToFront, with the same off-by-one shift as
				// the swap; arg1 0 is left alone.
				if (msg.arg1 > 0) {
					SongQueue.getInstance().moveToFront(msg.arg1 + 1);
					updateQueueView();
				}
				break;
			case 9:
				// The bounds keep the index between 1 and size - 1, so the playing head is never
				// removed; with size 4, arg1 0 to 2 removes entries 1 to 3.
				if (SongQueue.getInstance().size() > 1 && msg.arg1 >= 0
						&& msg.arg1 < SongQueue.getInstance().size() - 1) {
					SongQueue.getInstance().removeAt(msg.arg1 + 1);
					updateQueueView();
				}
				break;
			case 12:
				volumeUp();
				break;
			case 13:
				volumeDown();
				break;
			case 15:
				if (!scoreShowing) {
					restartSong();
				}
				break;
			case 20:
				if (remoteServer != null)
					remoteServer.broadcastText(FavoriteStore.getInstance().buildText());
				break;
			case 1003:
				getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
				break;
			case 1004:
				// score animation: count up to arg2, hold it, then hide it with arg1 == 0
				if (msg.arg1 >= 50) {
					scoreLabel.setText(String.valueOf(msg.arg1));
					handler.sendMessageDelayed(
							msg.arg1 < msg.arg2 ? handler.obtainMessage(1004, msg.arg1 + 1, msg.arg2)
									: handler.obtainMessage(1004, 1, msg.arg2),
							msg.arg1 < msg.arg2 ? 100 : 1000);
				}
				if (msg.arg1 == 1) {
					handler.sendMessageDelayed(handler.obtainMessage(1004, 0, msg.arg2), 8000);

				}
				if (msg.arg1 == 0) {
					scoreShowing = false;
					scoreView.setVisibility(View.GONE);
					playCurrentSong();
				}
				break;
			case 1006:
				if (!SongQueue.getInstance().isEmpty()) {
					int pos = getPosition();
					int duration = getDuration();
					// pos is -1 when there is no player. In the first 20 seconds the current title
					// is shown; after that the header is hidden unless the song is near its end.
					if (pos < 0 || pos >= 20000) {
						// announce the next song during the last 25 seconds
						if (pos > 0 && duration > 0 && (pos + 25000) >= duration) {
							SongInfo song = SongQueue.getInstance().getNext();
							if (song != null) {
								String text = song.title;
								if (!AppUtils.isBlank(song.artist) && !song.artist.equals("-"))
									text = text + " - " + song.artist;
								showHeader(text.toUpperCase(), R.drawable.ic_action_next_header);
								handler.sendMessageDelayed(handler.obtainMessage(1006, 0, 0), 5000);
								return;
							} else {
								// No next song is queued, so the header asks the user to pick one.
								showHeader(getString(R.string.please_select_song), 0);
								handler.sendMessageDelayed(handler.obtainMessage(1006, 0, 0), 5000);
								return;
							}
						}
						if (headerView.getVisibility() == View.VISIBLE) {
							headerView.setVisibility(View.INVISIBLE);
						}
					} else {
						SongInfo song = SongQueue.getInstance().getCurrent();
						if (song != null) {
							String text = song.title;
							if (!AppUtils.isBlank(song.artist) && !song.artist.equals("-"))
								text = text + " - " + song.artist;
							showHeader(text.toUpperCase(), R.drawable.ic_action_play_header);
						}
					}
				} else {
					showHeader(getString(R.string.please_select_song), 0);
				}
				// Every pass re-posts 1006 after 5 seconds; showError and startNextSong break the
				// loop by removing it.
				handler.sendMessageDelayed(handler.obtainMessage(1006, 0, 0), 5000);
				break;
			case 1007:
				clearMessage();
				break;
			case 1008:
				advanceQueue();
				break;
			case 1009:
				// playback did not start in time
				if (!isPlaying()) {
					showError(10002);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window flags are set before super.onCreate so the window starts full-screen with the
		// screen kept on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		rootLayout = findViewById(R.id.layoutRoot);
		surfaceView = findViewById(R.id.defaultSurfaceView);
		headerView = findViewById(R.id.header);
		headerText = findViewById(R.id.headerText);
		headerIcon = findViewById(R.id.headerIcon);
		scoreView = findViewById(R.id.viewScore);
		scoreLabel = findViewById(R.id.lblScore);
		messageView = findViewById(R.id.lblMessage);
		progressBar = findViewById(R.id.progressBar);
		volumeLabel = getString(R.string.volume);
		queueVersion = 0;
		permissionsGranted = false;
		// Storage access is needed for the app folder and the downloaded audio files; on API
		// levels below M the permissions are granted at install time, so the config load starts at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permission1 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int permission2 = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE }, 200);
			} else {
				permissionsGranted = true;
				new ConfigLoadTask().execute();
			}
		} else {
			permissionsGranted = true;
			new ConfigLoadTask().execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 200) {
			// Both permissions must be granted, in the order requested; any denial or cancellation
			// (an empty result array) closes the activity.
			if (grantResults != null && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED)
				new ConfigLoadTask().execute();
			else
				finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (remoteServer != null)
			remoteServer.shutdown();
		if (discoveryResponder != null)
			discoveryResponder.shutdown();
		// Pending timers are removed before the handler is dropped, so no delayed message reaches
		// a destroyed activity.
		handler.removeMessages(1009);
		handler.removeMessages(1008);
		handler.removeMessages(1007);
		handler.removeMessages(1006);
		handler.removeMessages(1001);
		handler.removeMessages(1002);
		handler.removeMessages(1000);
		handler.removeMessages(1003);
		// Deletes the downloaded audio files so they do not outlive the session.
		clearCache(new File(ThisApplication.appFolder));
		handler = null;
		if (exiting)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumePending) {
			resumePending = false;
			// playCurrentSong dequeues first: queue the interrupted song again so it is replayed
			if (!SongQueue.getInstance().isEmpty())
				SongQueue.getInstance().insertNext(SongQueue.getInstance().peek());
			playCurrentSong();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The player is fully released rather than paused; onResume rebuilds it through
		// playCurrentSong.
		if (isPlaying()) {
			resumePending = true;
			releasePlayer();
		}
		// appFolder is set only after the config path runs, so the cache is touched only once
		// permissions are known to be granted.
		if (permissionsGranted) {
			clearCache(new File(ThisApplication.appFolder));
		}
	}

	/**
	 * Deletes only the top-level files whose path ends with the suffix that MediaDownloadTask
	 * gives its output files. A missing or unreadable folder makes listFiles return null, and then
	 * nothing happens.
	 */
	private void clearCache(File dir) {
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.getAbsolutePath().endsWith(JNI.getInstance().f14())) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Prepares the app folder, favorites, HTTP stack, player, volume state, the SocketServer on
	 * port 6789 and the discovery responder, then starts the default video. If a server fails to
	 * open its socket, its field stays null, and every broadcast call checks for that.
	 */
	private void run() {
		ThisApplication.appFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/vn.bririvex.karatube";
		File dir = new File(ThisApplication.appFolder);
		if (!dir.exists()) {
			dir.mkdir();
		} else {
			clearCache(dir);
		}
		// The trailing slash is added after mkdir so later code can build paths by appending a
		// file name directly.
		ThisApplication.appFolder = ThisApplication.appFolder + "/";
		FavoriteStore.getInstance().loadFromFile();
		okHttpClient = HttpClientFactory.create();
		String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36";
		dataSourceFactory = new OkHttpDataSourceFactory(okHttpClient, userAgent);
		player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector());
		player.setPlayWhenReady(true);
		player.addListener(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		try {
			remoteServer = new SocketServer(6789, handler);
			remoteServer.start();
		} catch (IOException e) {
		}
		try {
			discoveryResponder = new DiscoveryResponder();
			discoveryResponder.start();
		} catch (IOException e) {
		}
		downloader = new Downloader(1);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Bumping the version first means the default-video load is current from the start.
		queueVersion++;
		if (ThisApplication.CURRENT_CONFIG.streamSource == 0)
			loadVideo(ThisApplication.CURRENT_CONFIG.defaultVideoId);
		else
			new StreamLoadTask().execute(ThisApplication.CURRENT_CONFIG.defaultVideoId);
	}

	public void alert() {
		OutputStreamWriter out = new OutputStreamWriter(System.out);
		try {
			out.close();
		} catch (IOException e) {
		}
		// The dialog cannot be dismissed except through OK, which marks exiting so onDestroy kills
		// the process.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.app_name).setMessage(R.string.not_support);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				exiting = true;
				finish();
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Rebuilds the HTTP data source and a fresh player for each song. A non-empty audioUrl is a
	 * local file path: it is read through DefaultDataSourceFactory and merged with the remote
	 * video so both play in sync. A 1009 timeout fires after 20 seconds if playback has not
	 * started, and any exception skips to the next song through showError.
	 */
	public void preparePlayer(String videoUrl, String audioUrl) {
		try {
			// resolve IPv4 addresses only
			okHttpClient = new OkHttpClient.Builder().dns(new Dns() {
				@Override
				public List<InetAddress> lookup(String host) throws UnknownHostException {
					if (host == null)
						throw new UnknownHostException("hostname == null");
					try {
						InetAddress[] addresses = InetAddress.getAllByName(host);
						List<InetAddress> list = new ArrayList<>();
						for (int i = 0; i < addresses.length; ++i) {
							InetAddress address = addresses[i];
							if (address instanceof Inet4Address)
								list.add(address);
						}
						return list;
					} catch (NullPointerException e) {
						UnknownHostException unknownHostException =
								new UnknownHostException("Broken system behaviour for dns lookup of " + host);
						unknownHostException.initCause(e);
						throw unknownHostException;
					}
				}
			}).build();
			String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36";
			dataSourceFactory = new OkHttpDataSourceFactory(okHttpClient, userAgent);
			// Armed before prepare so the first STATE_READY callback is not missed.
			startPending = true;
			player = ExoPlayerFactory.newSimpleInstance(this);
			player.setVideoSurface(surfaceHolder.getSurface());
			player.addListener(this);
			player.setPlayWhenReady(true);
			if (!AppUtils.isEmpty(audioUrl)) {
				ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
				DefaultDataSourceFactory fileDataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
				ExtractorMediaSource audioSource = new ExtractorMediaSource.Factory(fileDataSourceFactory).createMediaSource(Uri.parse(audioUrl));
				MergingMediaSource mediaSource = new MergingMediaSource(videoSource, audioSource);
				// The two true flags reset position and state so nothing carries over from an
				// earlier source.
				player.prepare(mediaSource, true, true);
			} else {
				ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
				player.prepare(videoSource, true, true);
			}
			surfaceView.requestLayout();
			surfaceView.invalidate();
			handler.sendMessageDelayed(handler.obtainMessage(1009), 20000);
		} catch (Exception e) {
			showError(10002);
		}
	}

	private void togglePlayback() {
		try {
			if (isPlaying())
				pausePlayback();
			else
				resumePlayback();
		} catch (Exception e) {
		}
	}

	private void restartSong() {
		// 1002 acts as a 3-second debounce against repeated restart commands.
		if (!handler.hasMessages(1002)) {
			handler.sendMessageDelayed(handler.obtainMessage(1002), 3000);
			if (!SongQueue.getInstance().isEmpty()) {
				// The head is inserted again right behind itself; advanceQueue then dequeues the
				// original, so the copy plays from the start.
				SongInfo songInfo = SongQueue.getInstance().peek();
				SongQueue.getInstance().insertNext(songInfo);
				// Removing 1001 clears advanceQueue's own debounce, which would otherwise block
				// the restart.
				handler.removeMessages(1001);
				advanceQueue();
			}
		}
	}

	private void clearMessage() {
		messageView.setText((String) null);
		rootLayout.requestLayout();
		rootLayout.invalidate();
	}

	private void volumeDown() {
		// The current volume is re-read each time because hardware keys can change it outside this
		// code; it is then clamped between 0 and maxVolume.
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume > 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --volume, 0);
		}
		showMessage(volumeLabel + " " + String.valueOf(volume));
	}

	private void volumeUp() {
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume < maxVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++volume, 0);
		}
		showMessage(volumeLabel + " " + String.valueOf(volume));
	}

	protected void showMessage(String msg) {
		messageView.setText(msg);
		rootLayout.requestLayout();
		rootLayout.invalidate();
		// Any earlier clear timer is dropped so the newest text stays for the full 3 seconds.
		handler.removeMessages(1007);
		handler.sendMessageDelayed(handler.obtainMessage(1007), 3000);
	}

	public void playUrls(String videoUrl, String audioUrl) {
		pendingVideoUrl = videoUrl;
		pendingAudioUrl = audioUrl;
		// After releasePlayer the surface is GONE, so this usually takes the else branch; making
		// the view visible creates a new surface, and surfaceCreated then calls preparePlayer with
		// the pending URLs.
		if (surfaceView.getVisibility() == View.VISIBLE) {
			if (surfaceHolder == null)
				surfaceHolder = surfaceView.getHolder();
			player.setVideoSurface(surfaceHolder.getSurface());
			preparePlayer(videoUrl, audioUrl);
		} else {
			surfaceView.getHolder().addCallback(this);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}

	private void showHeader(String msg, int iconResId) {
		// An icon id of 0 hides the icon and shows the text alone.
		if (iconResId == 0)
			headerIcon.setVisibility(View.INVISIBLE);
		else {
			headerIcon.setVisibility(View.VISIBLE);
			headerIcon.setBackgroundResource(iconResId);
		}
		headerText.setText(msg.toUpperCase());
		if (headerView.getVisibility() == View.INVISIBLE)
			headerView.setVisibility(View.VISIBLE);
		rootLayout.requestLayout();
		rootLayout.invalidate();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		preparePlayer(pendingVideoUrl, pendingAudioUrl);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	private void downloadUpdate(String url, String fileName) {
		// The update is saved into the app folder as fileName plus .apk; a stale file with that
		// name is deleted first so it cannot be mistaken for a finished download.
		String destPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/vn.bririvex.karatube/" + fileName + ".apk";
		File destFile = new File(destPath);
		if (destFile.exists())
			destFile.delete();
		final Uri downloadUri = Uri.parse(url);
		final Uri destinationUri = Uri.parse(destFile.getAbsolutePath());
		DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
				.setDestinationUri(destinationUri)
				.setPriority(DownloadRequest.DownloadPriority.HIGH)
				.setDownloadListener(this);
		downloader.add(downloadRequest);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle(R.string.update_app);
		// The dialog can only be closed through Cancel, which cancels every queued download; the
		// failure callback then dismisses it.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloader.cancelAll();
			}
		});
		progressDialog.show();
	}

	@Override
	public void onDownloadComplete(DownloadRequest request) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			String path = request.getDestinationUri().getPath();
			File file = new File(path);
			// The installer is started only if the file is present and hasOwnSignature confirms it
			// matches the installed app.
			if (file.exists() && hasOwnSignature(file)) {
				// install the downloaded update
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts the archive only if it names this package and its set of signing certificates equals
	 * the installed app's set; comparing them as sets ignores order. Any missing information
	 * returns false.
	 */
	private boolean hasOwnSignature(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName))
			return false;
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null)
				return false;
			return new HashSet<>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(getString(R.string.downloading) + " " + String.valueOf(progress) + "%");
		}
	}

	/**
	 * Resolves streams for a YouTube watch URL through a ChoiceListView. The default video is
	 * played from a single stream; other songs need an audio stream plus a video stream and go
	 * through MediaDownloadTask. When neither path works, it falls back to stream key 18.
	 */
	private void loadVideo(final String videoId) {
		progressBar.setVisibility(View.VISIBLE);
		String url = "https://youtube.com/watch?v=" + videoId;
		loading = true;
		ChoiceListView choiceList = new ChoiceListView(this) {
			@Override
			public void onStreamsLoaded(SparseArray<StreamInfo> streams) {
				// loading is checked again inside because advanceQueue can clear it, or a newer
				// load can start, while this result was on its way.
				if (loading) {
					try {
						if (streams != null) {
							if (!loading || loadVersion != queueVersion)
								return;
							boolean defaultVideo = ThisApplication.CURRENT_CONFIG.defaultVideoId.equals(videoId);
							if (defaultVideo) {
								// The video candidates are tried in a fixed order; a candidate is
								// skipped when its URL is empty or its parsed content length is 0.
								String url = null;
								if (streams.get(JNI.getInstance().f07() - 4) != null)
									url = streams.get(JNI.getInstance().f07() - 4).getUrl();
								if (AppUtils.isEmpty(url) || AppUtils.parseContentLength(url) == 0) {
									if (streams.get(JNI.getInstance().f07() - 5) != null)
										url = streams.get(JNI.getInstance().f07() - 5).getUrl();
								}
								if (AppUtils.isEmpty(url) || AppUtils.parseContentLength(url) == 0) {
									if (streams.get(JNI.getInstance().f07() - 6) != null)
										url = streams.get(JNI.getInstance().f07() - 6).getUrl();
								}
								if (!AppUtils.isEmpty(url)) {
									// The ratebypass parameter is appended only when the URL does
									// not already contain it.
									if (!url.contains("ratebypass"))
										url = url + "&ratebypass=yes";
									playUrls(url, null);
									handler.sendMessageDelayed(handler.obtainMessage(1006, 1, 0), 5000);
									return;
								}
							} else {
								String audioUrl = null;
								if (streams.get(JNI.getInstance().f07()) != null)
									audioUrl = streams.get(JNI.getInstance().f07()).getUrl();
								if (!AppUtils.isEmpty(audioUrl)) {
									int size = AppUtils.parseContentLength(audioUrl);
									// The audio must report a size between 1 byte and 50,000,000
									// bytes, or it is not downloaded and the fallback is tried.
									if (size > 0 && size < 50000000) {
										if (!audioUrl.contains("ratebypass"))
											audioUrl = audioUrl + "&ratebypass=yes";
										String videoUrl = null;
										if (streams.get(JNI.getInstance().f07() - 4) != null)
											videoUrl = streams.get(JNI.getInstance().f07() - 4).getUrl();
										if (AppUtils.isEmpty(videoUrl) || AppUtils.parseContentLength(videoUrl) == 0) {
											if (streams.get(JNI.getInstance().f07() - 5) != null)
												videoUrl = streams.get(JNI.getInstance().f07() - 5).getUrl();
										}
										if (AppUtils.isEmpty(videoUrl) || AppUtils.parseContentLength(videoUrl) == 0) {
											if (streams.get(JNI.getInstance().f07() - 6) != null)
												videoUrl = streams.get(JNI.getInstance().f07() - 6).getUrl();
										}
										if (!AppUtils.isEmpty(videoUrl)) {
											if (!videoUrl.contains("ratebypass"))
												videoUrl = videoUrl + "&ratebypass=yes";
											downloadTask = new MediaDownloadTask();
											downloadTask.execute(videoUrl, audioUrl);
											return;
										}
									}
								}
							}
							// Reached when the preferred paths found nothing usable; stream 18 is
							// played alone.
							if (streams.get(18) != null) {
								String videoUrl = streams.get(18).getUrl();
								if (!AppUtils.isEmpty(videoUrl)) {
									if (!videoUrl.contains("ratebypass"))
										videoUrl = videoUrl + "&ratebypass=yes";
									playUrls(videoUrl, null);
									handler.sendMessageDelayed(handler.obtainMessage(1006, 1, 0), 5000);
									return;
								}
							}
						}
						// Also reached when streams is null.
						showError(10002);
					} catch (Exception e) {
						showError(10002);
					}
				}
			}
		};
		choiceList.loadVersion = queueVersion;
		choiceList.load(url);
	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {

	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	/**
	 * Any playback error skips the song instead of retrying it.
	 */
	@Override
	public void onPlayerError(ExoPlaybackException playbackException) {
		showError(10002);
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		if (startPending && playbackState == Player.STATE_READY) {
			startPending = false;
			onSongStarted();
		}
		if (playbackState == Player.STATE_ENDED) {
			// Stopping with reset and hiding the surface before startNextSong leaves no stale
			// frame shown during the score or the next load.
			player.stop(true);
			hideVideo();
			startNextSong();
		}
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object o, int i) {

	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroupArray,
							 TrackSelectionArray trackSelectionArray) {

	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

	}

	@Override
	public void onSeekProcessed() {

	}

	/**
	 * Cancels the start timeout, the header loop and the 1001 debounce so that advanceQueue can
	 * run at once. An error while the queue is empty, meaning the default video failed, retries
	 * through 1008 after 5 seconds; otherwise it skips straight to the next song.
	 */
	private void showError(int errorCode) {
		handler.removeMessages(1009);
		handler.removeMessages(1006);
		handler.removeMessages(1001);
		// Read before any queue change, so it reflects what was playing when the error happened.
		boolean queueIsEmpty = SongQueue.getInstance().isEmpty();
		String msg = "Cố lỗi xảy ra, chuyển qua bài kế tiếp.";
		if (errorCode == 10002) {
			SongInfo songInfo = SongQueue.getInstance().getCurrent();
			if (songInfo != null) {
				String desc = songInfo.title + " - " + songInfo.artist;
				msg = "Lỗi phát bài hát " + desc + ", chuyển qua bài kế tiếp.";
			} else {
				msg = "Lỗi phát video YouTube.";
			}
		}
		AppUtils.showToast(this, msg, Toast.LENGTH_LONG);
		if (queueIsEmpty) {
			handler.sendMessageDelayed(handler.obtainMessage(1008), 5000);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			advanceQueue();
		}
	}

	/**
	 * Same stream selection as loadVideo, but fed by SongRepository. Audio comes from key 140, no
	 * ratebypass parameter is added, and the video must report a positive content length before a
	 * download starts.
	 */
	public class StreamLoadTask extends AsyncTask<String, Void, Hashtable<Integer, StreamFormat>> {
		private int loadVersion;
		private String videoId;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			// The version is captured when the task starts, not when it finishes, so a queue
			// change made during the request makes the result stale.
			loadVersion = queueVersion;
			loading = true;
		}

		@Override
		protected Hashtable<Integer, StreamFormat> doInBackground(String... strings) {
			videoId = strings[0];
			return SongRepository.getInstance().getStreamFormats(strings[0]);
		}

		@Override
		protected void onPostExecute(Hashtable<Integer, StreamFormat> formats) {
			// A stale or cancelled load does nothing at all, not even an error toast.
			if (loading && loadVersion == queueVersion) {
				if (formats != null && formats.size() > 0) {
					boolean defaultVideo = ThisApplication.CURRENT_CONFIG.defaultVideoId.equals(videoId);
					if (defaultVideo) {
						String url = null;
						if (formats.containsKey(JNI.getInstance().f07() - 4))
							url = formats.get(JNI.getInstance().f07() - 4).getUrl();
						if (AppUtils.isEmpty(url) || AppUtils.parseContentLength(url) == 0) {
							if (formats.containsKey(JNI.getInstance().f07() - 5))
								url = formats.get(JNI.getInstance().f07() - 5).getUrl();
						}
						if (AppUtils.isEmpty(url) || AppUtils.parseContentLength(url) == 0) {
							if (formats.containsKey(JNI.getInstance().f07() - 6))
								url = formats.get(JNI.getInstance().f07() - 6).getUrl();
						}
						if (!AppUtils.isEmpty(url)) {
							playUrls(url, null);
							handler.sendMessageDelayed(handler.obtainMessage(1006, 1, 0), 5000);
							return;
						}
					} else {
						String audioUrl = null;
						if (formats.containsKey(140))
							audioUrl = formats.get(140).getUrl();
						if (!AppUtils.isEmpty(audioUrl)) {
							int size = AppUtils.parseContentLength(audioUrl);
							if (size > 0 && size < 50000000) {
								String videoUrl = null;
								if (formats.containsKey(JNI.getInstance().f07() - 4))
									videoUrl = formats.get(JNI.getInstance().f07() - 4).getUrl();
								if (AppUtils.isEmpty(videoUrl) || AppUtils.parseContentLength(videoUrl) == 0) {
									if (formats.containsKey(JNI.getInstance().f07() - 5))
										videoUrl = formats.get(JNI.getInstance().f07() - 5).getUrl();
								}
								if (AppUtils.isEmpty(videoUrl) || AppUtils.parseContentLength(videoUrl) == 0) {
									if (formats.containsKey(JNI.getInstance().f07() - 6))
										videoUrl = formats.get(JNI.getInstance().f07() - 6).getUrl();
								}
								if (!AppUtils.isEmpty(videoUrl) && AppUtils.parseContentLength(videoUrl) > 0) {
									downloadTask = new MediaDownloadTask();
									downloadTask.execute(videoUrl, audioUrl);
									return;
								}
							}
						}
					}
				}
				showError(10002);
			}
		}
	}

	/**
	 * Downloads the audio stream of the current song into the app folder and then plays it merged
	 * with the remote video. The videoId is captured in onPreExecute and checked again afterwards,
	 * so a finished download never plays over a different song.
	 */
	public class MediaDownloadTask extends AsyncTask<String, Void, Boolean> {
		private String videoId;
		private String videoUrl;
		private String filePath;
		private int loadVersion;
		private boolean cancelled;

		@Override
		protected void onPreExecute() {
			cancelled = false;
			SongInfo songInfo = SongQueue.getInstance().getCurrent();
			if (songInfo != null)
				videoId = songInfo.videoId;
			loadVersion = queueVersion;
			loading = true;
		}

		/**
		 * This only sets a flag; the range loop checks it before each request, so the download
		 * stops at the next range boundary.
		 */
		public void cancel() {
			cancelled = true;
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			if (AppUtils.isEmpty(videoId))
				return false;
			videoUrl = strings[0];
			// The same suffix is used by clearCache, so these files are deleted on pause and on
			// destroy.
			filePath = ThisApplication.appFolder + videoId + JNI.getInstance().f14();
			BufferedOutputStream outStream = null;
			Response response = null;
			try {
				// The expected size comes from the audio URL; an existing file of exactly that
				// length is reused without downloading.
				int size = AppUtils.parseContentLength(strings[1]);
				File localFile = new File(filePath);
				if (localFile.length() == size) {
					return true;
				}
				if (size <= 0) {
					return false;
				}
				// resolve IPv4 addresses only
				OkHttpClient httpClient = new OkHttpClient.Builder().dns(new Dns() {
					@Override
					public List<InetAddress> lookup(String host) throws UnknownHostException {
						if (host == null)
							throw new UnknownHostException("hostname == null");
						try {
							InetAddress[] addresses = InetAddress.getAllByName(host);
							List<InetAddress> list = new ArrayList<>();
							for (int i = 0; i < addresses.length; ++i) {
								InetAddress address = addresses[i];
								if (address instanceof Inet4Address)
									list.add(address);
							}
							return list;
						} catch (NullPointerException e) {
							UnknownHostException unknownHostException =
									new UnknownHostException("Broken system behaviour for dns lookup of " + host);
							unknownHostException.initCause(e);
							throw unknownHostException;
						}
					}
				}).build();
				outStream = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
				final byte data[] = new byte[JNI.getInstance().f12()];
				int total = 0;
				Request request;
				InputStream inStream;
				BufferedInputStream bufferedInputStream;
				int offset;
				int endOffset;
				int count;
				String byteRange;
				Headers requestHeaders;
				// download the file range by range
				while (!cancelled && total < size) {
					// Each pass requests the bytes from total up to endOffset, capped at size, in
					// one ranged request; the inner loop reads until endOffset is reached, the
					// read limit is hit, or the stream ends.
					endOffset = total + JNI.getInstance().f13();
					if (endOffset > size) {
						endOffset = size;
					}
					byteRange = String.format(JNI.getInstance().f09(), total, endOffset);
					requestHeaders = Headers.of(
							"User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36",
							JNI.getInstance().f10(), byteRange);
					request = new Request.Builder().url(strings[1]).headers(requestHeaders).build();
					response = httpClient.newCall(request).execute();
					inStream = response.body().byteStream();
					bufferedInputStream = new BufferedInputStream(inStream);
					for (offset = 0; offset < JNI.getInstance().f11() && total < endOffset; offset++) {
						count = bufferedInputStream.read(data);
						if (count == -1) {
							// End of stream before the range is complete stops the whole download;
							// the size check below then rejects the partial file.
							cancelled = true;
							break;
						}
						total += count;
						outStream.write(data, 0, count);
					}
					bufferedInputStream.close();
					if (response != null && response.body() != null)
						response.body().close();
				}
				outStream.flush();
				outStream.close();
				// Only a complete file counts as success; a short one is deleted so it is never
				// reused as if it were finished.
				if (total == size)
					return true;
				localFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
				if (response != null)
					response.close();
				try {
					if (outStream != null)
						outStream.close();
				} catch (IOException ignored) {
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean downloaded) {
			SongInfo songInfo = SongQueue.getInstance().getCurrent();
			// The download is used only if no new load started and the same song is still at the
			// head of the queue.
			if (loading && loadVersion == queueVersion && songInfo != null && songInfo.videoId.equals(videoId)) {
				if (downloaded) {
					// The remote video is played together with the local audio file.
					playUrls(videoUrl, filePath);
					handler.sendMessageDelayed(handler.obtainMessage(1006, 1, 0), 5000);
				} else {
					showError(10002);
				}
			}
		}
	}

	/**
	 * Loads the remote configuration behind a blocking progress dialog. On success it registers
	 * favorites, hands the native values to JNI, starts the fallback search and checks for an
	 * update; on failure it shows a dialog whose OK button exits the app.
	 */
	public class ConfigLoadTask extends AsyncTask<Void, Void, SongConfig> {
		private ProgressDialog progressDialog;

		private void loadFallbackText() {
			final String results = YoutubeSearcher.getInstance().search("karaoke");
			FavoriteStore.getInstance().setFallbackText(results);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected SongConfig doInBackground(Void... voids) {
			try {
				URL url = new URL(JNI.getInstance().f01());
				String[] arr = new String[10];
				// Only non-blank lines are kept, in order, and each field is taken by its
				// position; an 11th non-blank line overflows the array, and fewer than 10 lines
				// leave arr[9] null. Both cases throw, and the task returns null.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
					String line;
					int i = 0;
					while ((line = br.readLine()) != null) {
						if (!AppUtils.isBlank(line)) {
							arr[i] = line;
							i++;
						}
					}
				}
				final SongConfig config = new SongConfig();
				config.defaultVideoId = arr[0];
				config.message = arr[1];
				config.status = Integer.parseInt(arr[2]);
				config.favoriteSongs = arr[3];
				config.nativeKey = arr[4];
				config.nativeData = arr[5];
				config.latestVersionCode = Integer.parseInt(arr[6]);
				config.updateFileName = arr[7];
				config.updateUrl = arr[8];
				config.streamSource = Integer.parseInt(arr[9]);
				ThisApplication.CURRENT_CONFIG = config;
				return config;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SongConfig songConfig) {
			progressDialog.dismiss();
			if (songConfig != null) {
				if (!AppUtils.isEmpty(songConfig.favoriteSongs)) {
					// Favorites are separated by '#'; an entry is kept only if it has exactly four
					// ';'-separated fields.
					final String[] songArr = AppUtils.splitTrimmed(songConfig.favoriteSongs, '#');
					for (String songStr : songArr) {
						if (!AppUtils.isEmpty(songStr)) {
							final String[] arr = AppUtils.splitTrimmed(songStr, ';');
							if (arr.length == 4) {
								final SongInfo songInfo = new SongInfo(songStr);
								FavoriteStore.getInstance().addFavorite(songInfo);
							}
						}
					}
				}
				ThisApplication.CURRENT_CONFIG = songConfig;
				JNI.getInstance().f02(MainActivity.this, songConfig.nativeKey, songConfig.nativeData);
				// The search runs on its own thread so the network call stays off the main thread.
				new Thread(() -> loadFallbackText()).start();
				try {
					PackageInfo info = ThisApplication.getAppContext().getPackageManager().getPackageInfo(ThisApplication.getAppContext().getPackageName(), 0);
					// An update is offered only when the config's version code is strictly higher
					// than the installed one.
					if (ThisApplication.CURRENT_CONFIG.latestVersionCode > info.versionCode) {
						String url = ThisApplication.CURRENT_CONFIG.updateUrl;
						downloadUpdate(url, ThisApplication.CURRENT_CONFIG.updateFileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.app_name).setMessage(R.string.init_error);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						exitApp();
					}
				});
				Dialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}

	/**
	 * Plays the score jingle and starts the 1004 count-up. scoreShowing stays true until the 1004
	 * chain hides the view and starts the next song.
	 */
	public void playScoreSound() {
		scoreShowing = true;
		try {
			AssetFileDescriptor descriptor = getAssets().openFd("bririvex_score.mp3");
			final android.media.MediaPlayer mediaPlayer = new android.media.MediaPlayer();
			mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(android.media.MediaPlayer mp) {
					// The one-shot MediaPlayer frees itself once the jingle ends; if loading
					// fails, the error is ignored and the score still shows.
					mediaPlayer.reset();
					mediaPlayer.release();
				}
			});
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.setVolume(0.5f, 0.5f);
			mediaPlayer.start();
		} catch (Exception e) {

		}
		scoreLabel.setText("");
		scoreView.setVisibility(View.VISIBLE);
		Random random = new Random();
		// nextInt(31) returns 0 to 30, so the score is always between 70 and 100.
		int finalScore = random.nextInt(31) + 70;
		handler.obtainMessage(1004, 50, finalScore).sendToTarget();
	}

	public void updateQueueView() {
		String content = SongQueue.getInstance().serialize();
		if (remoteServer != null)
			remoteServer.broadcastString(content);
	}

	/**
	 * Adds a song and broadcasts the new queue. If the queue now holds one entry, it was empty
	 * before: the default video is released, the version is bumped so that video's pending load is
	 * dropped, and the new song starts at once.
	 */
	private void updateQueue(SongInfo songInfo, boolean priority) {
		if (priority) {
			SongQueue.getInstance().insertNext(songInfo);
			AppUtils.showToast(MainActivity.this,
					getString(R.string.priority) + " " + songInfo.title + " - " + songInfo.artist, Toast.LENGTH_LONG);
		} else {
			SongQueue.getInstance().enqueue(songInfo);
			AppUtils.showToast(MainActivity.this,
					getString(R.string.resgister) + " " + songInfo.title + " - " + songInfo.artist, Toast.LENGTH_LONG);
		}
		if (SongQueue.getInstance().size() == 1) {
			releasePlayer();
			queueVersion++;
			if (ThisApplication.CURRENT_CONFIG.streamSource == 0)
				loadVideo(songInfo.videoId);
			else
				new StreamLoadTask().execute(songInfo.videoId);
		}
		updateQueueView();
	}

	/**
	 * The player keeps its position; only playWhenReady is cleared, so resumePlayback continues
	 * where it stopped.
	 */
	public void pausePlayback() {
		if (isPlaying()) {
			player.setPlayWhenReady(false);
			ThisApplication.playing = false;
			if (remoteServer != null)
				remoteServer.broadcastStatus(false);
			showPauseMessage();
		}
	}

	protected void showPauseMessage() {
		paused = true;
		messageView.setText(getString(R.string.pause));
		rootLayout.requestLayout();
		rootLayout.invalidate();
		// The clear timer is cancelled so the pause text stays until resumePlayback clears it.
		handler.removeMessages(1007);
	}

	public void resumePlayback() {
		if (player == null)
			return;
		player.setPlayWhenReady(true);
		ThisApplication.playing = true;
		if (remoteServer != null)
			remoteServer.broadcastStatus(true);
		// The message is cleared only when a pause put it there, so volume text shown during
		// playback is kept.
		if (paused) {
			paused = false;
			clearMessage();
		}

	}

	/**
	 * Also flags any running download to stop, so its result never reaches a newer song.
	 */
	public void releasePlayer() {
		progressBar.setVisibility(View.INVISIBLE);

		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		if (player != null) {
			player.stop(true);
			player.clearVideoSurface();
			player.release();
			player = null;
		}
		hideVideo();
	}

	public void hideVideo() {
		if (surfaceView.getVisibility() == View.VISIBLE) {
			// Dropping the holder makes the next playUrls wait for a freshly created surface.
			surfaceHolder = null;
			surfaceView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared path for skip, song end, error and score end: it stops the start timeout and marks
	 * any in-flight load as stale.
	 */
	private void advanceQueue() {
		handler.removeMessages(1009);
		loading = false;
		// a pending 1001 means a switch is already in progress
		if (!handler.hasMessages(1001)) {
			handler.sendMessageDelayed(handler.obtainMessage(1001), 3000);
			releasePlayer();
			playCurrentSong();
		}
	}

	/**
	 * The head of the queue is the song just played, so it is dequeued first; the new head plays
	 * next, or the default video when the queue is now empty. Dequeuing an empty queue is relied
	 * on to leave it empty.
	 */
	private void playCurrentSong() {
		SongQueue.getInstance().dequeue();
		if (!SongQueue.getInstance().isEmpty()) {
			SongInfo songInfo = SongQueue.getInstance().peek();
			queueVersion++;
			if (ThisApplication.CURRENT_CONFIG.streamSource == 0)
				loadVideo(songInfo.videoId);
			else
				new StreamLoadTask().execute(songInfo.videoId);
		} else {
			showHeader(getString(R.string.please_select_song), 0);
			queueVersion++;
			if (ThisApplication.CURRENT_CONFIG.streamSource == 0)
				loadVideo(ThisApplication.CURRENT_CONFIG.defaultVideoId);
			else
				new StreamLoadTask().execute(ThisApplication.CURRENT_CONFIG.defaultVideoId);
		}
		updateQueueView();
	}

	public int getPosition() {
		// -1 signals that there is no player; the header loop treats it like the late part of a
		// song.
		return this.player != null ? (int) this.player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return (this.player != null) ? this.player.isPlaying() : false;
	}

	public int getDuration() {
		return this.player != null ? (int) this.player.getDuration() : -1;
	}

	/**
	 * Called once per prepared source, from the first STATE_READY. It cancels the start timeout,
	 * reports the current song to remote clients, hides the navigation bar after 2 seconds and
	 * starts the header loop at once.
	 */
	public void onSongStarted() {
		handler.removeMessages(1009);
		progressBar.setVisibility(View.INVISIBLE);
		ThisApplication.playing = true;
		if (remoteServer != null) {
			remoteServer.broadcastStatus(true);
			remoteServer.broadcastSongInfo(SongQueue.getInstance().size() > 0 ? SongQueue.getInstance().getCurrent() : null);
		}
		handler.removeMessages(1003);
		handler.sendMessageDelayed(handler.obtainMessage(1003), 2000);
		handler.obtainMessage(1006).sendToTarget();
	}

	/**
	 * Records a play only when a queued song finished; the default video plays with an empty queue
	 * and is neither recorded nor scored.
	 */
	public void startNextSong() {
		handler.removeMessages(1006);
		if (SongQueue.getInstance().size() > 0) {
			FavoriteStore.getInstance().recordPlay(SongQueue.getInstance().getCurrent());
			if (remoteServer != null)
				remoteServer.broadcastText(FavoriteStore.getInstance().buildText());
		}
		if (ThisApplication.scoreEnabled && SongQueue.getInstance().size() > 0) {
			playScoreSound();
		} else {
			advanceQueue();
		}
	}

	public void exitApp() {
		// Set before finish so onDestroy kills the process after clearing the cache.
		exiting = true;
		releasePlayer();
		SongQueue.getInstance().clear();
		finish();
	}

	private void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setMessage("Bạn muốn thoát ứng dụng?");
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				exitApp();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			// Volume keys return false so the system still changes the volume; the navigation bar
			// is hidden again 5 seconds later.
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handler.removeMessages(1003);
				handler.sendMessageDelayed(handler.obtainMessage(1003), 5000);
				return false;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_F2:
				if (!scoreShowing) {
					advanceQueue();
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				togglePlayback();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (isPlaying()) {
					pausePlayback();
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (!isPlaying()) {
					resumePlayback();
				}
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				onBackPressed();
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (!scoreShowing)
					togglePlayback();
				break;
			default:
				break;
			}
		}
		// Every other key event, including key-up, is consumed, so default key handling never
		// runs.
		return true;
	}
}
