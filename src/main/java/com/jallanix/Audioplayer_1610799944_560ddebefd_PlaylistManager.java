/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, so each queued intent
 * is handled one at a time on a worker thread, while a cancel request is acted on at once in
 * onStartCommand on the main thread. Each step records a PlaylistStatus through setStatus, which
 * keeps an in-memory copy and writes it to shared preferences, so other components can poll it
 * through readStatus and the is... helpers. Results go out as local broadcasts, and the loaded or
 * expanded playlist is published in the static currentPlaylist. Expansion and saving act on
 * whatever currentPlaylist holds, so a load, or a call to setCurrentPlaylist, has to come first.
 */
package com.jallanix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610799944_560ddebefd_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names all start with the prefix from getActionPrefix, so senders and
	 * receivers must match the full prefixed string.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Name of the preferences file that holds the last status under the key "STATUS"; since it is
	 * read through any ContextWrapper, the status outlives this service instance.
	 */
	private static final String STATUS_PREFS = "com.jallanix.Audioplayer_1610799944_560ddebefd.PlaylistManager";
	
	static final String EXTRA_FILENAME = "com.jallanix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.jallanix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jallanix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jallanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jallanix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jallanix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.jallanix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.jallanix.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent;
	 * volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled = false;
	// The currently loaded playlist
	@SuppressWarnings("WeakerAccess")
	static private Playlist currentPlaylist = null;
	/**
	 * Holds the most recently created expander or loader, so that onStartCommand and onDestroy can
	 * cancel the work from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast send
	 * its name as their status extra.
	 */
	@SuppressWarnings("ConstantConditions")
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Stays null until onCreate runs; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcaster;



    @SuppressWarnings("WeakerAccess")
	public Audioplayer_1610799944_560ddebefd_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1610799944_560ddebefd_PlaylistManager.class.getSimpleName());
	}

	// A maximum age of 0 loads the file whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610799944_560ddebefd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Expands the current playlist from string-array resources, then saves it to filename if asked
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		// Each ID must name a string-array resource, because onHandleIntent reads all four with
		// getStringArray.
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1610799944_560ddebefd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds a stale file or throws. On the
	 * cancelled or failed path no status is set, so the caller's LOADING remains. On success it
	 * marks the status FRESH and hands the playlist to AudioService before the caller publishes
	 * it.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis)
	{
		long now;
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(this.loader != null)
		{
			try
			{
				// The time is taken before loading, so the file's age is measured from when
				// loading began.
				now = System.currentTimeMillis();
				this.loader.load(this, playlistFile);
				if(this.loader.isCancelled() || this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					// Cancelled or failed; nothing to return
				} else {
					// For example, with now = 10,000 and a timestamp of 4,000 the age is 6,000: a
					// maximum of 5,000 makes the file STALE, while a maximum of 0 accepts it. A
					// timestamp later than now gives a negative age, which is stale unless the
					// maximum is 0.
					long fileageMillisec = now - this.loader.timestamp;
					if(maxAgeMillis <= 0) {
					// Ignore file age
					} else if(fileageMillisec >= 0 && fileageMillisec <= maxAgeMillis) {
					// File age is less than permitted
					} else {
						// File age is negative or is greater than permitted
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
	            // A missing file becomes NOT_FOUND and any other I/O error becomes ERROR_LOADING;
	            // in both cases the caller gets null and sends the not-loaded broadcast carrying
	            // that status.
	            playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * saveStatus stores the enum name, so valueOf maps it back; a stored string that is not a
	 * constant name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Static so the static field initializers can call it; the trailing dot lets suffixes be
	 * appended directly.
	 */
	public static String getActionPrefix() {
		return "com.jallanix.Audioplayer_1610799944_560ddebefd.PlaylistManager.";
	}

	/**
	 * Places a playlist that later expand and save requests will act on; the field is static, so
	 * it is shared by every instance of this service in the process.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if the
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader; onDestroy skips cancelling it while the status is SAVING, so
		// a save in progress is left to finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    }

    /**
     * Every status change passes through here, so the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /* Application preference storage methods. */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller sends its
				// broadcast, and a receiver that calls readStatus sees the matching value.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which step failed; the filename and playlist ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1610799944_560ddebefd_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the service instance, so they work from any
	 * component. The value persists, so they report the last status written, even one left by a
	 * run that never finished.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onHandleIntent only after onCreate, so the broadcaster is set before
		// any broadcast is sent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly, unless a save is under way; the
	 * expander is cancelled through cancel().
	 */
	@Override
	public void onDestroy() {
		// Cancel any running loader or expander
		if(status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
			|| loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
				) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null
				&& (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
				|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
				) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			Playlist playlist;
			// LOADING is written before the filename is checked, so a rejected request also passes
			// through LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of one day, 24*60*60*1000 = 86,400,000 ms, applies only when the extra
			// is absent; createLoadIntent always puts 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel can arrive from the main thread during the load, so it is checked
			// afterwards and wins over a loaded playlist, even one that loadPlaylist has already
			// passed to AudioService.
			if(cancelled
				|| (loader != null && loader.isCancelled())
				|| (this.expander != null && this.expander.isCancelled())
				) {
				// Cancelled while loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null) {
                Intent intent_loaded = new Intent();
				intent_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
				intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before sending, so a receiver that calls
				// getCurrentPlaylist sees the new playlist.
				currentPlaylist = playlist;
				intent_loaded.putExtra(EXTRA_FILENAME, filename);
				intent_loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				this.broadcaster.sendBroadcast(intent_loaded);
			} else {
				Intent intent_not_loaded = new Intent();
                intent_not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here can be NOT_FOUND, STALE or ERROR_LOADING, or it can still be
                // LOADING when the loader failed without throwing.
                intent_not_loaded.putExtra(EXTRA_STATUS, status.name());
                intent_not_loaded.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent_not_loaded);
			}
			return;
		}
		if(ACTION_EXPAND.equals(action)) {			
			Playlist exppl;
			setStatus(PlaylistStatus.EXPANDING);
			
			// Taken into a local, so a setCurrentPlaylist call made during expansion does not
			// change the source mid-way.
			Playlist nonexppl = currentPlaylist;
			if(nonexppl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Needed later for broadcast
			exppl = null;
			String playlist_id = nonexppl.id;
			// A missing extra gives 0, which is not a valid resource ID, so getStringArray would
			// throw Resources.NotFoundException.
			int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int tracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String savefilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still makes the first test true, so with the flag set savePlaylist
			// runs and rejects it with ERROR_SAVING after the expanded broadcast has gone out.
			boolean savewhendone = !"".equals(savefilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if(this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, nonexppl.id);
				return;
			}
			Resources resources = getResources();
			if(resources != null) {
				// The expander starts from the source playlist's ID and title, and the remaining
				// metadata is copied across so the expanded playlist keeps it.
				expander = new Playlist.PlaylistExpander(nonexppl.id, nonexppl.title);
				if(expander != null) {
					String[] files = resources.getStringArray(filesresid);
					String[] titles = resources.getStringArray(titlesresid);
					String[] descriptions = resources.getStringArray(descriptionsresid);
					String[] tracktypes = resources.getStringArray(tracktypesresid);
					expander.description = nonexppl.description;
					expander.genre = nonexppl.genre;
					expander.artwork = nonexppl.artwork;
					expander.extras = nonexppl.extras;
					exppl = expander.expand(files, titles, descriptions, tracktypes).build();
				}
			}
			// Only the expander's own state is checked here; the service-wide cancelled flag was
			// checked before expansion began.
			if(expander != null && expander.isCancelled()) {
				// Cancelled while expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}
			if(exppl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The order is EXPANDED, notify AudioService, replace currentPlaylist, broadcast,
				// then optionally save, which moves the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				AudioService.onPlaylistExpanded(exppl);

				Intent intent_expanded = new Intent();
                intent_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = exppl;
                intent_expanded.putExtra(EXTRA_PLAYLIST_ID, exppl.id);
                this.broadcaster.sendBroadcast(intent_expanded);
                if(savewhendone) {
					savePlaylist(exppl, savefilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
			}
			return;
		}
		if(ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds, expanded or not; if it is null, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist nonexppl = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(nonexppl, filename);
			return;
		}
		// The cancel itself happened in onStartCommand; here the queued cancel intent is simply
		// consumed.
		if(ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect at once rather than after queued work. The
	 * cancelled flag is never reset, so any later load or expand handled by this instance reports
	 * itself cancelled. super still queues the cancel intent for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
