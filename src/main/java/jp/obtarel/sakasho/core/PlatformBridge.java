/*
 * Receives entry-point calls that each carry an integer callbackId and a JSON argument string. It
 * turns them into calls on SakashoSystem, SakashoLogin, the feature classes, or SakashoRequest
 * paths that it builds itself. A typical method first fixes a sequence with fixSequence, parses
 * argsJson with org.json, and then either hands the values and a new PlatformDelegate(callbackId,
 * sequence) to a feature class, or builds an API path and sends it through a
 * CookedResponseDelegate. Any exception inside the try block, from parsing or from the call it
 * makes, becomes an ErrorResponder message on a delegate with the same callbackId and sequence.
 * Where a method returns a sequence, it is the same value stored in every delegate made for that
 * call; the login, ad and some push and token methods skip fixSequence and return 0. No fields are
 * kept here, and the sequence is always fixed before parsing, so a failure still reports under it.
 */
package jp.obtarel.sakasho.core;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.delegate.PlatformDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AchievementsApi;
import unnamed.AssetManifestCallback;
import unnamed.FacebookLinkApi;
import unnamed.LogUploader;
import unnamed.HadoopLogEntry;
import unnamed.InventoryApi;
import unnamed.LogApi;
import unnamed.LogEntry;
import unnamed.LoginBonusApi;
import unnamed.MessageQueueApi;
import unnamed.PassphraseApi;
import unnamed.BlacklistApi;
import unnamed.PlayerCounterApi;
import unnamed.TargetCounter;
import unnamed.CounterUpdate;
import unnamed.PlayerApi;
import unnamed.RankingApi;
import unnamed.RegularRankingApi;
import unnamed.BirthdayApi;
import unnamed.ItemSetRequests;
import unnamed.NormalLotRequests;
import unnamed.PaymentManager;
import unnamed.PushNotifications;
import unnamed.AssetManifest;
import unnamed.NativeLoader;
import unnamed.GameServerLinkageApi;
import unnamed.SupportApi;
import unnamed.PlayerSession;
import unnamed.TemplateApi;
import unnamed.MasterApi;
import unnamed.MasterGroupApi;
import unnamed.NgWordApi;
import unnamed.InquiryApi;
import unnamed.OpinionApi;
import unnamed.ThreadApi;
import unnamed.UrlUtil;
import unnamed.JsonUtil;
import unnamed.Validator;
import unnamed.ErrorResponder;
import unnamed.StringCodec;
import unnamed.SakashoErrorCode;
import unnamed.AdBridge;

/**
 * Keeps no fields and every member is static, so the only shared state these calls touch is
 * whatever SakashoSystem, SakashoRequest and the feature classes hold.
 */
class PlatformBridge {
	/**
	 * The private constructor means the class is never instantiated; callers use the static entry
	 * points directly.
	 */
	private PlatformBridge() {}
	
	/**
	 * @internal
	 */
	public static Object getSharedRequest() {
		// Hands back whatever SakashoRequest.getSessionExtra returns, typed only as Object, with
		// nothing parsed or wrapped here.
		return SakashoRequest.getSessionExtra();
	}
	
	/**
	 * @internal
	 */
	public static boolean sakashoSystemInitialize(
			Activity activity, String sdkType, String sdkVersionNumber,
			int serverMode, String gameId, String commonKey) {
		// Returns the result of SakashoSystem.initialize unchanged, so the caller sees the same
		// success flag.
		return SakashoSystem.initialize(activity,
				sdkType, sdkVersionNumber, serverMode, gameId, commonKey);
	}
	
	/**
	 * @internal
	 */
	public static void sakashoSystemInitializeMobage(
			int serverMode, String consumerKey, String consumerSecret,
			String appId, Activity rootActivity) {
		// Passes the five setup values straight through to SakashoSystem.initializeMobage in the
		// same order; nothing is checked or returned.
		SakashoSystem.initializeMobage(
				serverMode, consumerKey, consumerSecret, appId, rootActivity);
	}
	
	/**
	 * @internal
	 */
	public static void sakashoSystemFinish() {
		// Finishing maps onto SakashoSystem.clearState; this bridge has nothing of its own to
		// release.
		SakashoSystem.clearState();
	}
	
	/**
	 * @internal
	 */
	public static void sakashoSystemPause() {
		// Pause maps onto SakashoSystem.deactivate, and its counterpart sakashoSystemResume calls
		// activate.
		SakashoSystem.deactivate();
	}
	
	/**
	 * @internal
	 */
	public static void sakashoSystemResume() {
		// Resume maps onto SakashoSystem.activate, the opposite of the deactivate call made on
		// pause.
		SakashoSystem.activate();
	}
	
	/**
	 * @internal
	 */
	public static void sakashoSystemSetActiveGameId(String activeGameId) {
		// Stores the given id through setSessionGameId with no null or empty check at this layer.
		SakashoSystem.setSessionGameId(activeGameId);
	}
	
	/**
	 * @internal
	 */
	public static String sakashoSystemGetConnectingGameId() {
		// Reads the game id back from SakashoSystem.getGameId, the getter next to setSessionGameId
		// used just above.
		return SakashoSystem.getGameId();
	}
	
	/**
	 * @internal
	 */
	public static void sakashoSystemCancelAPICall(int callId) {
		// Cancellation is only recorded here: callId is passed to SakashoSystem.addPendingId and
		// no request object is touched.
		SakashoSystem.addPendingId(callId);
	}
	
