/*
 * Forwards SdkPlatform calls to the official Api singleton and updates the AppLog user identity
 * around login and logout. init must run first. It creates mApi and appInfo and registers the
 * init, user and register callbacks, and every later method does nothing while mApi is null. Login
 * results from the official SDK reach CallbackHandler either directly or through doFusionSdkLogin,
 * depending on LoginFlow.isFusionEnabled. The isInit flag is set only by a successful init
 * callback, and it also gates onResume and onPause.
 */
package com.valrovan.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.google.gson.JsonObject;
import com.valrovan.fix.LnPatchContext;
import com.valrovan.official.common.SdkState;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.patch.PatchConfig;
import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.PayResult;
import com.valrovan.sdk.common.SdkPlatform;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.flow.LoginFlow;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.vo.GameRoleBean;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same bridge to the official Api as ValroVanPlatform. It adds AppLog user tracking, register
 * event reporting and an exit confirmation dialog.
 */
public class TouTiaoLogPlatform extends SdkPlatform {

	/**
	 * Null until init runs, and each public method checks it, so calls made before init are
	 * ignored instead of failing.
	 */
	private Api mApi;
	/**
	 * Built on each init call from the properties and UiContext, then handed to valroVanInit.
	 */
	private AppInfo appInfo;
	/**
	 * Becomes true only in the init onSuccess callback and is never reset here. A failed init
	 * therefore leaves onResume and onPause disabled, while the other lifecycle calls still reach
	 * mApi.
	 */
	boolean isInit;

	public TouTiaoLogPlatform() {}

