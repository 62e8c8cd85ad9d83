/*
 * Wraps the Play asset pack manager as a single process-wide instance and turns its task results
 * and state updates into callbacks run on the looper of the thread that made each request. A
 * download request first queries each pack's state. Packs still in progress are fetched, and their
 * updates flow through one shared listener that several callbacks can join. The pendingPacks set
 * tracks fetched names, and once finished, failed or unknown states empty it, the shared listener
 * is unregistered and cleared. Changes to that listener and set are guarded by locking on the
 * single instance, which must exist before any fetch.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements d {
	/**
	 * Set once by getInstance2 and used as the lock for pendingPacks and downloadListener, so
	 * fetchPack and the update handler both need it to be non-null.
	 */
	private static AssetPackManagerWrapper instance;

	private AssetPackManager packManager;
	/**
	 * Names passed to fetchPack whose updates have not yet reported a completed, failed or unknown
	 * status.
	 */
	private HashSet pendingPacks;
	/**
	 * Shared DownloadStatusListener, registered while fetched packs are pending and null
	 * otherwise. It is held as Object and cast back when reused.
	 */
	private Object downloadListener;

	/**
	 * Relays the result of the cellular data confirmation dialog to the callback, on the looper of
	 * the thread that created this listener.
	 */
	private static final class MobileDataConfirmationListener implements OnSuccessListener {
		private IAssetPackManagerMobileDataConfirmationCallback callback;
		private Looper looper;

		public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
			this.callback = callback;
			// The Handler in onSuccess is built from this looper, so the listener must be created
			// on a thread that has one.
			this.looper = Looper.myLooper();
		}

		public final void onSuccess(Object res) {
			Integer result = (Integer)res;
			if (callback != null) {
				Handler handler = new Handler(looper);
				// Only Activity.RESULT_OK counts as confirmed; any other result code posts false.
				handler.post(new MobileDataConfirmationRunnable(callback, result == Activity.RESULT_OK));
			}
		}

		private static final class MobileDataConfirmationRunnable implements Runnable {
			private IAssetPackManagerMobileDataConfirmationCallback callback;
			private boolean result;

			MobileDataConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean result) {
				this.callback = callback;
				this.result = result;
			}

			public final void run() {
				callback.onMobileDataConfirmationResult(result);
			}
		}
	}

	/**
	 * An inner class, so it can reach the wrapper's pendingPacks and downloadListener; one
	 * instance can fan each state update out to several callbacks.
	 */
	private final class DownloadStatusListener implements AssetPackStateUpdateListener {
		private HashSet callbacks;
		private Looper looper;

		public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback)
		{
			this(callback, Looper.myLooper());
		}

		public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper)
		{
			this.callbacks = new HashSet();
			this.callbacks.add(callback);
			this.looper = looper;
		}

		/**
		 * Gives the posted runnable its own copy to iterate, so later addCallback calls cannot
		 * change the set it walks.
		 */
		private static Set copyCallbacks(HashSet s)
		{
			return (Set)s.clone();
		}

		/**
		 * A terminal state removes the pack from pendingPacks before anything else, so cleanup
		 * happens even when no callback will be posted. Every update, terminal or not, is then
		 * posted to all current callbacks on the stored looper.
		 */
		private synchronized void handleStateUpdate(AssetPackState state)
		{
			if (state.status() == AssetPackStatus.COMPLETED || state.status() == AssetPackStatus.FAILED || state.status() == AssetPackStatus.UNKNOWN)
			{
				// the pack is no longer in progress; drop the shared listener once nothing is pending
				synchronized (AssetPackManagerWrapper.instance)
				{
					AssetPackManagerWrapper.this.pendingPacks.remove(state.name());
					if (AssetPackManagerWrapper.this.pendingPacks.isEmpty())
					{
						// Calls the wrapper's a(Object) to unregister the shared listener; nulling
						// the field makes the next fetchPack register a fresh one.
						AssetPackManagerWrapper.this.a(AssetPackManagerWrapper.this.downloadListener);
						AssetPackManagerWrapper.this.downloadListener = null;
					}
				}
			}
			if (this.callbacks.size() == 0) {
				return;
			}
			Handler handler = new Handler(this.looper);
			handler.post(new DownloadStatusRunnable(copyCallbacks(this.callbacks), state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(), state.transferProgressPercentage(), state.errorCode()));
		}

		public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback)
		{
			this.callbacks.add(callback);
		}

		public final void onStateUpdate(AssetPackState res)
		{
			handleStateUpdate(res);
		}
	}

	/**
	 * Holds the state values captured when the update arrived, so callbacks see those values
	 * rather than whatever the state is when the handler runs.
	 */
	private static final class DownloadStatusRunnable implements Runnable {
		private Set callbacks;
		private String packName;
		private int status;
		private long totalBytes;
		private long bytesDownloaded;
		private int progressPercent;
		private int errorCode;

		DownloadStatusRunnable(Set callbacks, String packName, int status, long totalBytes, long bytesDownloaded, int progressPercent, int errorCode)
		{
			this.callbacks = callbacks;
			this.packName = packName;
			this.status = status;
			this.totalBytes = totalBytes;
			this.bytesDownloaded = bytesDownloaded;
			this.progressPercent = progressPercent;
			this.errorCode = errorCode;
		}

		public final void run()
		{
			Iterator iter = callbacks.iterator();
			while (iter.hasNext())
			{
				IAssetPackManagerDownloadStatusCallback callback = (IAssetPackManagerDownloadStatusCallback)iter.next();
				callback.onStatusUpdate(packName, status, totalBytes, bytesDownloaded, progressPercent, errorCode);
			}
		}
	}

	/**
	 * Handles the single-pack state query issued by a(String[], callback) and decides whether to
	 * start a fetch or report the current state directly.
	 */
	private static final class PackStateCompleteListener implements OnCompleteListener {
		private IAssetPackManagerDownloadStatusCallback callback;
		private Looper looper;
		private String packName;

		public PackStateCompleteListener(IAssetPackManagerDownloadStatusCallback callback, String packName)
		{
			this.callback = callback;
			this.looper = Looper.myLooper();
			this.packName = packName;
		}

		private void postStatus(String name, int status, int errorCode, long totalBytes)
		{
			Handler handler = new Handler(this.looper);
			// Bytes downloaded equal the total only for COMPLETED and are zero otherwise, and
			// progress percent is always zero. Example: a completed pack with total 500 reports
			// 500 of 500, and a failed one reports 0 of 500.
			handler.post(new DownloadStatusRunnable(Collections.singleton(callback), name, status, totalBytes, status == AssetPackStatus.COMPLETED ? totalBytes : 0, 0, errorCode));
		}

		public final void onComplete(Task task) {
			AssetPackStates states;
			try {
				states = (AssetPackStates)task.getResult();
			}
			catch (RuntimeExecutionException e) {
				// A failed query is reported as UNKNOWN with the task's error code and zero byte
				// counts.
				postStatus(packName, AssetPackStatus.UNKNOWN, e.getErrorCode(), 0L);
				return;
			}
			Map packStates = states.packStates();
			// An empty state map posts nothing, so the callback gets no update for this request.
			if ( packStates.size() == 0)
			{
				return;
			}
			
			for (Object o: packStates.values()) {
				AssetPackState state = (AssetPackState)o;
				// A pack with no error and a non-terminal status is fetched, and its progress
				// arrives later through the shared listener. A pack with an error, or one already
				// completed, failed or unknown, is reported once as it stands.
				if (state.errorCode() == AssetPackErrorCode.NO_ERROR && state.status() != AssetPackStatus.COMPLETED && state.status() != AssetPackStatus.FAILED && state.status() != AssetPackStatus.UNKNOWN) {
					// fetch the pack; its status then arrives through the shared download listener
					AssetPackManagerWrapper.instance.fetchPack(state.name(), callback, looper);
				}
				else {
					// The query named only this one pack, so the total bytes of the whole result
					// serve as the pack's total.
					postStatus(state.name(), state.status(), state.errorCode(), states.totalBytes());
				}
			}
		}
	}

	/**
	 * Answers a multi-pack status query with parallel arrays of names, statuses and error codes,
	 * posted on the requesting thread's looper.
	 */
	private static final class StatusQueryListener implements OnCompleteListener {
		private IAssetPackManagerStatusQueryCallback callback;
		private Looper looper;
		private String[] packNames;

		public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames)
		{
			this.callback = callback;
			this.looper = Looper.myLooper();
			this.packNames = packNames;
		}

		public final void onComplete(Task task) {
			// With no callback there is nowhere to post, so the task result is ignored.
			if (callback == null) {
				return;
			}
			AssetPackStates states;
			try {
				states = (AssetPackStates)task.getResult();
			}
			catch (RuntimeExecutionException e) {
				// If the exception message contains one of the requested names, only the first
				// such pack is reported, as UNKNOWN. Otherwise every requested pack is reported
				// UNKNOWN with the same error code. Example: names {"level1","level2"} and a
				// message containing "level2" post a single entry for level2.
				String errorMsg = e.getMessage();
				for (String packName : packNames)
				{
					if (errorMsg.contains(packName))
					{
						Handler handler = new Handler(looper);
						handler.post(new StatusQueryRunnable(callback, 0L, new String[]{ packName }, new int[]{ AssetPackStatus.UNKNOWN }, new int[]{ e.getErrorCode() }));
						return;
					}
				}

				int[] statuses = new int[packNames.length];
				int[] errorCodes = new int[packNames.length];

				for (int i = 0; i < packNames.length; i++)
				{
					statuses[i] = AssetPackStatus.UNKNOWN;
					errorCodes[i] = e.getErrorCode();
				}

				Handler handler = new Handler(looper);
				handler.post(new StatusQueryRunnable(callback, 0L, packNames, statuses, errorCodes));
				return;
			}

			// The arrays are filled in the map's iteration order, so index i describes the same
			// pack in all three, though that order need not match the request.
			int state_index = 0;
			Map packStates = states.packStates();
			String[] names = new String[packStates.size()];
			int[] statuses = new int[packStates.size()];
			int[] errorCodes = new int[packStates.size()];
			for (Object o : packStates.values()) {
				AssetPackState state = (AssetPackState)o;
				names[state_index] = state.name();
				statuses[state_index] = state.status();
				errorCodes[state_index] = state.errorCode();
				state_index += 1;
			}
			Handler handler = new Handler(looper);
			handler.post(new StatusQueryRunnable(callback, states.totalBytes(), names, statuses, errorCodes));
		}

		private static final class StatusQueryRunnable implements Runnable {
			private IAssetPackManagerStatusQueryCallback callback;
			private long totalBytes;
			private String[] packNames;
			private int[] statuses;
			private int[] errorCodes;

			StatusQueryRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] packNames, int[] statuses, int[] errorCodes)
			{
				this.callback = callback;
				this.totalBytes = totalBytes;
				this.packNames = packNames;
				this.statuses = statuses;
				this.errorCodes = errorCodes;
			}

			public final void run()
			{
				callback.onStatusResult(totalBytes, packNames, statuses, errorCodes);
			}
		}
	}

	/**
	 * Private and guarded, so a second construction throws; getInstance2 is the entry point.
	 */
	private AssetPackManagerWrapper(Context user)
	{
		if (AssetPackManagerWrapper.instance != null) {
			throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
		}
		this.packManager = AssetPackManagerFactory.getInstance(user);
		this.pendingPacks = new HashSet();
	}

	/**
	 * Creates the instance on the first call only; later calls return it and ignore the context
	 * argument.
	 */
	public static d getInstance2(Context user)
	{
		if (instance != null) {
			return instance;
		}

		instance = new AssetPackManagerWrapper(user);
		return instance;
	}

	/**
	 * Either registers a new shared listener bound to this callback and looper, or adds the
	 * callback to the existing one. It then records the pack as pending and fetches it, all under
	 * the instance lock, so a terminal update cannot clear the listener between these steps.
	 */
	private void fetchPack(String packName, IAssetPackManagerDownloadStatusCallback callback, Looper looper)
	{
		synchronized (instance) {
			if (this.downloadListener == null) {
				this.downloadListener = new DownloadStatusListener(callback, looper);
				this.packManager.registerListener((DownloadStatusListener)this.downloadListener);
				
			}
			else
			{
				DownloadStatusListener existingListener = (DownloadStatusListener)this.downloadListener;
				existingListener.addCallback(callback);
			}
			this.pendingPacks.add(packName);
			// Each call fetches one pack; because pendingPacks is a set, repeated calls for the
			// same name keep a single entry.
			this.packManager.fetch(Collections.singletonList(packName));
		}
	}

	/**
	 * Registers a separate listener for one callback, apart from the shared one; the returned
	 * object is the handle to pass to a(Object) to unregister it.
	 */
	@Override
	public final Object a(IAssetPackManagerDownloadStatusCallback callback)
	{
		DownloadStatusListener result = new DownloadStatusListener(callback);
		packManager.registerListener(result);
		return result;
	}

	@Override
	public final String a(String packName)
	{
		// A pack with no location yields an empty string instead of null.
		AssetPackLocation assetPackPath = packManager.getPackLocation(packName);
		if (assetPackPath == null) {
			return "";
		}
		return assetPackPath.assetsPath();
	}

	@Override
	public final void a(Object listenerId) {
		// Anything that is not a DownloadStatusListener, including null, is ignored.
		if (!(listenerId instanceof DownloadStatusListener)) {
			return;
		}

		packManager.unregisterListener((DownloadStatusListener)listenerId);
	}

	@Override
	public final void a(String[] packNames)
	{
		packManager.cancel(Arrays.asList(packNames));
	}

	@Override
	public final void a(Activity user, IAssetPackManagerMobileDataConfirmationCallback callback)
	{
		// No failure listener is attached, so only a successful confirmation task reaches the
		// callback.
		packManager.showCellularDataConfirmation(user).addOnSuccessListener(new MobileDataConfirmationListener(callback));
	}

	@Override
	public final void a(String[] packNames, IAssetPackManagerDownloadStatusCallback callback)
	{
		// Issues one single-pack query per name, each with its own completion listener, so each
		// pack is handled and reported independently.
		for (String name : packNames)
		{
			packManager.getPackStates(Collections.singletonList(name)).addOnCompleteListener(new PackStateCompleteListener(callback, name));
		}
	}

	@Override
	public final void a(String[] packNames, IAssetPackManagerStatusQueryCallback callback)
	{
		// A single query covers all names, so the callback is called at most once per request.
		packManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new StatusQueryListener(callback, packNames));
	}

	@Override
	public final void b(String packName)
	{
		// The returned task is not observed, so this call reports neither success nor failure.
		packManager.removePack(packName);
	}
}
