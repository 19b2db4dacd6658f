/*
 * Forwards SdkPlatform calls to the official Api singleton without any extra tracking. init
 * creates mApi, starts the official init and installs the user listener, which routes login
 * results to CallbackHandler or to doFusionSdkLogin. Every other method does nothing while mApi is
 * still null. The two-argument login replaces that user listener so that fusion logins can report
 * to a LoginListener. Lifecycle, exit, role and charge calls pass straight through, with the SDK's
 * types mapped onto the official SDK's types.
 */
package com.valrovan.sdk.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valrovan.fix.LnPatchContext;
import com.valrovan.official.common.SdkState;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.patch.PatchConfig;
import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.PayResult;
import com.valrovan.sdk.common.LoginListener;
import com.valrovan.sdk.common.SdkPlatform;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.dto.LoginResponse;
import com.valrovan.sdk.flow.LoginFlow;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.vo.GameRoleBean;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ValroVanPlatform extends SdkPlatform {

	/**
	 * Set at the start of init and never cleared here; the null checks make every call made before
	 * init a no-op.
	 */
	private Api mApi;

	@Override
	public void init(final Activity activity, Properties properties, final CallbackHandler.OnInitListener initListener) {
		this.mApi = Api.getInstance();
		// Local to init; any property missing from the file becomes a null field.
		AppInfo appInfo = new AppInfo();
		appInfo.setAppId(properties.getProperty("ln_appid"));
		appInfo.setAppSeceret(properties.getProperty("ln_appkey"));
		appInfo.setAdVer(properties.getProperty("ln_fusion_ver"));
		appInfo.setHost(UiContext.host);
		appInfo.setLanguage(UiContext.language);
		// Patch configuration is set before valroVanInit is called, so it is already in place when
		// init starts.
		PatchConfig.configure(LnPatchContext.getPackageName(activity), LnPatchContext.getVersion(), LnPatchContext.getResources(activity), LnPatchContext.hasPatch(), LnPatchContext.getCodePath(activity));
		this.mApi.valroVanInit(activity, appInfo, new CallbackHelper.OnInitListener() {

			@Override
			public void onSuccess() {
				// Copied before initListener is told, so the anti-addiction flag in SdkState is
				// current when the game's success handler runs.
				SdkState.config.isAntiAddiction = UiContext.antiAddiction.isAntiAddiction();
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
		// Installed on each init; the anonymous listener captures the activity, so later fusion
		// logins run against the activity that was passed to init.
		CallbackHelper.setOnUserListener(new CallbackHelper.OnUserListener() {


			@Override
			public void onLogout() {
				CallbackHandler.onLogoutSuccess();
			}

			@Override
			public void onLoginSuccess(String account, String unionUid, String login_token) {
				// With fusion enabled, the official login result goes to doFusionSdkLogin;
				// otherwise the account, union id and token go straight to the game through
				// CallbackHandler.
				if (LoginFlow.isFusionEnabled()) {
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

	}

	/**
	 * Starts the official login. The result arrives through the user listener installed in init,
	 * or through the one from the two-argument login if that has run since.
	 */
	@Override
	public void login(Activity activity) {
		if (mApi != null) {
			mApi.valroVanLogin(activity);
		}
	}

	/**
	 * valroVanLogin is started before the listener is replaced, and the replacement stays
	 * registered after this login. Later callbacks, including those for the one-argument login,
	 * therefore use this activity and this listener.
	 */
	public void login(final Activity activity, final LoginListener<LoginResponse> listener) {
		if (mApi != null) {
			mApi.valroVanLogin(activity);
			CallbackHelper.setOnUserListener(new CallbackHelper.OnUserListener() {
				@Override
				public void onLogout() {
					CallbackHandler.onLogoutSuccess();
				}

				@Override
				public void onLoginSuccess(String account, String unionUid, String login_token) {
					if (LoginFlow.isFusionEnabled()) {
						// A null listener falls back to the same four-argument fusion login that
						// init's listener uses. Only a non-null listener selects the overload that
						// also takes true and the listener.
						if(listener!=null){
							doFusionSdkLogin(activity,true,listener,account,unionUid,login_token);
						}else{
							doFusionSdkLogin(activity,account,unionUid,login_token);
						}
					} else {
						// The non-fusion path ignores listener and reports through CallbackHandler
						// only.
						CallbackHandler.onLoginSuccess(account, unionUid, login_token);
					}
				}

				@Override
				public void onLoginFailure(int errorCode, String errorMsg) {
					CallbackHandler.onLoginFailure(errorCode, errorMsg);
				}
			});
		}
	}


	@Override
	public void logout(Activity activity) {
		if (mApi != null) {
			mApi.valroVanLogout(activity);
		}
	}

	@Override
	public void exit(Activity activity, final CallbackHandler.OnExitListener onExitListener) {
		// Without mApi, exit is reported as a game exit straight away. With mApi, the official SDK
		// chooses between game exit and channel exit, and each is forwarded as it comes.
		if(mApi!=null){
			mApi.ValroVanExit(activity, new CallbackHelper.OnExitListener() {
				@Override
				public void onGameExit() {
					if(onExitListener != null){
						onExitListener.onGameExit();
					}
				}

				@Override
				public void onChannelExit() {
					if(onExitListener != null){
						onExitListener.onChannelExit();
					}
				}
			});
		} else {
			if(onExitListener != null){
				onExitListener.onGameExit();
			}
		}
	}

	/**
	 * Each of the twelve role fields is copied into the official SDK's own GameRoleBean. The two
	 * classes are separate, so a field added to one must be added to this copy too.
	 */
	@Override
	public void setRoleData(Context context, GameRoleBean gameRole) {
		if (mApi != null) {

			com.valrovan.official.vo.GameRoleBean bean =new com.valrovan.official.vo.GameRoleBean();
           	bean.setBalance(gameRole.getBalance());
           	bean.setChannel(gameRole.getChannel());
           	bean.setLevel(gameRole.getLevel());
           	bean.setMount(gameRole.getMount());
           	bean.setPartyname(gameRole.getPartyname());
           	bean.setRoleid(gameRole.getRoleid());
           	bean.setRolename(gameRole.getRolename());
           	bean.setServer_id(gameRole.getServer_id());
           	bean.setSex(gameRole.getSex());
           	bean.setSword(gameRole.getSword());
           	bean.setType(gameRole.getType());
           	bean.setVip(gameRole.getVip());
			mApi.setRoleData(context, bean);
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

	/**
	 * Resume and pause are forwarded whenever mApi exists, even while init is still pending,
	 * unlike the init-gated handling in TouTiaoLogPlatform.
	 */
	@Override
	public void onResume(Activity activity) {
		if (mApi != null) {
			mApi.onResume(activity);
		}
	}

	@Override
	public void onPause(Activity activity) {
		if (mApi != null) {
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
	 * The three login values must come in the order account, union_uid, login_token; fewer than
	 * three params throw ArrayIndexOutOfBoundsException.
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
	public void parseOrderAndPay(Context context,JsonObject jsonObj,final CallbackHandler.OnChargeListener onChargeListener) {
		// If mApi is null, the order is not parsed and neither charge callback fires.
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
			mApi.valroVanCharge(context, order_id, cp_goodName, gold, cp_serverNo, cp_roleName, cp_rolelevel, cp_isFixed, ext,new CallbackHelper.OnChargeListener() {
				
				@Override
				public void onSuccess(PayResult payResult) {
					if(onChargeListener != null){
						// The game's PayResult receives only the amount and the payment identifier
						// from the official result.
						com.valrovan.sdk.vo.PayResult pay =new com.valrovan.sdk.vo.PayResult();
						pay.setAmount(payResult.getAmount());
						pay.setPayIdentify(payResult.getPayIdentify());
						onChargeListener.onSuccess(pay);
					}
				}
				
				@Override
				public void onFailure(int errorCode, String errorMsg) {
					if(onChargeListener != null){
						onChargeListener.onFailure(errorCode, errorMsg);
					}
				}
			});
		}
	}

}