	/**
	 * @internal
	 */
	public static void sakashoSystemSetLogger(boolean setPlatformLogger) {
		// A true flag installs a new NativeLoader instance as the logger; false passes null to
		// setLogger.
		SakashoSystem.setLogger(setPlatformLogger ? new NativeLoader() : null);
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginSetMobagePlatformListener(int callbackId, String argsJson) {
		// Ignores both callbackId and argsJson. It always returns 0, so no sequence is allocated.
		SakashoLogin.attachPlatformListener();
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginMakeSureLogin(int callbackId, String argsJson) {
		// The login entry points ignore argsJson and never call fixSequence; the delegate carries
		// sequence 0 and the method returns 0, whatever callbackId is.
		SakashoLogin.login(new PlatformDelegate(callbackId, 0));
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginCreateSession(int callbackId, String argsJson) {
		// Forwards to SakashoLogin.checkLogin with a sequence-0 delegate; argsJson is unused.
		SakashoLogin.checkLogin(new PlatformDelegate(callbackId, 0));
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginSetLoginHandlers(int callbackId, String argsJson) {
		// Calls SakashoLogin.loginQuietly with a sequence-0 delegate; argsJson is unused.
		SakashoLogin.loginQuietly(new PlatformDelegate(callbackId, 0));
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginTryToLogout(int callbackId, String argsJson) {
		// Forwards to SakashoLogin.requestLogout with a sequence-0 delegate and returns 0.
		SakashoLogin.requestLogout(new PlatformDelegate(callbackId, 0));
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginInvalidateSession(int callbackId, String argsJson) {
		// Forwards to SakashoLogin.clearSession with a sequence-0 delegate and returns 0.
		SakashoLogin.clearSession(new PlatformDelegate(callbackId, 0));
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMasterGetMasters(int callbackId, String argsJson) {
		// The sequence is fixed before parsing so that the catch below can report under the same
		// callbackId and sequence as a successful call would. For example, callbackId 5 takes a
		// fresh sequence from SakashoSystem, while callbackId 0 yields 0 for both paths.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] names = null;
			// A missing or non-array "names" makes optJSONArray return null, and that null is
			// passed to MasterApi.getMastersByIds unchanged; an element that cannot be read as a
			// string throws and ends in the catch.
			JSONArray names_tmp = json.optJSONArray("names");
			if (names_tmp != null) {
				names = new String[names_tmp.length()];
				for (int i = 0; i < names.length; ++i) {
					names[i] = names_tmp.getString(i);
				}
			}
			
			MasterApi.getMastersByIds(names,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			// Any exception in the try, including one thrown by MasterApi itself, ends here and is
			// reported with this one fixed message.
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMasterGetMasterRecord(int callbackId, String argsJson) {
		// "id" must be present and readable as an int or getInt throws; "name" is read through
		// JsonUtil.getStringOr with null as its fallback argument.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String name = JsonUtil.getStringOr(
					json, "name", null);
			int id = json.getInt("id");
			
			MasterApi.getMaster(name, id,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMasterGetDistributionSchedulesInternal(int callbackId, String argsJson) {
		// The label is kept as an Integer, so an absent "label" can reach MasterApi.getSchedules
		// as null instead of a default number.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			Integer label = JsonUtil.getIntegerOrNull(
					json, "label");
			
			MasterApi.getSchedules(label,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMasterGetMasterRecords(int callbackId, String argsJson) {
		// For {"name":"x","ids":[3,5]} the schema name is "x" and ids is {3, 5}; without "ids" the
		// array stays null and is passed on as null.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String schemaName = JsonUtil.getStringOr(
					json, "name", null);
			int[] ids = null;
			JSONArray ids_tmp = json.optJSONArray("ids");
			if (ids_tmp != null) {
				ids = new int[ids_tmp.length()];
				for (int i = 0; i < ids.length; ++i) {
					// getInt(i) throws for an element it cannot read as an int, which sends the
					// whole call to the error path instead of skipping that element.
					ids[i] = ids_tmp.getInt(i);
				}
			}
			
			MasterApi.getMasterItems(schemaName, ids,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMasterGetMastersWithGlob(int callbackId, String argsJson) {
		// "onlyPermitted" is required: if it is missing, getBoolean throws and the call fails even
		// when "query" is present.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String query = JsonUtil.getStringOr(
					json, "query", null);
			boolean onlyVisible = (Boolean)json.getBoolean("onlyPermitted");
			
			MasterApi.searchMasters(query,
					onlyVisible,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInformationGetInformation(int callbackId, String argsJson) {
		// The path is built here instead of in a feature class; page 2 and ipp 20 give
		// "/v2/information?page=2&ipp=20". Both values are ints, so they need no URL encoding.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			SakashoRequest request = new SakashoRequest()
					.setApiPath("/v2/information"
						+ "?page=" + page
						+ "&ipp=" + ipp);
			// CookedResponseDelegate wraps the PlatformDelegate, so the server reply reaches the
			// caller through the same callbackId and sequence.
			request.send(new CookedResponseDelegate(
					new PlatformDelegate(callbackId, sequence)));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInformationGetInformationRecord(int callbackId, String argsJson) {
		// The id is appended after a slash, so id 15 requests "/v2/information/15".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int id = (Integer)json.getInt("id");
			SakashoRequest request = new SakashoRequest()
					.setApiPath("/v2/information"
						+ '/'+ id);
			request.send(new CookedResponseDelegate(
					new PlatformDelegate(callbackId, sequence)));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentGetLotBoxMaster(int callbackId, String argsJson) {
		// Both "id" and "round" are required ints; if either is missing, no call reaches
		// PaymentManager.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int id = json.getInt("id");
			int round = json.getInt("round");
			
			PaymentManager.getLotBoxMaster(id, round,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentGetLotBoxForPlayer(int callbackId, String argsJson) {
		// The JSON key "id" supplies boxMasterId; nothing else is read from argsJson.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int boxMasterId = json.getInt("id");
			
			PaymentManager.getPlayerBox(boxMasterId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentUpgradeLotBoxForPlayer(int callbackId, String argsJson) {
		// Same argument shape as sakashoPaymentGetLotBoxForPlayer, but it calls
		// PaymentManager.upgradePlayerBox.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int boxMasterId = json.getInt("id");
			
			PaymentManager.upgradePlayerBox(boxMasterId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentGetProducts(int callbackId, String argsJson) {
		// Only "label" and "masterGroupName" may be absent (label as a null Integer); currencyId,
		// productType, page and ipp must all be present ints.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int currencyId = json.getInt("currencyId");
			Integer label = JsonUtil.getIntegerOrNull(
					json, "label");
			int productType = json.getInt("productType");
			String masterGroupName = JsonUtil.getStringOr(
					json, "masterGroupName", null);
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			PaymentManager.getProducts(
					currencyId, label, productType, masterGroupName,
					page, ipp, new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentPurchase(int callbackId, String argsJson) {
		// The JSON key "productId" is read into productGroupId; all three ints are required before
		// PaymentManager.purchaseCurrency is called.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int productGroupId = (Integer)json.getInt("productId");
			int quantity = (Integer)json.getInt("quantity");
			int currencyId = (Integer)json.getInt("currencyId");

			PaymentManager.purchaseCurrency(productGroupId, quantity, currencyId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentGetRemainingForCurrencyIds(int callbackId, String argsJson) {
		// When "ids" is absent the array stays null and PaymentManager.getVirtualCurrencyBalances
		// receives null.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] ids = null;
			JSONArray ids_tmp = json.optJSONArray("ids");
			if (ids_tmp != null) {
				ids = new int[ids_tmp.length()];
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = ids_tmp.getInt(i);
				}
			}
			
			PaymentManager.getVirtualCurrencyBalances(ids,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentRunRecoveryProcess(int callbackId, String argsJson) {
		// No JSON is parsed, so there is no try block: an exception from PaymentManager.recover
		// propagates to the caller instead of becoming an error response.
		int sequence = fixSequence(callbackId);
		
		PaymentManager.recover(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentPurchaseAndSave(int callbackId, String argsJson) {
		// Reads the same three required ints as sakashoPaymentPurchase, then the optional schema
		// names and player data, and the required "replace" flag that becomes isOverwriting.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int productGroupId = (Integer)json.getInt("productId");
			int quantity = (Integer)json.getInt("quantity");
			int currencyId = (Integer)json.getInt("currencyId");
			String[] schemaNames = null;
			// Schema names come from the key "names"; absent, they stay null and are passed on as
			// null.
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			String playerData = JsonUtil.getStringOr(
					json, "playerData", null);
			// A missing "replace" throws here, after the arrays have been read, and the error path
			// is taken.
			boolean isOverwriting = (Boolean)json.getBoolean("replace");

			PaymentManager.purchaseWithSavedData(
					productGroupId, quantity, currencyId,
					schemaNames, playerData, isOverwriting,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentGetGroupedProductBoughtCount(int callbackId, String argsJson) {
		// Group keys are read from "groupKeys"; absent, null goes to
		// PaymentManager.getBoughtQuantityByGroup.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] groupKeys = null;
			JSONArray groupKeys_tmp = json.optJSONArray("groupKeys");
			if (groupKeys_tmp != null) {
				groupKeys = new int[groupKeys_tmp.length()];
				for (int i = 0; i < groupKeys.length; ++i) {
					groupKeys[i] = groupKeys_tmp.getInt(i);
				}
			}
			
			PaymentManager.getBoughtQuantityByGroup(groupKeys,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentGetPurchasingStatus(int callbackId, String argsJson) {
		// Ignores argsJson and calls PaymentManager.recoverAll; as with the other calls without
		// parsing, exceptions are not caught here.
		int sequence = fixSequence(callbackId);
		
		PaymentManager.recoverAll(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPaymentRecover(int callbackId, String argsJson) {
		// Ignores argsJson and calls PaymentManager.recoverSaved with a delegate under the fixed
		// sequence.
		int sequence = fixSequence(callbackId);
		
		PaymentManager.recoverSaved(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoCampaignGetCampaigns(int callbackId, String argsJson) {
		// Builds the campaign list path directly; page 1 and ipp 10 give
		// "/v1/campaign?page=1&ipp=10".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			SakashoRequest request = new SakashoRequest()
					.setApiPath("/v1/campaign"
						+ "?page=" + page
						+ "&ipp=" + ipp);
			request.send(new CookedResponseDelegate(
					new PlatformDelegate(callbackId, sequence)));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoCampaignGetCampaignRecord(int callbackId, String argsJson) {
		// Requests one campaign by id; id 8 gives "/v1/campaign/8".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int id = (Integer)json.getInt("id");
			SakashoRequest request = new SakashoRequest()
					.setApiPath("/v1/campaign"
						+ '/'+ id);
			request.send(new CookedResponseDelegate(
					new PlatformDelegate(callbackId, sequence)));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoCampaignUseCampaignSerialCode(int callbackId, String argsJson) {
		// Sends the serial code and its group id as a JSON body to "/v1/campaign/" plus the
		// campaign id. For example, id 3, code "AB12" and group 7 give the path "/v1/campaign/3"
		// and the body {"serial_code":"AB12","serial_code_group_id":7}.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int id = (Integer)json.getInt("id");
			String serialCode = JsonUtil.getStringOr(
					json, "serialCode", null);
			int serialCodeGroupId = (Integer)json.getInt("serialCodeGroupId");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			SakashoRequest request = new SakashoRequest()
					.setApiPath("/v1/campaign"
						+ '/'+ id);
			JSONObject body = new JSONObject();
			// A JSONException from put is rewrapped as a RuntimeException, which the outer catch
			// also catches, so the caller still receives the generic "Invalid JSON" message.
			try {
				body.put("serial_code", serialCode);
				body.put("serial_code_group_id", serialCodeGroupId);
			} catch (JSONException e) {
				throw new RuntimeException("System error", e);
			}
			// Method code 2 is set together with the body; the read-only calls in this class leave
			// the method unset.
			request.setHttpMethod(2).setRequestBody(
					new CookedRequestBody(body.toString()));
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoCampaignGetCampaignRecordsFromNames(int callbackId, String argsJson) {
		// Campaign names come from "campaignNames" and are placed in the path; they are not sent
		// in a body.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] names = null;
			JSONArray names_tmp = json.optJSONArray("campaignNames");
			if (names_tmp != null) {
				names = new String[names_tmp.length()];
				for (int i = 0; i < names.length; ++i) {
					names[i] = names_tmp.getString(i);
				}
			}
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			// If Validator.requireNonEmptyAll throws IllegalArgumentException, the caller gets
			// ILLEGAL_ARGUMENT and the method returns before any request is built.
			try {
				Validator.requireNonEmptyAll(names);
			} catch (IllegalArgumentException e) {
				ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
				return sequence;
			}
			
			// Names are joined with "," through UrlUtil.joinEncoded, so names a and b become one
			// path segment with a comma between their encoded forms.
			String joinedNames = UrlUtil.joinEncoded(names, ",");
			
			SakashoRequest request = new SakashoRequest()
					.setApiPath("/v1/campaign/names/"+ joinedNames);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerDataLoadPlayerData(int callbackId, String argsJson) {
		// Loads saved player data for the named schemas, with the names forming the path segment
		// after "/v1/player/".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			boolean withToken = json.getBoolean("withToken");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			// An invalid name list stops the call here with ILLEGAL_ARGUMENT, so no request is
			// sent.
			try {
				Validator.requireNonEmptyAll(schemaNames);
			} catch (IllegalArgumentException e) {
				ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
				return sequence;
			}
			StringBuilder path = new StringBuilder();
			path.append("/v1/player/").append(UrlUtil.joinEncoded(schemaNames, ","));
			// "?with_token=1" is only added when withToken is true; otherwise the path has no
			// query string at all.
			if (withToken) {
				path.append("?with_token=1");
			}
			
			SakashoRequest request = new SakashoRequest()
					.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerDataSavePlayerData(int callbackId, String argsJson) {
		// Only "replace" is required; the names, playerData, inventoryIds and token are all
		// optional and travel to PlayerApi.savePlayerData as null when absent.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			String playerData = JsonUtil.getStringOr(
					json, "playerData", null);
			// A missing "replace" throws here and sends the call to the error path, even when all
			// the other fields are valid.
			boolean isOverwriting = json.getBoolean("replace");
			int[] inventoryIds = null;
			JSONArray inventoryIds_tmp = json.optJSONArray("inventoryIds");
			if (inventoryIds_tmp != null) {
				inventoryIds = new int[inventoryIds_tmp.length()];
				for (int i = 0; i < inventoryIds.length; ++i) {
					inventoryIds[i] = inventoryIds_tmp.getInt(i);
				}
			}
			String token = JsonUtil.getStringOr(
					json, "token", null);
			
			// Token and inventoryIds may be null.
			PlayerApi.savePlayerData(
					schemaNames, playerData, isOverwriting,
					inventoryIds, token,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerDataSearchForPlayer(int callbackId, String argsJson) {
		// Builds a player search query by hand. The search key and exactly one match condition
		// decide whether a request is sent at all, and paging, filter flags and sort bits are
		// appended only when the conditions pass.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String category = null, equalTo = null;
			Integer numberFrom = null, numberTo = null;
			String stringStartsWith = null;
			category = JsonUtil.getStringOr(json, "key", null);
			equalTo = JsonUtil.getStringOr(json, "equalTo", null);
			numberFrom = JsonUtil.getIntegerOrNull(json, "numberFrom");
			numberTo = JsonUtil.getIntegerOrNull(json, "numberTo");
			stringStartsWith = JsonUtil.getStringOr(json, "stringStartsWith", null);
			boolean onlyFriends = json.getBoolean("onlyFriends");
			boolean isWithoutBanned = (Boolean)json.getBoolean("excludeAccountBan");
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			int sort = json.getInt("order");
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v2/player_search");
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			// queryType counts how many match conditions were given; a numeric range counts once
			// even when both ends are present.
			int queryType = 0;
			if (equalTo != null) {
				++queryType;
				path.append("&query=").append(UrlUtil.urlEncode(equalTo));
			}
			// Either end of the range may be omitted: numberFrom 10 alone gives "&from=10", and
			// adding numberTo 20 also gives "&to=20".
			if (numberFrom != null || numberTo != null) {
				++queryType;
				if (numberFrom != null) {
					path.append("&from=").append( numberFrom );
				}
				if (numberTo != null) {
					path.append("&to=").append( numberTo );
				}
			}
			if (stringStartsWith != null) {
				++queryType;
				path.append("&starts_with=").append(
						UrlUtil.urlEncode(stringStartsWith));
			}
			// 検索条件はちょうど1種類だけ指定されている必要がある
			if (category == null || queryType != 1) {
				ErrorResponder.respondWithError(delegate,
						SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			} else {
				// The friend and account-ban flags are only appended when true; false leaves the
				// parameter out instead of sending 0.
				if (onlyFriends) {
					path.append("&friend_only=1");
				}
				if (isWithoutBanned) {
					path.append("&exclude_account_ban=1");
				}
				path.append("&key=").append(UrlUtil.urlEncode(category));
				// The namespaces parameter is added only for a non-empty name array; null and
				// empty arrays both omit it.
				if (schemaNames != null && schemaNames.length > 0) {
					path.append("&namespaces=").append( UrlUtil.joinEncoded(schemaNames, ",") );
				}
				// Bit 0 wins over bit 1 for the key order, and bit 2 wins over bit 3 for the
				// update-time order. For example, sort 5 (bits 0 and 2) appends
				// "&order_by_key=1&order_by_updated_at=1", sort 10 gives "=2" for both, and sort 0
				// adds neither.
				if ((sort & (1 << 0)) != 0) {
					path.append("&order_by_key=1");
				} else if ((sort & (1 << 1)) != 0) {
					path.append("&order_by_key=2");
				}
				if ((sort & (1 << 2)) != 0) {
					path.append("&order_by_updated_at=1");
				} else if ((sort & (1 << 3)) != 0) {
					path.append("&order_by_updated_at=2");
				}
				// The request is built and sent in one chain, only on the valid branch; the error
				// branch above sends nothing.
				new SakashoRequest().setApiPath(path.toString()).send(
						new CookedResponseDelegate(delegate));
			}
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerDataGetPlayerData(int callbackId, String argsJson) {
		// Player ids come from "ids" and categories from "names"; either may stay null and is
		// passed on as null to PlayerApi.getPlayerDetails.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] ids = null;
			JSONArray ids_tmp = json.optJSONArray("ids");
			if (ids_tmp != null) {
				ids = new int[ids_tmp.length()];
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = ids_tmp.getInt(i);
				}
			}
			String[] categories = null;
			JSONArray categories_tmp = json.optJSONArray("names");
			if (categories_tmp != null) {
				categories = new String[categories_tmp.length()];
				for (int i = 0; i < categories.length; ++i) {
					categories[i] = categories_tmp.getString(i);
				}
			}
			
			PlayerApi.getPlayerDetails(ids, categories,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerDataDeletePlayerData(int callbackId, String argsJson) {
		// Deletes the named schemas' data with the same path shape as
		// sakashoPlayerDataLoadPlayerData, but with no query string.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			try {
				// An invalid name list is answered with ILLEGAL_ARGUMENT and no request is sent.
				Validator.requireNonEmptyAll(schemaNames);
			} catch (IllegalArgumentException e) {
				ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
				return sequence;
			}
			
			StringBuilder path = new StringBuilder();
			path.append("/v1/player/").append(UrlUtil.joinEncoded(schemaNames, ","));

			SakashoRequest request = new SakashoRequest()
					.setApiPath(path.toString());
			// Method code 3 is used, the same code sakashoFriendDeleteFriend uses, while loading
			// the same path leaves the method unset.
			request.setHttpMethod(3);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInventoryGetInventoryRecords(int callbackId, String argsJson) {
		// Passes the parsed ids, or null when "ids" is absent, to InventoryApi.fetchInventories.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] ids = null;
			JSONArray ids_tmp = json.optJSONArray("ids");
			if (ids_tmp != null) {
				ids = new int[ids_tmp.length()];
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = ids_tmp.getInt(i);
				}
			}
			
			InventoryApi.fetchInventories(ids,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInventoryReceiveVirtualCurrencyFromInventory(int callbackId, String argsJson) {
		// Same argument shape as sakashoInventoryGetInventoryRecords, but it calls
		// InventoryApi.fetchInventoriesStandalone.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] ids = null;
			JSONArray ids_tmp = json.optJSONArray("ids");
			if (ids_tmp != null) {
				ids = new int[ids_tmp.length()];
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = ids_tmp.getInt(i);
				}
			}
			
			InventoryApi.fetchInventoriesStandalone(ids,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInventoryGetInventories(int callbackId, String argsJson) {
		// Builds the inventory list path. page, ipp, onlyUnreceived and the scalar type are all
		// required, even when a "types" array will take precedence over type.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			boolean onlyUnreceived = json.getBoolean("onlyUnreceived");
			int type = json.getInt("type");
			int[] types = null;
			JSONArray types_tmp = json.optJSONArray("types");
			if (types_tmp != null) {
				types = new int[types_tmp.length()];
				for (int i = 0; i < types.length; ++i) {
					types[i] = types_tmp.getInt(i);
				}
			}
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/inventories");
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			// A non-empty types array takes precedence over the scalar type. If
			// InventoryApi.hasNegativeId reports a negative id, no type filter is added at all and
			// the scalar is ignored too. Example: types [1,2] adds "&type=1,2"; an absent types
			// with type 3 adds "&type=3"; type -1 adds nothing.
			if (types != null && types.length > 0) {
				if (!InventoryApi.hasNegativeId(types)) {
					String typesStr = StringCodec.joinInts(types, ",");
					path.append("&type=").append(typesStr);
				}
			} else if (type >= 0) {
				path.append("&type=").append(type);
			}
			// Only the false case is sent explicitly; when onlyUnreceived is true, the parameter
			// is omitted.
			if (!onlyUnreceived) {
				path.append("&only_unreceived=false");
			}
			
			SakashoRequest request = new SakashoRequest()
					.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAssetGetAssetList(int callbackId, String argsJson) {
		// The JSON key "name" supplies the prefix handed to AssetManifest.getAsset.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String prefix = JsonUtil.getStringOr(
					json, "name", null);
			
			AssetManifest.getAsset(prefix,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAssetGetAssetListDifference(int callbackId, String argsJson) {
		// Fetches the same asset list as sakashoAssetGetAssetList, but wraps the delegate in an
		// AssetManifestCallback built with the value of "currentAssetList", so that callback
		// receives the result before the caller's delegate.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String prefix = JsonUtil.getStringOr(
					json, "name", null);
			String sourceHash = JsonUtil.getStringOr(
					json, "currentAssetList", null);
			final PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			AssetManifest.getAsset(prefix, new AssetManifestCallback(sourceHash, delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginBonusGetLoginBonuses(int callbackId, String argsJson) {
		// Lists login bonuses; page 1 and ipp 20 give "/v1/login_bonuses?page=1&ipp=20".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/login_bonuses");
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginBonusIncrementLoginCount(int callbackId, String argsJson) {
		// argsJson is not read and there is no try block; the request uses method code 1 on the
		// bare login bonus path with no body.
		int sequence = fixSequence(callbackId);
		PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
		new SakashoRequest()
			.setApiPath("/v1/login_bonuses")
			.setHttpMethod(1).send(
				new CookedResponseDelegate(delegate));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginBonusGetLoginBonusStatuses(int callbackId, String argsJson) {
		// Ids from "ids", or null when absent, go to LoginBonusApi.getStatus.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] ids = null;
			JSONArray ids_tmp = json.optJSONArray("ids");
			if (ids_tmp != null) {
				ids = new int[ids_tmp.length()];
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = ids_tmp.getInt(i);
				}
			}

			LoginBonusApi.getStatus(ids,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLoginBonusIncrementLoginCountIntArray(int callbackId, String argsJson) {
		// Same id parsing as the status call, but the ids go to LoginBonusApi.claim.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] lbIds = null;
			JSONArray lbIds_tmp = json.optJSONArray("ids");
			if (lbIds_tmp != null) {
				lbIds = new int[lbIds_tmp.length()];
				for (int i = 0; i < lbIds.length; ++i) {
					lbIds[i] = lbIds_tmp.getInt(i);
				}
			}

			LoginBonusApi.claim(lbIds,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 * 指定されたIDのログインボーナスレコードを取得します.
	 */
	public static int sakashoLoginBonusGetLoginBonusRecord(int callbackId, String argsJson) {
		// The JSON "id" becomes a path segment. For example, id 5, page 1, ipp 10 and allPrizes
		// true give "/v1/login_bonuses/5?page=1&ipp=10&start=head"; allPrizes false drops the last
		// parameter.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int creatorId = json.getInt("id");
			boolean fromFirst = json.getBoolean("allPrizes");
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/login_bonuses");
			path.append('/').append(creatorId);
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			if (fromFirst) {
				path.append("&start=head");
			}
			SakashoRequest request = new SakashoRequest()
					.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendGetFriends(int callbackId, String argsJson) {
		// Lists friends page by page, for example "/v1/friends?page=2&ipp=50".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friends");
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendSendFriendRequest(int callbackId, String argsJson) {
		// Player 42 with autoAcception true gives "/v1/friend_requests/42?auto_acception=true",
		// sent with method code 1 and no body.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = (Integer)json.getInt("id");
			boolean autoAcception = (Boolean)json.getBoolean("autoAcception");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests").append("/"+ playerId);
			if(autoAcception) {
				path.append("?auto_acception=true");
			}
			
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString())
				.setHttpMethod(1);

			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendGetReceivedRequests(int callbackId, String argsJson) {
		// Pages through received requests at "/v1/friend_requests/received_request".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests/received_request");
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendGetSentRequests(int callbackId, String argsJson) {
		// Pages through sent requests at "/v1/friend_requests/sent_request"; the shape is the same
		// as the received list.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests/sent_request");
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendAcceptFriendRequest(int callbackId, String argsJson) {
		// Accepting uses method code 2 on "/v1/friend_requests/<id>/acception" with no body.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = (Integer)json.getInt("id");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests").append("/"+ playerId).append("/acception");
			SakashoRequest request = new SakashoRequest().setApiPath(path.toString())
					.setHttpMethod(2);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendRefuseFriendRequest(int callbackId, String argsJson) {
		// Refusing one request uses method code 2 on "/v1/friend_requests/<id>/refusal";
		// sakashoFriendRefuseFriendsRequest sends several ids to the same suffix.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = (Integer)json.getInt("id");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests").append("/"+ playerId).append("/refusal");
			SakashoRequest request = new SakashoRequest().setApiPath(path.toString())
					.setHttpMethod(2);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * フレンドリクエストをブロックする.
	 * @internal
	 */
	public static int sakashoFriendBlockFriendRequest(int callbackId, String argsJson) {
		// Blocking uses method code 2 on the "/block" suffix, for example
		// "/v1/friend_requests/7/block".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = (Integer)json.getInt("id");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests").append("/"+ playerId).append("/block");
			SakashoRequest request = new SakashoRequest().setApiPath(path.toString())
					.setHttpMethod(2);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * フレンドリクエストのブロックを解除する.
	 * @internal
	 */
	public static int sakashoFriendUnblockFriendRequest(int callbackId, String argsJson) {
		// Unblocking mirrors blocking, with the "/unblock" suffix and method code 2.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = (Integer)json.getInt("id");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests").append("/"+ playerId).append("/unblock");
			SakashoRequest request = new SakashoRequest().setApiPath(path.toString())
					.setHttpMethod(2);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendDeleteFriendRequest(int callbackId, String argsJson) {
		// Uses method code 3 on "/v1/friend_requests/<id>", without any action suffix.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = (Integer)json.getInt("id");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests/").append(playerId);
			SakashoRequest request = new SakashoRequest().setApiPath(path.toString())
					.setHttpMethod(3);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendDeleteFriend(int callbackId, String argsJson) {
		// Removes a friend with method code 3 on "/v1/friends/<id>"; the same "id" key as the
		// friend request calls is read.
		int newSequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = (Integer)json.getInt("id");
			
			PlatformDelegate delegate = new PlatformDelegate(callbackId, newSequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friends/").append(playerId);
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString())
				.setHttpMethod(3);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, newSequence), "System error: Invalid JSON");
		}
		return newSequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendSetFriendsLimit(int callbackId, String argsJson) {
		// Sends {"friend_limit": n} to "/v1/friends/limit" with method code 2.
		int newSequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int friendLimit = (Integer)json.getInt("friendLimit");
			
			PlatformDelegate delegate = new PlatformDelegate(callbackId, newSequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friends/limit");
			JSONObject data = new JSONObject();
			// A put failure is reported with the exception's own message, unlike the generic text
			// in the outer catch, and the method returns before sending.
			try {
				data.put("friend_limit", friendLimit);
			} catch (JSONException e) {
				ErrorResponder.respondWithMessage(delegate, e.getMessage());
				return newSequence;
			}
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString())
				.setHttpMethod(2)
				.setRequestBody(new CookedRequestBody(data.toString()));
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, newSequence), "System error: Invalid JSON");
		}
		return newSequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendGetFriendsLimit(int callbackId, String argsJson) {
		// argsJson is ignored and there is no try block; the limit is read with an unset method on
		// the same path that the setter writes.
		int newSequence = fixSequence(callbackId);
		PlatformDelegate delegate = new PlatformDelegate(callbackId, newSequence);
		StringBuilder path = new StringBuilder();
		path.append("/v1/friends/limit");
		SakashoRequest request = new SakashoRequest()
			.setApiPath(path.toString());
		request.send(new CookedResponseDelegate(delegate));
		return newSequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendGetBlockedRequests(int callbackId, String argsJson) {
		// Pages through blocked requests at "/v1/friend_requests/blocked_request".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = (Integer)json.getInt("page");
			int ipp = (Integer)json.getInt("ipp");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/friend_requests/blocked_request");
			path.append("?page=").append(page);
			path.append("&ipp=").append(ipp);
			
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendSetFriendsFavoriteValue(int callbackId, String argsJson) {
		// Friend ids are joined with "," into the path and the favorite value is sent as a body,
		// so ids [3,4] with favorite 1 give "/v1/friends/3,4/favorite" and {"favorite":1}.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] friendIds = null;
			JSONArray friendIds_tmp = json.optJSONArray("playerIds");
			if (friendIds_tmp != null) {
				friendIds = new int[friendIds_tmp.length()];
				for (int i = 0; i < friendIds.length; ++i) {
					friendIds[i] = friendIds_tmp.getInt(i);
				}
			}
			int favType = (Integer)json.getInt("favorite");
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			
			// A missing "playerIds" becomes an empty array here, so StringCodec.joinInts never
			// receives null.
			if (friendIds == null) {
				friendIds = new int[0];
			}
			StringBuilder path = new StringBuilder();
			path.append("/v1/friends");
			path.append("/").append(StringCodec.joinInts(friendIds, ","));
			path.append("/favorite");
			JSONObject json_body = new JSONObject();
			try {
				json_body.put("favorite", favType);
			} catch (JSONException e) {
				ErrorResponder.respondWithMessage(delegate, e.getMessage());
				return sequence;
			}

			SakashoRequest request = new SakashoRequest()
					.setApiPath(path.toString()).setHttpMethod(2)
					.setRequestBody(new CookedRequestBody(json_body.toString()));
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendRefuseFriendsRequest(int callbackId, String argsJson) {
		// Refuses several requests at once. The ids are read from the snake_case key "player_ids",
		// unlike "playerIds" elsewhere in this class.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] playerIds = null;
			JSONArray playerIds_tmp = json.optJSONArray("player_ids");
			if (playerIds_tmp != null) {
				playerIds = new int[playerIds_tmp.length()];
				for (int i = 0; i < playerIds.length; ++i) {
					playerIds[i] = playerIds_tmp.getInt(i);
				}
			}
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			try {
				// An id list rejected by Validator.requireNonEmptyInts gets ILLEGAL_ARGUMENT, and
				// no path is built.
				Validator.requireNonEmptyInts(playerIds);
			} catch (IllegalArgumentException e) {
				ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
				return sequence;
			}
			path.append("/v1/friend_requests");
			path.append("/").append(StringCodec.joinInts(playerIds, ","));
			path.append("/refusal");
			SakashoRequest request = new SakashoRequest().setApiPath(path.toString())
					.setHttpMethod(2);
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFriendSetFriendsLimitAndSave(int callbackId, String argsJson) {
		// Sets the friend limit and saves player data in one request: the names form the path and
		// the limit and data form the body. All of "names", "replace" and "limit" must be readable
		// before any check runs.
		int newSequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			String playerData = JsonUtil.getStringOr(
					json, "playerData", null);
			boolean isOverwriting = json.getBoolean("replace");
			int friendLimit = (Integer)json.getInt("limit");
			
			PlatformDelegate delegate = new PlatformDelegate(callbackId, newSequence);
			try {
				Validator.requireNonEmptyAll(schemaNames);
			} catch (IllegalArgumentException e) {
				ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
				return newSequence;
			}
			StringBuilder path = new StringBuilder();
			path.append("/v1/player/").append(UrlUtil.joinEncoded(schemaNames, ","));
			// The path always ends in "/friends/limit?dont_delete=true"; for names a and b it is
			// "/v1/player/<a>,<b>/friends/limit?dont_delete=true".
			path.append("/friends/limit").append("?dont_delete=true");
			JSONObject pdJson = null;
			// playerData must itself parse as a JSON object; if it does not, the caller gets
			// INVALID_JSON_DATA instead of the generic message, and nothing is sent.
			try {
				pdJson = new JSONObject(playerData);
			} catch (JSONException e) {
				ErrorResponder.respondWithError(delegate, SakashoErrorCode.INVALID_JSON_DATA, null);
				return newSequence;
			}
			JSONObject data = new JSONObject();
			try {
				data.put("friend_limit", friendLimit);
				data.put("player_saved_data", pdJson);
			} catch (JSONException e) {
				ErrorResponder.respondWithMessage(delegate, e.getMessage());
				return newSequence;
			}
			// Overwriting selects method code 2 and otherwise code 4, so the "replace" flag
			// changes the request method instead of adding a parameter.
			SakashoRequest request = new SakashoRequest()
				.setApiPath(path.toString())
				.setHttpMethod(isOverwriting ? 2 : 4)
				.setRequestBody(new CookedRequestBody(data.toString()));

			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, newSequence), "System error: Invalid JSON");
		}
		return newSequence;
	}
	/**
	 * @internal
	 */
	public static int sakashoInviteCodeGetInviteCode(int callbackId, String argsJson) {
		// argsJson is ignored and no exception is caught; the request reads "/v1/invite_code" with
		// an unset method.
		int newSequence = fixSequence(callbackId);
		PlatformDelegate delegate = new PlatformDelegate(callbackId, newSequence);
		new SakashoRequest()
			.setApiPath("/v1/invite_code")
			.send(new CookedResponseDelegate(delegate));
		return newSequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInviteCodeUseInviteCode(int callbackId, String argsJson) {
		// Sends {"invite_code": code} to "/v1/invite_code" with method code 2; a null code is
		// still put and sent.
		int newSequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String inviteCode = JsonUtil.getStringOr(
					json, "inviteCode", null);
			PlatformDelegate delegate = new PlatformDelegate(callbackId, newSequence);
			JSONObject data = new JSONObject();
			// A put failure is reported as "System error", a shorter text than the outer catch
			// uses, and the method returns before sending.
			try {
				data.put("invite_code", inviteCode);
			} catch (JSONException e) {
				ErrorResponder.respondWithMessage(delegate, "System error");
				return newSequence;
			}
			new SakashoRequest()
				.setApiPath("/v1/invite_code")
				.setHttpMethod(2)
				.setRequestBody(new CookedRequestBody(data.toString()))
				.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, newSequence), "System error: Invalid JSON");
		}
		return newSequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMessageQueueDeleteMessageQueues(int callbackId, String argsJson) {
		// Queue ids from "ids", or null when absent, go to MessageQueueApi.deleteMessages.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] queueIds = null;
			JSONArray queueIds_tmp = json.optJSONArray("ids");
			if (queueIds_tmp != null) {
				queueIds = new int[queueIds_tmp.length()];
				for (int i = 0; i < queueIds.length; ++i) {
					queueIds[i] = queueIds_tmp.getInt(i);
				}
			}
			
			MessageQueueApi.deleteMessages(queueIds,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMessageQueueDeleteMessageQueuesAndSave(int callbackId, String argsJson) {
		// The save data comes from "playerSaveData" and the value read from "token" is passed on
		// as sourceLastUpdatedAt; both may be null.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] queueIds = null;
			JSONArray queueIds_tmp = json.optJSONArray("ids");
			if (queueIds_tmp != null) {
				queueIds = new int[queueIds_tmp.length()];
				for (int i = 0; i < queueIds.length; ++i) {
					queueIds[i] = queueIds_tmp.getInt(i);
				}
			}
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			String playerSaveData = JsonUtil.getStringOr(
					json, "playerSaveData", null);
			String sourceLastUpdatedAt = JsonUtil.getStringOr(
					json, "token", null);
			
			MessageQueueApi.receiveMessages(
					queueIds, schemaNames, playerSaveData, sourceLastUpdatedAt,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMessageQueueGetMessageQueues(int callbackId, String argsJson) {
		// Unlike the other list calls here, no page is sent: only "ipp" is required, and the label
		// is optional.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			Integer label = JsonUtil.getIntegerOrNull(
					json, "label");
			int ipp = json.getInt("ipp");
			
			PlatformDelegate delegate = new PlatformDelegate(callbackId, sequence);
			StringBuilder path = new StringBuilder();
			path.append("/v1/message_queues");
			// ipp 20 with label 3 gives "/v1/message_queues?ipp=20&label=3"; with no label the
			// path ends after ipp.
			path.append("?ipp=").append(ipp);
			if( label != null ) {
				path.append("&label=").append(label);
			}
			SakashoRequest request = new SakashoRequest()
					.setApiPath(path.toString());
			request.send(new CookedResponseDelegate(delegate));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMessageQueueSendMessageQueues(int callbackId, String argsJson) {
		// Only "serverDeleteFlag" is required; recipients, message, label and expiry may be absent
		// and are passed on as null.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] userIds = null;
			JSONArray userIds_tmp = json.optJSONArray("playerIds");
			if (userIds_tmp != null) {
				userIds = new int[userIds_tmp.length()];
				for (int i = 0; i < userIds.length; ++i) {
					userIds[i] = userIds_tmp.getInt(i);
				}
			}
			String messageBody = JsonUtil.getStringOr(
					json, "message", null);
			Integer label = JsonUtil.getIntegerOrNull(
					json, "label");
			String expiredAt = JsonUtil.getStringOr(
					json, "expiredAt", null);
			boolean serverDeleteFlag = json.getBoolean("serverDeleteFlag");
			
			MessageQueueApi.createMessage(
					userIds, messageBody, label, expiredAt, serverDeleteFlag,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMessageQueueSendMessageQueuesAndSave(int callbackId, String argsJson) {
		// Combines the send fields of sakashoMessageQueueSendMessageQueues with the save fields of
		// the delete-and-save call, in that order, for MessageQueueApi.sendToPlayers.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] recipientPlayerIds = null;
			JSONArray recipientPlayerIds_tmp = json.optJSONArray("playerIds");
			if (recipientPlayerIds_tmp != null) {
				recipientPlayerIds = new int[recipientPlayerIds_tmp.length()];
				for (int i = 0; i < recipientPlayerIds.length; ++i) {
					recipientPlayerIds[i] = recipientPlayerIds_tmp.getInt(i);
				}
			}
			String messageBody = JsonUtil.getStringOr(
					json, "message", null);
			Integer label = JsonUtil.getIntegerOrNull(
					json, "label");
			String expiredAt = JsonUtil.getStringOr(
					json, "expiredAt", null);
			boolean serverDeleteFlag = json.getBoolean("serverDeleteFlag");
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			String playerSaveData = JsonUtil.getStringOr(
					json, "playerSaveData", null);
			String sourceLastUpdatedAt = JsonUtil.getStringOr(
					json, "token", null);
			
			MessageQueueApi.sendToPlayers(
					recipientPlayerIds, messageBody, label, expiredAt, serverDeleteFlag,
					schemaNames, playerSaveData, sourceLastUpdatedAt,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFacebookUnlinkFacebook(int callbackId, String argsJson) {
		// No arguments are read; FacebookLinkApi.unlink receives the delegate and any exception it
		// throws is not caught here.
		int sequence = fixSequence(callbackId);
		FacebookLinkApi.unlink(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFacebookGetFacebookLinkageStatus(int callbackId, String argsJson) {
		// No arguments are read; the status is requested through FacebookLinkApi.fetchStatus.
		int sequence = fixSequence(callbackId);
		FacebookLinkApi.fetchStatus(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoFacebookLinkWithFacebook(int callbackId, String argsJson) {
		// The access token may be absent and is passed on as null, but "isOverwritable" is
		// required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String accessToken = JsonUtil.getStringOr(
					json, "accessToken", null);
			boolean isOverwritable = json.getBoolean("isOverwritable");
			
			FacebookLinkApi.link(
					accessToken, isOverwritable,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRankingGetRankings(int callbackId, String argsJson) {
		// Ignores argsJson and asks RankingApi.getRankings for the list; exceptions propagate to
		// the caller.
		int sequence = fixSequence(callbackId);
		RankingApi.getRankings(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRankingGetRankingRecord(int callbackId, String argsJson) {
		// The ranking is selected by the required int "id".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int id = json.getInt("id");
			
			RankingApi.getRanking(id,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRankingGetRanksAroundSelf(int callbackId, String argsJson) {
		// The JSON keys "type", "from" and "to" supply direction, rankStart and rankEnd; all four
		// ints are required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int rankingId = json.getInt("id");
			int direction = json.getInt("type");
			int rankStart = json.getInt("from");
			int rankEnd = json.getInt("to");
			
			RankingApi.getRankingAround(rankingId, 
					direction, rankStart, rankEnd,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRankingGetTopRanks(int callbackId, String argsJson) {
		// The "type" key is passed as direction, followed by page and ipp, to
		// RankingApi.getRankingTop.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int rankingId = json.getInt("id");
			int direction = json.getInt("type");
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			RankingApi.getRankingTop(rankingId, direction,
					page, ipp,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRankingUpdateRankingScore(int callbackId, String argsJson) {
		// The score is read as a double, so fractional scores keep their fraction; "extra" is an
		// optional string passed on as customJson.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int rankingId = json.getInt("id");
			double score = (Double)json.getDouble("score");
			String customJson = JsonUtil.getStringOr(
					json, "extra", null);
			
			RankingApi.postScore(rankingId, score,
					customJson,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRankingClaimRankingRewards(int callbackId, String argsJson) {
		// The JSON "id" selects the ranking whose rewards RankingApi.getRankingRewards is asked
		// for.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int rankingId = json.getInt("id");
			
			RankingApi.getRankingRewards(rankingId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRankingGetRankingRecordsByKeys(int callbackId, String argsJson) {
		// Ranking keys come from "keys"; absent, null goes to RankingApi.getRankingMasters.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] mappingValues = null;
			JSONArray mappingValues_tmp = json.optJSONArray("keys");
			if (mappingValues_tmp != null) {
				mappingValues = new String[mappingValues_tmp.length()];
				for (int i = 0; i < mappingValues.length; ++i) {
					mappingValues[i] = mappingValues_tmp.getString(i);
				}
			}
			
			RankingApi.getRankingMasters(mappingValues,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRegularRankingGetRegularRankingCategories(int callbackId, String argsJson) {
		// Only page and ipp are read, and both are required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			RegularRankingApi.getCategories(page, ipp,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRegularRankingGetRegularRankings(int callbackId, String argsJson) {
		// The category id is a string here, not an int; the required "sortOrderByTargetId" becomes
		// sortType.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String categoryId = JsonUtil.getStringOr(
					json, "categoryId", null);
			int sortType = json.getInt("sortOrderByTargetId");
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			RegularRankingApi.getCategoryRanking(categoryId, sortType, page, ipp,
					new PlatformDelegate(callbackId, sequence));
			
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRegularRankingGetRegularRankingTopRanks(int callbackId, String argsJson) {
		// Category and target ids are both optional strings, while page and ipp are required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String categoryId = JsonUtil.getStringOr(
					json, "categoryId", null);
			String targetId = JsonUtil.getStringOr(
					json, "targetId", null);
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			RegularRankingApi.getCategoryTargetRanking(categoryId, targetId,
					page, ipp,
					new PlatformDelegate(callbackId, sequence));
			
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoRegularRankingGetRegularRankingRanksAroundTarget(int callbackId, String argsJson) {
		// Only "playerId" is nullable among the numbers; a null Integer reaches
		// RegularRankingApi.getCategoryTargetAround as is.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String categoryId = JsonUtil.getStringOr(
					json, "categoryId", null);
			String targetId = JsonUtil.getStringOr(
					json, "targetId", null);
			int rankStart = json.getInt("from");
			int rankEnd = json.getInt("to");
			Integer playerId = JsonUtil.getIntegerOrNull(
					json, "playerId");
			
			RegularRankingApi.getCategoryTargetAround(
					categoryId, targetId, rankStart, rankEnd, playerId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenCreatePlayer(int callbackId, String argsJson) {
		// No arguments are read; PlayerSession.createPlayerToken gets the delegate and exceptions
		// are not caught here.
		int sequence = fixSequence(callbackId);
		PlayerSession.createPlayerToken(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenCreatePlayerSession(int callbackId, String argsJson) {
		// Calls PlayerSession.refreshSession; argsJson is unused.
		int sequence = fixSequence(callbackId);
		PlayerSession.refreshSession(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenCreatePlayerFromPassphrase(int callbackId, String argsJson) {
		// The passphrase is optional in the JSON and is handed to
		// PlayerSession.loginWithPassphrase as null when absent.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String passphrase = JsonUtil.getStringOr(json, "passphrase", null);
			
			PlayerSession.loginWithPassphrase(
					passphrase, new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenGetPlayerStatus(int callbackId, String argsJson) {
		// Calls PlayerSession.getStatus with a delegate under the fixed sequence.
		int sequence = fixSequence(callbackId);
		PlayerSession.getStatus(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenClearDeviceLoginData(int callbackId, String argsJson) {
		// No sequence is allocated and no delegate exists, so nothing is reported back after
		// PlayerSession.logout; the method always returns 0.
		PlayerSession.logout();
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenSetDeviceName(int callbackId, String argsJson) {
		// Values are stored only when SakashoSystem.isDebugBuild is true; otherwise the call
		// returns 0 and does nothing. A parse failure reports under sequence 0, since none was
		// allocated.
		if (SakashoSystem.isDebugBuild()) {
			try {
				JSONObject json = new JSONObject(argsJson);
				String name = JsonUtil.getStringOr(json, "deviceName", null);
				String key = JsonUtil.getStringOr(json, "gameId", null);
				
				PlayerSession.storeDeviceName(name, key);
			} catch (final Exception e) {
				ErrorResponder.respondWithMessage(
						new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
			}
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenSetUserToken(int callbackId, String argsJson) {
		// Debug-only, like the device-name setter: the "userToken" value is stored with its game
		// id through PlayerSession.storeUserToken.
		if (SakashoSystem.isDebugBuild()) {
			try {
				JSONObject json = new JSONObject(argsJson);
				String deviceToken = JsonUtil.getStringOr(json, "userToken", null);
				String gameId = JsonUtil.getStringOr(json, "gameId", null);
				
				PlayerSession.storeUserToken(deviceToken, gameId);
			} catch (final Exception e) {
				ErrorResponder.respondWithMessage(
						new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
			}
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenGetDeviceName(int callbackId, String argsJson) {
		// The sequence is fixed before the debug check, so the same value is returned in every
		// build, but outside debug builds no delegate is created for it.
		int sequence = fixSequence(callbackId);
		if (SakashoSystem.isDebugBuild()) {
			try {
				JSONObject json = new JSONObject(argsJson);
				String gameId = JsonUtil.getStringOr(
						json, "gameId", null);
				
				PlayerSession.fetchDeviceName(
						gameId, new PlatformDelegate(callbackId, sequence));
			} catch (final Exception e) {
				ErrorResponder.respondWithMessage(
						new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
			}
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenGetUserToken(int callbackId, String argsJson) {
		// The same debug-only pattern as the device-name getter, but it calls
		// PlayerSession.fetchUserToken.
		int sequence = fixSequence(callbackId);
		if (SakashoSystem.isDebugBuild()) {
			try {
				JSONObject json = new JSONObject(argsJson);
				String gameId = JsonUtil.getStringOr(
						json, "gameId", null);
				
				PlayerSession.fetchUserToken(
						gameId, new PlatformDelegate(callbackId, sequence));
			} catch (final Exception e) {
				ErrorResponder.respondWithMessage(
						new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
			}
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoUserTokenCreatePlayerFromFacebookToken(int callbackId, String argsJson) {
		// The access token may be absent and is passed on as null to
		// PlayerSession.loginWithFacebook.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String accessToken = JsonUtil.getStringOr(json, "accessToken", null);
			
			PlayerSession.loginWithFacebook(
					accessToken, new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPassphraseGetPassphrase(int callbackId, String argsJson) {
		// No arguments are read; the request goes to PassphraseApi.requestPassphrase.
		int sequence = fixSequence(callbackId);
		PassphraseApi.requestPassphrase(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoLogSendLogInternal(int callbackId, String argsJson) {
		// Each element of "logData" must be a JSON object with optional "label" and "jsonData"
		// strings; "useNewEndpoint" is required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			LogEntry[] logs = null;
			JSONArray logs_tmp = json.optJSONArray("logData");
			if (logs_tmp != null) {
				logs = new LogEntry[logs_tmp.length()];
				for (int i = 0; i < logs.length; ++i) {
					// A new LogEntry is filled per element, so the array keeps the input order; a
					// non-object element throws from getJSONObject and fails the whole call.
					LogEntry entry = new LogEntry();
					JSONObject innerJson = logs_tmp.getJSONObject(i);
					entry.label = JsonUtil.getStringOr(
							innerJson, "label", null);
					entry.jsonData = JsonUtil.getStringOr(
							innerJson, "jsonData", null);
					logs[i] = entry;
				}
			}
			boolean useNewEndpoint = json.getBoolean("useNewEndpoint");
			
			LogApi.sendLogs(
					logs, useNewEndpoint,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoCommonTemplateGetCommonTemplate(int callbackId, String argsJson) {
		// The JSON key "name" is read into id and passed to TemplateApi.renderTemplate.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String id = JsonUtil.getStringOr(
					json, "name", null);
			
			TemplateApi.renderTemplate(id,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPushNotificationBlockPushNotifications(int callbackId, String argsJson) {
		// Blocking uses a fresh sequence, unlike accepting below, which uses 0.
		int sequence = fixSequence(callbackId);
		PushNotifications.disablePush(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPushNotificationAcceptPushNotifications(int callbackId, String argsJson) {
		// Accepting uses sequence 0 and returns 0.
		PushNotifications.enablePush(new PlatformDelegate(callbackId, 0));
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPushNotificationGetPushNotificationStatus(int callbackId, String argsJson) {
		// Status is requested through PushNotifications.getPushStatus; argsJson is unused.
		int sequence = fixSequence(callbackId);
		PushNotifications.getPushStatus(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPushNotificationSetPushNotificationDeviceTokenInternal(int callbackId, String argsJson) {
		// Returns 0 and allocates no sequence; after argsJson parses, PushNotifications.clearState
		// is called, and a parse failure is reported with sequence 0.
		try {
			JSONObject json = new JSONObject(argsJson);
			JsonUtil.getStringOr(json, "deviceToken", null);
			PushNotifications.clearState();
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPushNotificationSendPushNotification(int callbackId, String argsJson) {
		// Only the recipient array is specific to this call; the eleven message fields after it
		// are read the same way in the friends and all-users variants, each optional, with
		// timeToLive and the badge number as nullable Integers.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] recipientPlayerIds = null;
			JSONArray recipientPlayerIds_tmp = json.optJSONArray("recipientIds");
			if (recipientPlayerIds_tmp != null) {
				recipientPlayerIds = new int[recipientPlayerIds_tmp.length()];
				for (int i = 0; i < recipientPlayerIds.length; ++i) {
					recipientPlayerIds[i] = recipientPlayerIds_tmp.getInt(i);
				}
			}
			String messageBody = JsonUtil.getStringOr(
					json, "message", null);
			Integer timeToLive = JsonUtil.getIntegerOrNull(
					json, "timeToLive");
			String iosCategory = JsonUtil.getStringOr(
					json, "iOSCategory", null);
			Integer iosBadgeNumber = JsonUtil.getIntegerOrNull(
					json, "iOSBadgeNumber");
			String iosSoundFilePath = JsonUtil.getStringOr(
					json, "iOSSoundPath", null);
			String androidTitle = JsonUtil.getStringOr(
					json, "androidMessageTitle", null);
			String androidCollapseKey = JsonUtil.getStringOr(
					json, "androidCollapseKey", null);
			String androidLargeIcon = JsonUtil.getStringOr(
					json, "androidLargeIconName", null);
			String androidLargeIconUrl = JsonUtil.getStringOr(
					json, "androidLargeIconUrl", null);
			String androidSmallIcon = JsonUtil.getStringOr(
					json, "androidSmallIconName", null);
			String androidExtraJson = JsonUtil.getStringOr(
					json, "extras", null);
			
			PushNotifications.sendToUsers(
					recipientPlayerIds, messageBody, timeToLive, iosCategory, iosBadgeNumber,
					iosSoundFilePath, androidTitle, androidCollapseKey,
					androidLargeIcon, androidLargeIconUrl, androidSmallIcon, androidExtraJson,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPushNotificationSendPushNotificationToFriends(int callbackId, String argsJson) {
		// Same message fields as sakashoPushNotificationSendPushNotification, with no recipient
		// list; they go to PushNotifications.sendToFriends.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String messageBody = JsonUtil.getStringOr(
					json, "message", null);
			Integer timeToLive = JsonUtil.getIntegerOrNull(
					json, "timeToLive");
			String iosCategory = JsonUtil.getStringOr(
					json, "iOSCategory", null);
			Integer iosBadgeNumber = JsonUtil.getIntegerOrNull(
					json, "iOSBadgeNumber");
			String iosSoundFilePath = JsonUtil.getStringOr(
					json, "iOSSoundPath", null);
			String androidTitle = JsonUtil.getStringOr(
					json, "androidMessageTitle", null);
			String androidCollapseKey = JsonUtil.getStringOr(
					json, "androidCollapseKey", null);
			String androidLargeIcon = JsonUtil.getStringOr(
					json, "androidLargeIconName", null);
			String androidLargeIconUrl = JsonUtil.getStringOr(
					json, "androidLargeIconUrl", null);
			String androidSmallIcon = JsonUtil.getStringOr(
					json, "androidSmallIconName", null);
			String androidExtraJson = JsonUtil.getStringOr(
					json, "extras", null);
			
			PushNotifications.sendToFriends(
					messageBody, timeToLive, iosCategory, iosBadgeNumber,
					iosSoundFilePath, androidTitle, androidCollapseKey,
					androidLargeIcon, androidLargeIconUrl, androidSmallIcon, androidExtraJson,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPushNotificationSendPushNotificationToAllUsers(int callbackId, String argsJson) {
		// Same fields again, sent to PushNotifications.sendToAll without a recipient list.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String messageBody = JsonUtil.getStringOr(
					json, "message", null);
			Integer timeToLive = JsonUtil.getIntegerOrNull(
					json, "timeToLive");
			String iosCategory = JsonUtil.getStringOr(
					json, "iOSCategory", null);
			Integer iosBadgeNumber = JsonUtil.getIntegerOrNull(
					json, "iOSBadgeNumber");
			String iosSoundFilePath = JsonUtil.getStringOr(
					json, "iOSSoundPath", null);
			String androidTitle = JsonUtil.getStringOr(
					json, "androidMessageTitle", null);
			String androidCollapseKey = JsonUtil.getStringOr(
					json, "androidCollapseKey", null);
			String androidLargeIcon = JsonUtil.getStringOr(
					json, "androidLargeIconName", null);
			String androidLargeIconUrl = JsonUtil.getStringOr(
					json, "androidLargeIconUrl", null);
			String androidSmallIcon = JsonUtil.getStringOr(
					json, "androidSmallIconName", null);
			String androidExtraJson = JsonUtil.getStringOr(
					json, "extras", null);
			
			PushNotifications.sendToAll(
					messageBody, timeToLive, iosCategory, iosBadgeNumber,
					iosSoundFilePath, androidTitle, androidCollapseKey,
					androidLargeIcon, androidLargeIconUrl, androidSmallIcon, androidExtraJson,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	public static int sakashoPushNotificationRegisterPushNotificationSettings(int callbackId, String argsJson) {
		// argsJson is ignored and there is no try block; PushNotifications.releaseResources is
		// called and 0 is returned.
		PushNotifications.releaseResources();
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInquiryGetInquiryResponses(int callbackId, String argsJson) {
		// Only page and ipp are read; both are required ints.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			InquiryApi.getInquiries(page, ipp,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInquiryGetInquiryResponse(int callbackId, String argsJson) {
		// The inquiry id comes from the JSON key "uid".
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int inquiryId = json.getInt("uid");
			
			InquiryApi.getInquiry(inquiryId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInquirySetInquiryResponseStatus(int callbackId, String argsJson) {
		// "uid" and "state" are both required, and go to InquiryApi.setInquiryFlag as inquiryId
		// and status.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int inquiryId = json.getInt("uid");
			int status = json.getInt("state");
			
			InquiryApi.setInquiryFlag(inquiryId, status,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInquiryDeleteInquiryResponse(int callbackId, String argsJson) {
		// Reads "uid" and calls InquiryApi.flagInquiry with it.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int inquiryId = json.getInt("uid");
			
			InquiryApi.flagInquiry(inquiryId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInquirySendInquiry(int callbackId, String argsJson) {
		// Subject and body are optional strings; "inReplyToUid" is a nullable Integer, so a new
		// inquiry can omit it. The order changes here: subject comes before body in the call.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String body = JsonUtil.getStringOr(
					json, "body", null);
			String subject = JsonUtil.getStringOr(
					json, "subject", null);
			Integer replyTo = JsonUtil.getIntegerOrNull(
					json, "inReplyToUid");
			
			InquiryApi.postInquiry(subject, body, replyTo,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoInquiryGetInquiryResponsesNumber(int callbackId, String argsJson) {
		// The "searchQuery" string is passed unparsed as queryJson.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String queryJson = JsonUtil.getStringOr(
					json, "searchQuery", null);
			
			InquiryApi.getInquiryReplyCount(queryJson,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoNgWordsGetNgWords(int callbackId, String argsJson) {
		// No arguments are read; NgWordApi.getNgWords receives the delegate directly.
		int sequence = fixSequence(callbackId);
		
		NgWordApi.getNgWords(
				new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoNgWordsValidate(int callbackId, String argsJson) {
		// Copies the "targets" object into a string map; a missing "targets" leaves content null.
		// For example, {"targets":{"a":"x"}} gives a map with a -> x.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			Map<String, String> content = null;
			JSONObject content_tmp = json.optJSONObject("targets");
			if (content_tmp != null) {
				content = new HashMap<String, String>();
				// keys() walks every key of the targets object; JSONObject gives no order
				// guarantee, and a HashMap does not keep one either.
				Iterator<String> itr = content_tmp.keys();
				while (itr.hasNext()) {
					String key = itr.next();
					String value = JsonUtil.getStringOr(
							content_tmp, key, null);
					// valueがnullのものは対象外
					if (value != null) {
						content.put(key, value);
					}
				}
			}
			
			NgWordApi.validateNgWords(content,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	
	/**
	 * @internal
	 */
	public static int sakashoHadoopLogSendLogToHadoop(int callbackId, String argsJson) {
		// Each "logData" element must be an object; "eventId" and "jsonData" are optional strings
		// copied into a HadoopLogEntry.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			HadoopLogEntry[] logs = null;
			JSONArray logs_tmp = json.optJSONArray("logData");
			if (logs_tmp != null) {
				logs = new HadoopLogEntry[logs_tmp.length()];
				for (int i = 0; i < logs.length; ++i) {
					HadoopLogEntry entry = new HadoopLogEntry();
					JSONObject innerJson = logs_tmp.getJSONObject(i);
					entry.eventId = JsonUtil.getStringOr(
							innerJson, "eventId", null);
					entry.jsonData = JsonUtil.getStringOr(
							innerJson, "jsonData", null);
					logs[i] = entry;
				}
			}
			
			// The array, or null when "logData" is absent, is handed to LogUploader.uploadLogs.
			LogUploader.uploadLogs(
					logs, new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * A positive seq yields a new value from SakashoSystem.nextSequence; zero and negative values
	 * yield 0. So callbackId 4 gets a fresh sequence while callbackId 0 or -1 gets 0, and each
	 * positive call draws another sequence even when it repeats the same callbackId.
	 */
	private static int fixSequence(int seq) {
		if (seq > 0) {
			return SakashoSystem.nextSequence();
		} else {
			return 0;
		}
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBirthdaySetBirthday(int callbackId, String argsJson) {
		// Year and month are both required ints; no range is checked here.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int year = json.getInt("year");
			int month = json.getInt("month");
			
			BirthdayApi.setBirthday(year, month,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBirthdayGetAgeZone(int callbackId, String argsJson) {
		// No arguments are read; BirthdayApi.getAgeZone receives the delegate.
		int sequence = fixSequence(callbackId);
		BirthdayApi.getAgeZone(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBirthdayJudgeAgeMatching(int callbackId, String argsJson) {
		// Player ids come from "player_ids"; absent, null goes to BirthdayApi.judgeAgeMatching.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] ids = null;
			JSONArray ids_tmp = json.optJSONArray("player_ids");
			if (ids_tmp != null) {
				ids = new int[ids_tmp.length()];
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = ids_tmp.getInt(i);
				}
			}
			
			BirthdayApi.judgeAgeMatching(ids,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAchievementGetAchievements(int callbackId, String argsJson) {
		// No arguments are read; AchievementsApi.fetchAll gets the delegate and exceptions are not
		// caught.
		int sequence = fixSequence(callbackId);
		
		AchievementsApi.fetchAll(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAchievementGetAchievementRecords(int callbackId, String argsJson) {
		// Keys from "keys" go to AchievementsApi.fetchByKeys; absent, null.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] mappingValues = null;
			JSONArray mappingValues_tmp = json.optJSONArray("keys");
			if (mappingValues_tmp != null) {
				mappingValues = new String[mappingValues_tmp.length()];
				for (int i = 0; i < mappingValues.length; ++i) {
					mappingValues[i] = mappingValues_tmp.getString(i);
				}
			}
			
			AchievementsApi.fetchByKeys(mappingValues,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAchievementClaimAchievementPrizes(int callbackId, String argsJson) {
		// Same key parsing as the record lookup, but the keys go to AchievementsApi.unlock.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] mappingValues = null;
			JSONArray mappingValues_tmp = json.optJSONArray("keys");
			if (mappingValues_tmp != null) {
				mappingValues = new String[mappingValues_tmp.length()];
				for (int i = 0; i < mappingValues.length; ++i) {
					mappingValues[i] = mappingValues_tmp.getString(i);
				}
			}
			
			AchievementsApi.unlock(mappingValues,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAchievementClaimAchievementPrizesAndSave(int callbackId, String argsJson) {
		// Only "asReceived" is required; keys, schema names and "playerData" may be absent and
		// become null.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] unlockKeys = null;
			JSONArray unlockKeys_tmp = json.optJSONArray("keys");
			if (unlockKeys_tmp != null) {
				unlockKeys = new String[unlockKeys_tmp.length()];
				for (int i = 0; i < unlockKeys.length; ++i) {
					unlockKeys[i] = unlockKeys_tmp.getString(i);
				}
			}
			String[] schemaNames = null;
			JSONArray schemaNames_tmp = json.optJSONArray("names");
			if (schemaNames_tmp != null) {
				schemaNames = new String[schemaNames_tmp.length()];
				for (int i = 0; i < schemaNames.length; ++i) {
					schemaNames[i] = schemaNames_tmp.getString(i);
				}
			}
			String playerSaveData = JsonUtil.getStringOr(
					json, "playerData", null);
			boolean receiveAsUnlock = json.getBoolean("asReceived");
			
			AchievementsApi.saveData(unlockKeys, schemaNames, playerSaveData, receiveAsUnlock,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoItemSetGetItemSetRecord(int callbackId, String argsJson) {
		// The optional "itemSetName" string is handed to ItemSetRequests.fetchItems.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String itemSetName = JsonUtil.getStringOr(json, "itemSetName", null);
			
			ItemSetRequests.fetchItems(itemSetName,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetToken(int callbackId, String argsJson) {
		// This and the other parameterless support-site calls below ignore argsJson, so nothing is
		// caught; each only picks which SupportApi method gets the delegate.
		int sequence = fixSequence(callbackId);
		
		SupportApi.requestToken(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetInformationURL(int callbackId, String argsJson) {
		// Calls SupportApi.getInformation.
		int sequence = fixSequence(callbackId);
		
		SupportApi.getInformation(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetInquiryURL(int callbackId, String argsJson) {
		// Calls SupportApi.getInquiries.
		int sequence = fixSequence(callbackId);
		
		SupportApi.getInquiries(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetOpinionURL(int callbackId, String argsJson) {
		// Calls SupportApi.createOpinion.
		int sequence = fixSequence(callbackId);
		
		SupportApi.createOpinion(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetCampaignURL(int callbackId, String argsJson) {
		// Calls SupportApi.getCampaigns.
		int sequence = fixSequence(callbackId);
		
		SupportApi.getCampaigns(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetInviteCodeURL(int callbackId, String argsJson) {
		// Calls SupportApi.createInviteCode.
		int sequence = fixSequence(callbackId);
		
		SupportApi.createInviteCode(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetMyInviteCodeURL(int callbackId, String argsJson) {
		// Calls SupportApi.getInviteCodes.
		int sequence = fixSequence(callbackId);
		
		SupportApi.getInviteCodes(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetCommonTemplateURL(int callbackId, String argsJson) {
		// The JSON key "name" supplies the template id.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String id = JsonUtil.getStringOr(
					json, "name", null);
			
			SupportApi.getTemplate(id,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetRemainingForCurrencyIdsURL(int callbackId, String argsJson) {
		// Currency type ids from "ids", or null, go to SupportApi.getVirtualCurrencyBalances.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] currencyTypeIds = null;
			JSONArray currencyTypeIds_tmp = json.optJSONArray("ids");
			if (currencyTypeIds_tmp != null) {
				currencyTypeIds = new int[currencyTypeIds_tmp.length()];
				for (int i = 0; i < currencyTypeIds.length; ++i) {
					currencyTypeIds[i] = currencyTypeIds_tmp.getInt(i);
				}
			}
			
			SupportApi.getVirtualCurrencyBalances(currencyTypeIds,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetConstrainedPlayerDataURL(int callbackId, String argsJson) {
		// Calls SupportApi.getPlayerSavedData without parsing argsJson.
		int sequence = fixSequence(callbackId);
		
		SupportApi.getPlayerSavedData(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetConstrainedPlayerDataEditURL(int callbackId, String argsJson) {
		// The JSON key "label" supplies the schema name string here, not an int label.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String schemaNameStr = JsonUtil.getStringOr(
					json, "label", null);
			
			SupportApi.editPlayerSavedData(schemaNameStr,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetCustomizedInformationURL(int callbackId, String argsJson) {
		// Calls SupportApi.getCustomizedInformation without parsing argsJson.
		int sequence = fixSequence(callbackId);
		
		SupportApi.getCustomizedInformation(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetOriginalTemplateURL(int callbackId, String argsJson) {
		// Same "name" parsing as the common template call, but it calls
		// SupportApi.getOriginalTemplate.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String id = JsonUtil.getStringOr(
					json, "name", null);
			
			SupportApi.getOriginalTemplate(id,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	/**
	 * @internal
	 */
	public static int sakashoSupportSiteGetViolationReportURL(int callbackId, String argsJson) {
		// "offenderPlayerId" is required, while the name from "offenderPlayerName" and the content
		// from "violationContentExtra" may be null.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int offenderPlayerId = (Integer)json.getInt("offenderPlayerId");
			String offenderPlayerNameAlias = JsonUtil.getStringOr(json, "offenderPlayerName", null);
			String violationContent = JsonUtil.getStringOr(
					json, "violationContentExtra", null);
			
			SupportApi.reportViolation(offenderPlayerId,
					offenderPlayerNameAlias, violationContent,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoOpinionGetOpinionCategories(int callbackId, String argsJson) {
		// No arguments are read; OpinionApi.getOpinionCategories receives the delegate.
		int sequence = fixSequence(callbackId);
		
		OpinionApi.getOpinionCategories(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoOpinionPostOpinion(int callbackId, String argsJson) {
		// The category id is a nullable Integer and the text comes from "message"; both may be
		// absent.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			Integer categoryId = JsonUtil.getIntegerOrNull(
					json, "categoryId");
			String content = JsonUtil.getStringOr(
					json, "message", null);
			
			OpinionApi.postOpinion(categoryId, content,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsGetThreadCommentRecord(int callbackId, String argsJson) {
		// Both the thread id and the comment index are required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = (Integer)json.getInt("threadId");
			int index = (Integer)json.getInt("commentIndex");
			
			ThreadApi.getComment(threadId, index,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsGetThreadComments(int callbackId, String argsJson) {
		// "writerId" is read as a required int into onlyYourOwn; "excludeDeleted" and "sortOrder"
		// are required too.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = (Integer)json.getInt("threadId");
			int onlyYourOwn = (Integer)json.getInt("writerId");
			boolean shouldExcludeDeleted = json.getBoolean("excludeDeleted");
			int orderType = (Integer)json.getInt("sortOrder");
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			ThreadApi.listComments(threadId, onlyYourOwn, shouldExcludeDeleted, orderType, page, ipp,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsGetThreadCommentMarks(int callbackId, String argsJson) {
		// The thread id, comment index, mark type, page and ipp are all required ints.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = (Integer)json.getInt("threadId");
			int index = (Integer)json.getInt("commentIndex");
			int markType = (Integer)json.getInt("markType");
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			ThreadApi.listCommentMarks(threadId, index, markType,
					page, ipp, new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsGetThreads(int callbackId, String argsJson) {
		// The JSON keys "op" and "threadOwnerId" supply mode and onlyYourOwn; only "threadGroup"
		// may be absent.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int mode = json.getInt("op");
			int onlyYourOwn = (Integer)json.getInt("threadOwnerId");
			String groupName = JsonUtil.getStringOr(json, "threadGroup", null);
			boolean excludeBlockedThreads = json.getBoolean("excludeBlockedThreads");
			int sort = (Integer)json.getInt("sortKey");
			int order = (Integer)json.getInt("sortOrder");
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			ThreadApi.listThreads(mode, onlyYourOwn,
					groupName, excludeBlockedThreads, sort, order, page, ipp,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsCreateThread(int callbackId, String argsJson) {
		// The strings may be absent, but the six ints, including "applyOwnerBlacklist", are
		// required; the three player id lists stay null when absent. The values are then passed in
		// a fixed order that ThreadApi.createThread relies on.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String title = JsonUtil.getStringOr(
					json, "title", null);
			String detail = JsonUtil.getStringOr(
					json, "detail", null);
			String groupName = JsonUtil.getStringOr(
					json, "threadGroup", null);
			String customString = JsonUtil.getStringOr(
					json, "extra", null);
			int minBytes = json.getInt("minCommentBytes");
			int maxBytes = json.getInt("maxCommentBytes");
			int maxNumber = json.getInt("maxComments");
			int expireDays = json.getInt("expireDays");
			int score = json.getInt("threadScore");
			int[] readIds = null;
			JSONArray readIds_tmp = json.optJSONArray("readPlayerIds");
			if (readIds_tmp != null) {
				readIds = new int[readIds_tmp.length()];
				for (int i = 0; i < readIds.length; ++i) {
					readIds[i] = readIds_tmp.getInt(i);
				}
			}
			int[] writeIds = null;
			JSONArray writeIds_tmp = json.optJSONArray("writePlayerIds");
			if (writeIds_tmp != null) {
				writeIds = new int[writeIds_tmp.length()];
				for (int i = 0; i < writeIds.length; ++i) {
					writeIds[i] = writeIds_tmp.getInt(i);
				}
			}
			int[] updateIds = null;
			JSONArray updateIds_tmp = json.optJSONArray("updatePlayerIds");
			if (updateIds_tmp != null) {
				updateIds = new int[updateIds_tmp.length()];
				for (int i = 0; i < updateIds.length; ++i) {
					updateIds[i] = updateIds_tmp.getInt(i);
				}
			}
			int applyBlacklist = json.getInt("applyOwnerBlacklist");
			
			ThreadApi.createThread(
					title, detail, groupName, customString, minBytes, maxBytes,
					maxNumber, expireDays, score, readIds, writeIds, updateIds,
					applyBlacklist,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsCreateThreadComment(int callbackId, String argsJson) {
		// Content, nickname and extra may be null, while "replyTo" and "sage" are required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = json.getInt("threadId");
			String body = JsonUtil.getStringOr(
					json, "content", null);
			String alias = JsonUtil.getStringOr(
					json, "nickname", null);
			String customString = JsonUtil.getStringOr(
					json, "extra", null);
			int replyTo = json.getInt("replyTo");
			boolean sage = json.getBoolean("sage");
			
			ThreadApi.createComment(threadId, body, alias, customString,
					replyTo, sage,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsUpdateThread(int callbackId, String argsJson) {
		// Reads the same fields as sakashoBbsCreateThread, plus a leading "threadId", and passes
		// them in the same order to ThreadApi.updateThread.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = json.getInt("threadId");
			String title = JsonUtil.getStringOr(
					json, "title", null);
			String detail = JsonUtil.getStringOr(
					json, "detail", null);
			String groupName = JsonUtil.getStringOr(
					json, "threadGroup", null);
			String customString = JsonUtil.getStringOr(
					json, "extra", null);
			int minBytes = json.getInt("minCommentBytes");
			int maxBytes = json.getInt("maxCommentBytes");
			int maxNumber = json.getInt("maxComments");
			int expireDays = json.getInt("expireDays");
			int score = json.getInt("threadScore");
			int[] readIds = null;
			JSONArray readIds_tmp = json.optJSONArray("readPlayerIds");
			if (readIds_tmp != null) {
				readIds = new int[readIds_tmp.length()];
				for (int i = 0; i < readIds.length; ++i) {
					readIds[i] = readIds_tmp.getInt(i);
				}
			}
			int[] writeIds = null;
			JSONArray writeIds_tmp = json.optJSONArray("writePlayerIds");
			if (writeIds_tmp != null) {
				writeIds = new int[writeIds_tmp.length()];
				for (int i = 0; i < writeIds.length; ++i) {
					writeIds[i] = writeIds_tmp.getInt(i);
				}
			}
			int[] updateIds = null;
			JSONArray updateIds_tmp = json.optJSONArray("updatePlayerIds");
			if (updateIds_tmp != null) {
				updateIds = new int[updateIds_tmp.length()];
				for (int i = 0; i < updateIds.length; ++i) {
					updateIds[i] = updateIds_tmp.getInt(i);
				}
			}
			int applyBlacklist = json.getInt("applyOwnerBlacklist");
			
			ThreadApi.updateThread(
					threadId, title, detail, groupName, customString,
					minBytes, maxBytes, maxNumber, expireDays, score,
					readIds, writeIds, updateIds, applyBlacklist,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsUpdateThreadComment(int callbackId, String argsJson) {
		// Reads the same fields as sakashoBbsCreateThreadComment, plus a comment index, and passes
		// them after threadId and index.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = json.getInt("threadId");
			int index = json.getInt("commentIndex");
			String body = JsonUtil.getStringOr(
					json, "content", null);
			String alias = JsonUtil.getStringOr(
					json, "nickname", null);
			String customString = JsonUtil.getStringOr(
					json, "extra", null);
			int replyTo = json.getInt("replyTo");
			boolean sage = json.getBoolean("sage");

			ThreadApi.updateComment(
					threadId, index,
					body, alias, customString,
					replyTo, sage,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsMarkThreadComment(int callbackId, String argsJson) {
		// The thread id, comment index and "markType" are all required, and go to
		// ThreadApi.markComment.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = json.getInt("threadId");
			int index = json.getInt("commentIndex");
			int mark = json.getInt("markType");
			
			ThreadApi.markComment(threadId, index, mark,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsUnmarkThreadComment(int callbackId, String argsJson) {
		// Takes the same three ints as marking, passed to ThreadApi.unmarkComment.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = json.getInt("threadId");
			int index = json.getInt("commentIndex");
			int mark = json.getInt("markType");
			
			ThreadApi.unmarkComment(threadId, index, mark,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsDeleteThread(int callbackId, String argsJson) {
		// Only "threadId" is read.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = json.getInt("threadId");
			
			ThreadApi.deleteThread(threadId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoBbsDeleteThreadComment(int callbackId, String argsJson) {
		// "threadId" and "commentIndex" identify the comment passed to ThreadApi.deleteComment.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int threadId = json.getInt("threadId");
			int index = json.getInt("commentIndex");
			
			ThreadApi.deleteComment(threadId, index,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoGameServerLinkageGetLinkagePlayerToken(int callbackId, String argsJson) {
		// No arguments are read; GameServerLinkageApi.getPlayerToken gets the delegate and
		// exceptions are not caught.
		int sequence = fixSequence(callbackId);
		GameServerLinkageApi.getPlayerToken(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoNormalLotProductGetNormalLotItems(int callbackId, String argsJson) {
		// "productId" and "quantity" are both required before
		// NormalLotRequests.fetchNormalLotItems is called.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int productId = json.getInt("productId");
			int quantity = json.getInt("quantity");
			
			NormalLotRequests.fetchNormalLotItems(productId, quantity,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerCounterGetPlayerCounterMasters(int callbackId, String argsJson) {
		// The label may be null, while page and ipp are required.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			Integer label = JsonUtil.getIntegerOrNull(
					json, "label");
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			PlayerCounterApi.getMasters(label, page, ipp,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerCounterGetPlayerCounters(int callbackId, String argsJson) {
		// The master name is optional; player ids from "playerIds" stay null when absent.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String playerCounterName = JsonUtil.getStringOr(
					json, "playerCounterMasterName", null);
			int[] playerIds = null;
			JSONArray playerIds_tmp = json.optJSONArray("playerIds");
			if (playerIds_tmp != null) {
				playerIds = new int[playerIds_tmp.length()];
				for (int i = 0; i < playerIds.length; ++i) {
					playerIds[i] = playerIds_tmp.getInt(i);
				}
			}
			
			PlayerCounterApi.getMasterCounters(playerCounterName, playerIds,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerCounterUpdatePlayerCounter(int callbackId, String argsJson) {
		// "playerId" and "countDelta" are required; the delta is passed as read, with no sign
		// check here.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String playerCounterName = JsonUtil.getStringOr(
					json, "playerCounterMasterName", null);
			int playerId = (Integer)json.getInt("playerId");
			int delta = json.getInt("countDelta");
			
			PlayerCounterApi.updateMasterCounter(playerCounterName, playerId, delta,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerCounterGetPlayersCounters(int callbackId, String argsJson) {
		// Each "criteria" element must be a JSON object and is read by TargetCounter.parseJson;
		// anything that throws there fails the whole call through the catch.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			TargetCounter[] targets = null;
			JSONArray targets_tmp = json.optJSONArray("criteria");
			if (targets_tmp != null) {
				targets = new TargetCounter[targets_tmp.length()];
				for (int i = 0; i < targets.length; ++i) {
					TargetCounter innerObj = new TargetCounter();
					innerObj.parseJson(targets_tmp.getJSONObject(i));
					targets[i] = innerObj;
				}
			}
			
			PlayerCounterApi.multiGetCounters(targets,
					new PlatformDelegate(callbackId, sequence));
			
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerCounterUpdatePlayerCounters(int callbackId, String argsJson) {
		// Each "playerCounterInfo" element needs int "playerId" and "countDelta", while the master
		// name may be null. For example, {"playerId":9,"countDelta":-2} gives a CounterUpdate with
		// playerId 9 and countDelta -2.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			CounterUpdate[] updates = null;
			JSONArray updates_tmp = json.optJSONArray("playerCounterInfo");
			if (updates_tmp != null) {
				updates = new CounterUpdate[updates_tmp.length()];
				for (int i = 0; i < updates.length; ++i) {
					CounterUpdate innerObj = new CounterUpdate();
					JSONObject innerJson = updates_tmp.getJSONObject(i);
					innerObj.playerId = innerJson.getInt("playerId");
					innerObj.playerCounterMasterName = JsonUtil.getStringOr(
							innerJson, "playerCounterMasterName", null);
					innerObj.countDelta = innerJson.getInt("countDelta");
					updates[i] = innerObj;
				}
			}
			
			PlayerCounterApi.multiUpdateCounters(updates,
					new PlatformDelegate(callbackId, sequence));
			
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMasterGroupGetMasterGroups(int callbackId, String argsJson) {
		// No arguments are read; MasterGroupApi.getMasterGroups receives the delegate.
		int sequence = fixSequence(callbackId);
		
		MasterGroupApi.getMasterGroups(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoMasterGroupGetMasterGroupRecords(int callbackId, String argsJson) {
		// Group names come from "masterGroupNames"; absent, null goes to
		// MasterGroupApi.getMasterGroupsByIds.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			String[] names = null;
			JSONArray names_tmp = json.optJSONArray("masterGroupNames");
			if (names_tmp != null) {
				names = new String[names_tmp.length()];
				for (int i = 0; i < names.length; ++i) {
					names[i] = names_tmp.getString(i);
				}
			}
			
			MasterGroupApi.getMasterGroupsByIds(names,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerBlacklistGetBlacklist(int callbackId, String argsJson) {
		// Both page and ipp are required for BlacklistApi.getBlacklist.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int page = json.getInt("page");
			int ipp = json.getInt("ipp");
			
			BlacklistApi.getBlacklist(page, ipp,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	/**
	 * @internal
	 */
	public static int sakashoPlayerBlacklistIsBlacklisted(int callbackId, String argsJson) {
		// "playerId" is required and goes to BlacklistApi.getBlacklistEntry.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = json.getInt("playerId");
			
			BlacklistApi.getBlacklistEntry(playerId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerBlacklistIsOnBlacklistOf(int callbackId, String argsJson) {
		// Reads the same "playerId" as the call above, but calls BlacklistApi.checkBlacklisted.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int playerId = json.getInt("playerId");
			
			BlacklistApi.checkBlacklisted(playerId,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoPlayerBlacklistAddToBlacklist(int callbackId, String argsJson) {
		// Player ids from "playerIds", or null, go to BlacklistApi.addToBlacklist.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] playerIds = null;
			JSONArray playerIds_tmp = json.optJSONArray("playerIds");
			if (playerIds_tmp != null) {
				playerIds = new int[playerIds_tmp.length()];
				for (int i = 0; i < playerIds.length; ++i) {
					playerIds[i] = playerIds_tmp.getInt(i);
				}
			}
			
			BlacklistApi.addToBlacklist(playerIds,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	/**
	 * @internal
	 */
	public static int sakashoPlayerBlacklistRemoveFromBlacklist(int callbackId, String argsJson) {
		// Uses the same id parsing as adding, passed to BlacklistApi.removeFromBlacklist.
		int sequence = fixSequence(callbackId);
		try {
			JSONObject json = new JSONObject(argsJson);
			int[] playerIds = null;
			JSONArray playerIds_tmp = json.optJSONArray("playerIds");
			if (playerIds_tmp != null) {
				playerIds = new int[playerIds_tmp.length()];
				for (int i = 0; i < playerIds.length; ++i) {
					playerIds[i] = playerIds_tmp.getInt(i);
				}
			}
			
			BlacklistApi.removeFromBlacklist(playerIds,
					new PlatformDelegate(callbackId, sequence));
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, sequence), "System error: Invalid JSON");
		}
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdSendLaunchEvent(int callbackId, String argsJson) {
		// The ad event calls return 0 and allocate no sequence; only a failure reports back, with
		// sequence 0. The payload string may be null when "payloadJson" is absent.
		try {
			JSONObject json = new JSONObject(argsJson);
			String payloadJson = JsonUtil.getStringOr(json, "payloadJson", null);
			AdBridge.sendLaunchEvent(payloadJson);
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdSendResumeEvent(int callbackId, String argsJson) {
		// Same pattern as the launch event, calling AdBridge.sendResumeEvent.
		try {
			JSONObject json = new JSONObject(argsJson);
			String payloadJson = JsonUtil.getStringOr(json, "payloadJson", null);
			AdBridge.sendResumeEvent(payloadJson);
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdSendAnalyticsEvent(int callbackId, String argsJson) {
		// Both "eventId" and "payloadJson" are optional strings passed to
		// AdBridge.sendAnalyticsEvent.
		try {
			JSONObject json = new JSONObject(argsJson);
			String eventId = JsonUtil.getStringOr(json, "eventId", null);
			String payloadJson = JsonUtil.getStringOr(json, "payloadJson", null);
			AdBridge.sendAnalyticsEvent(eventId, payloadJson);
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdSetLaunchURL(int callbackId, String argsJson) {
		// The optional "url" string is stored through AdBridge.setLaunchUrl; nothing reports back
		// on success.
		try {
			JSONObject json = new JSONObject(argsJson);
			String url = JsonUtil.getStringOr(json, "url", null);
			AdBridge.setLaunchUrl(url);
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdSendLaunchEventWithoutBrowserTracking(int callbackId, String argsJson) {
		// Same payload parsing as the launch event, calling
		// AdBridge.sendLaunchEventWithoutBrowserTracking.
		try {
			JSONObject json = new JSONObject(argsJson);
			String payloadJson = JsonUtil.getStringOr(json, "payloadJson", null);
			AdBridge.sendLaunchEventWithoutBrowserTracking(payloadJson);
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdSendLaunchEventWithFOX(int callbackId, String argsJson) {
		// Same payload parsing as the launch event, calling AdBridge.sendLaunchEventWithFox.
		try {
			JSONObject json = new JSONObject(argsJson);
			String payloadJson = JsonUtil.getStringOr(json, "payloadJson", null);
			AdBridge.sendLaunchEventWithFox(payloadJson);
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdGetDUID(int callbackId, String argsJson) {
		// Unlike the other ad calls, this one fixes a sequence and returns it, because
		// AdBridge.getDuid answers through a delegate.
		int sequence = fixSequence(callbackId);
		
		AdBridge.getDuid(new PlatformDelegate(callbackId, sequence));
		return sequence;
	}
	
	/**
	 * @internal
	 */
	public static int sakashoAdSetLaunchURLWithFOX(int callbackId, String argsJson) {
		// Same url parsing as sakashoAdSetLaunchURL, calling AdBridge.setLaunchUrlWithFox.
		try {
			JSONObject json = new JSONObject(argsJson);
			String url = JsonUtil.getStringOr(json, "url", null);
			AdBridge.setLaunchUrlWithFox(url);
		} catch (final Exception e) {
			ErrorResponder.respondWithMessage(
					new PlatformDelegate(callbackId, 0), "System error: Invalid JSON");
		}
		return 0;
	}
}
