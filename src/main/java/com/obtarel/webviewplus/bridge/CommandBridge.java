package com.obtarel.webviewplus.bridge;

import android.app.Activity;

import com.obtarel.webviewplus.bridge.impl.CmdWebView;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * The game's entry: runs a web view command for a game object on the UI thread of the engine's
 * current activity and gives back the result's text.
 */
public final class CommandBridge {
	private CommandBridge() {
	}

	public static String call(final String gameObjName, final String command, final String argsJson) throws Exception {
		final Activity activity = UnityPlayer.currentActivity;
		// argsJson must be a JSON object's text. Other text throws JSONException here, before
		// anything reaches the UI thread.
		final Command cmd = new CmdWebView().init(activity, gameObjName, command, new JSONObject(argsJson));
		FutureTask<CommandResult> task = new FutureTask<CommandResult>(new Callable<CommandResult>() {
			@Override
			public CommandResult call() throws Exception {
				return cmd.execute();
			}
		});
		activity.runOnUiThread(task);
		try {
			// get blocks the calling thread until the UI thread has run the command.
			return task.get().retValue;
		} catch (ExecutionException e) {
			// Rethrows the command's own exception instead of the wrapper. A cause that is not an
			// Exception stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