	/**
	 * mApi is assigned before valroVanInit is called, so once init returns the other methods
	 * forward to the Api even if the init callback later reports failure. A key missing from
	 * properties gives a null value in appInfo, because Properties.getProperty returns null for
	 * absent keys.
	 */
	@Override
	public void init(final Activity activity, Properties properties, final CallbackHandler.OnInitListener initListener) {
		this.mApi = Api.getInstance();
		this.appInfo = new AppInfo();
		appInfo.setAppId(properties.getProperty("ln_appid"));
		appInfo.setAppSeceret(properties.getProperty("ln_appkey"));
		appInfo.setAdVer(properties.getProperty("ln_fusion_ver"));
		appInfo.setHost(UiContext.host);
		appInfo.setLanguage(UiContext.language);
		PatchConfig.configure(LnPatchContext.getPackageName(activity), LnPatchContext.getVersion(), LnPatchContext.getResources(activity), LnPatchContext.hasPatch(), LnPatchContext.getCodePath(activity));
		mApi.valroVanInit(activity, appInfo, new CallbackHelper.OnInitListener() {

			@Override
			public void onSuccess() {
				// The anti-addiction setting is copied into SdkState before the caller hears of
				// success, so code run from initListener.onSuccess already sees it.
				SdkState.config.isAntiAddiction = UiContext.antiAddiction.isAntiAddiction();
				isInit = true;
				if (initListener != null) {
					initListener.onSuccess();
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				if (initListener != null) {
					initListener.onFailure(errorCode, errorMsg);
				}
			}
		});
		// The anonymous user listener captures the activity passed to init, and doFusionSdkLogin
		// later receives that same activity.
		CallbackHelper.setOnUserListener(new CallbackHelper.OnUserListener() {

			@Override
			public void onLogout() {
				// Clears the AppLog user id that a fusion login set, before the game is told of
				// the logout.
				AppLog.setUserUniqueID(null);
				CallbackHandler.onLogoutSuccess();
			}

			@Override
			public void onLoginSuccess(String account, String unionUid, String login_token) {
				// Only the fusion path sets the AppLog user id (to unionUid) and goes through
				// doFusionSdkLogin. Otherwise the three values go straight to CallbackHandler and
				// AppLog is left unchanged.
				if (LoginFlow.isFusionEnabled()) {
					AppLog.setUserUniqueID(unionUid);
					doFusionSdkLogin(activity, account, unionUid, login_token);
				} else {
					CallbackHandler.onLoginSuccess(account, unionUid, login_token);
				}
			}

			@Override
			public void onLoginFailure(int errorCode, String errorMsg) {
				CallbackHandler.onLoginFailure(errorCode, errorMsg);
			}
		});
		CallbackHelper.setOnRegister(new CallbackHelper.OnRegisterListener() {

			@Override
			public void onRegister(String account, JSONObject ext) {
				String str = null;
				boolean isNameUpdate = false;
				// A missing key throws JSONException, which is only printed, so the register event
				// below is still reported.
				try {
					str = ext.getString("type");
					isNameUpdate = "true".equals(ext.getString("is_update"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Every register callback is reported through GameReportHelper as a successful
				// registration with the fixed method name valrovan.
				GameReportHelper.onEventRegister("valrovan", true);
			}
		});
	}

	@Override
	public void login(Activity activity) {
		if (mApi != null) {
			mApi.valroVanLogin(activity);
		}
	}

	@Override
	public void logout(Activity activity) {
		if (mApi != null) {
			mApi.valroVanLogout(activity);
		}
	}

	@Override
	public void exit(final Activity activity, final CallbackHandler.OnExitListener onExitListener) {
		// Without mApi, exit is treated as a game exit and the caller's listener is told directly;
		// no dialog is shown on this path.
		if (mApi != null) {
			mApi.ValroVanExit(activity, new CallbackHelper.OnExitListener() {
				@Override
				public void onGameExit() {
					if(onExitListener != null){
						showExitDialog(activity);
						Log.e("valrovan", "dialog exit");
						
					}
				}

				@Override
				public void onChannelExit() {
					if (onExitListener != null) {
						onExitListener.onChannelExit();
						Log.e("valrovan", "channel exit");
					}
				}
			});
		} else {
			if (onExitListener != null) {
				onExitListener.onGameExit();
				Log.e("valrovan", "game have exit");
			}
		}
	}

	/**
	 * Confirming calls System.exit(0), which ends the process at once with no further callback.
	 * The negative button has no listener, so cancelling only dismisses the dialog and the game
	 * keeps running.
	 */
	final void showExitDialog(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("是否退出游戏?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * Copies each of the twelve role fields one by one into the official SDK's separate
	 * GameRoleBean, so a field added to one bean must also be copied here. A null gameRole throws
	 * NullPointerException once mApi is set.
	 */
	@Override
	public void setRoleData(Context context, GameRoleBean gameRole) {
		if (this.mApi != null) {

			com.valrovan.official.vo.GameRoleBean localGameRole = new com.valrovan.official.vo.GameRoleBean();
			localGameRole.setBalance(gameRole.getBalance());
			localGameRole.setChannel(gameRole.getChannel());
			localGameRole.setLevel(gameRole.getLevel());
			localGameRole.setMount(gameRole.getMount());
			localGameRole.setPartyname(gameRole.getPartyname());
			localGameRole.setRoleid(gameRole.getRoleid());
			localGameRole.setRolename(gameRole.getRolename());
			localGameRole.setServer_id(gameRole.getServer_id());
			localGameRole.setSex(gameRole.getSex());
			localGameRole.setSword(gameRole.getSword());
			localGameRole.setType(gameRole.getType());
			localGameRole.setVip(gameRole.getVip());
			this.mApi.setRoleData(context, localGameRole);
		}
	}

	@Override
	public void onCreate(Activity activity) {
		if (mApi != null) {
			mApi.onCreate(activity);
		}
	}

	@Override
	public void onStop(Activity activity) {
		if (mApi != null) {
			mApi.onStop(activity);
		}
	}

	@Override
	public void onDestroy(Activity activity) {
		if (mApi != null) {
			mApi.onDestroy(activity);
		}
	}

	@Override
	public void onResume(Activity activity) {
		// Unlike the other lifecycle forwards, resume and pause also wait for a successful init,
		// so an Activity resumed while init is still pending does not reach the Api.
		if (mApi != null && isInit) {
			mApi.onResume(activity);
		}
	}

	@Override
	public void onPause(Activity activity) {
		if (mApi != null && isInit) {
			mApi.onPause(activity);
		}
	}

	@Override
	public void onStart(Activity activity) {
		if (mApi != null) {
			mApi.onStart(activity);
		}
	}

	@Override
	public void onRestart(Activity activity) {
		if (mApi != null) {
			mApi.onRestart(activity);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (mApi != null) {
			mApi.onNewIntent(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mApi != null) {
			mApi.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * params must hold the account, union id and login token in that order; fewer than three
	 * entries throw ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected JSONObject getLoginParam(String... params) throws JSONException {
		JSONObject ex = new JSONObject();
		ex.put("account", params[0]);
		ex.put("union_uid", params[1]);
		ex.put("login_token", params[2]);
		return ex;
	}

	@Override
	public void parseOrderAndPay(Context context, JsonObject jsonObj, final CallbackHandler.OnChargeListener onChargeListener) {
		// With mApi null, nothing is parsed and onChargeListener is never called, so the caller
		// gets no failure callback.
		if (mApi != null) {
			// All eight keys are read unconditionally. A payload missing any of them throws here,
			// before valroVanCharge starts.
			String ext = jsonObj.get("ext").getAsString();
			long gold = jsonObj.get("gold").getAsLong();
			String order_id = jsonObj.get("order_id").getAsString();
			String cp_goodName = jsonObj.get("cp_goodName").getAsString();
			String cp_serverNo = jsonObj.get("cp_serverNo").getAsString();
			String cp_roleName = jsonObj.get("cp_roleName").getAsString();
			String cp_rolelevel = jsonObj.get("cp_rolelevel").getAsString();
			boolean cp_isFixed = jsonObj.get("cp_isFixed").getAsBoolean();
			mApi.valroVanCharge(context, order_id, cp_goodName, gold, cp_serverNo, cp_roleName, cp_rolelevel, cp_isFixed, ext, new CallbackHelper.OnChargeListener() {

						@Override
						public void onSuccess(PayResult payResult) {
							if (onChargeListener != null) {
								// Only the amount and the payment identifier are copied into the
								// SDK-side PayResult that is handed to the game.
								com.valrovan.sdk.vo.PayResult pay = new com.valrovan.sdk.vo.PayResult();
								pay.setAmount(payResult.getAmount());
								pay.setPayIdentify(payResult.getPayIdentify());
								onChargeListener.onSuccess(pay);
							}
						}

						@Override
						public void onFailure(int errorCode, String errorMsg) {
							if (onChargeListener != null) {
								onChargeListener.onFailure(errorCode, errorMsg);
							}
						}
					});
		}
	}

}
