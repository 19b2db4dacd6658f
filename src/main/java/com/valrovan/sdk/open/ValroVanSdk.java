/*
 * Singleton facade the game calls for init, Activity lifecycle, login, payment, exit and other
 * account actions, all delegated to one LoginFlow. Most action methods hop onto the UI thread of
 * the activity taken from UiContext.mainActivity. The results LoginFlow reports back are hopped
 * there again, so every game listener passed to this class runs on that thread. Lifecycle
 * forwards, valroVanInvokeMethod and getChannelLabel run instead on the caller's thread. The init
 * flags are kept on the UI thread to gate repeated valroVanInit calls.
 */
package com.valrovan.sdk.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.flow.LoginFlow;
import com.valrovan.sdk.open.CallbackHandler.OnChargeListener;
import com.valrovan.sdk.open.CallbackHandler.OnExitListener;
import com.valrovan.sdk.open.CallbackHandler.OnInitListener;
import com.valrovan.sdk.open.CallbackHandler.OnVerifiMobileListener;
import com.valrovan.sdk.vo.AppInfo;
import com.valrovan.sdk.vo.GameRoleBean;
import com.valrovan.sdk.vo.PayResult;

public class ValroVanSdk {
	/**
	 * Created once by getInstance; later calls return it whatever activity they pass.
	 */
	private static ValroVanSdk sInstance;
	/**
	 * Taken from UiContext.mainActivity at construction, not from the constructor argument. Every
	 * UI-thread hop in this class goes through it, so UiContext.mainActivity must be set when
	 * getInstance first runs.
	 */
	Activity mMainActivity;
	LoginFlow mAgent;
	/**
	 * initing and initSucc are read and written only inside runnables posted to mMainActivity, so
	 * the UI thread serializes them. initing is true while a LoginFlow.init is outstanding.
	 * initSucc stays true after a success until a later failure clears it.
	 */
	boolean initing = false;
	boolean initSucc = false;

	private ValroVanSdk(Activity activity) {
		// The activity argument is used only here, to build the LoginFlow.
		mAgent = new LoginFlow(activity);
		this.mMainActivity = UiContext.mainActivity;
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot build two instances and two
	 * LoginFlows.
	 */
	public static synchronized ValroVanSdk getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new ValroVanSdk(activity);
		}
		return sInstance;
	}

	/********************************** 初始化方法部分 ********************************************/
	/**
	 * 初始化
	 * 
	 * @param activity
	 * @param appInfo
	 * @param initListener
	 */
	public void valroVanInit(final Activity activity, final AppInfo appInfo, final OnInitListener initListener) {
		// The gate has three outcomes. A call during an outstanding init returns without ever
		// calling initListener. A call after a success reports onSuccess at once without
		// re-initializing. Any other call starts init. So a second call made while the first init
		// is still pending is dropped, and its listener never hears a result.
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (initing) {
					return;
				}
				if (initSucc) {
					if (initListener != null) {
						initListener.onSuccess();
					}
					return;
				}
				initing = true;
				mAgent.init(activity, appInfo, new OnInitListener() {

					@Override
					public void onSuccess() {
						// The result and the flag updates are posted back to the UI thread, where
						// the flags are kept, whatever thread LoginFlow reports from.
						mMainActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The listener runs before the flags change. A listener that
								// calls valroVanInit again at this point still sees initing true
								// and is ignored.
								if (initListener != null) {
									initListener.onSuccess();
								}
								initSucc = true;
								initing = false;
							}
						});
					}
					
					@Override
					public void onFailure(final int errorCode, final String errorMsg) {
						mMainActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Clearing initSucc and initing here lets a later valroVanInit
								// retry from scratch.
								if (initListener != null) {
									initListener.onFailure(errorCode, errorMsg);
								}
								initSucc = false;
								initing = false;
							}
						});
					}
					
				});
			}
		});
	}

	/********************************** Activity 生命周期方法 ********************************************/
	/**
	 * activity onCreate 生命周期
	 * 
	 * @param activity
	 */
	public void onCreate(Activity activity) {
		// This and the hooks through onSaveInstanceState forward synchronously on the calling
		// thread, with no UI-thread hop.
		mAgent.onCreate(activity);
	}

	public void onStop(Activity activity) {
		mAgent.onStop(activity);
	}

	public void onDestroy(Activity activity) {
		mAgent.onDestroy(activity);
	}

	public void onResume(Activity activity) {
		mAgent.onResume(activity);
	}

	public void onPause(Activity activity) {
		mAgent.onPause(activity);
	}

	public void onStart(Activity activity) {
		mAgent.onStart(activity);
	}

	public void onRestart(Activity activity) {
		mAgent.onRestart(activity);
	}

	public void onNewIntent(Intent intent) {
		mAgent.onNewIntent(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mAgent.onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		mAgent.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		mAgent.onConfigurationChanged(newConfig);
	}

	public void onSaveInstanceState(Bundle outState) {
		mAgent.onSaveInstanceState(outState);
	}

	/******************************** 用户操作相关方法 *********************************/
	/**
	 * SDK登陆操作
	 */
	public void valroVanLogin(final Activity activity) {
		// The call is posted rather than made directly, so when called off the UI thread
		// valroVanLogin returns before login starts.
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAgent.login(activity);
			}
		});
	}

	/**
	 * SDK登出操作
	 */
	public void valroVanLogout(final Activity activity) {
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAgent.logout(activity);
			}
		});
	}

	/**
	 * 设置游戏中的角色信息
	 */
	public void setRoleData(final Context context, final GameRoleBean gameRole) {
		// When called off the UI thread, LoginFlow sees gameRole as it stands when the posted
		// runnable runs, not when setRoleData was called.
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAgent.setRoleData(context, gameRole);
			}
		});
	}

	/********************************** 游戏属性方法 **********************************/
	/**
	 * 退出游戏
	 */
	@Deprecated
	public void ValroVanExit(Activity activity, OnExitListener onExitListener) {
		// Capitalized alias kept for callers. It behaves exactly like valroVanExit.
		valroVanExit(activity, onExitListener);
	}

	/**
	 * 退出游戏
	 */
	public void valroVanExit(final Activity activity, final OnExitListener onExitListener) {
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Whichever branch LoginFlow reports, onGameExit or onChannelExit, reaches the
				// game on the UI thread. A null onExitListener makes both branches no-ops.
				mAgent.exit(activity, new OnExitListener() {

					@Override
					public void onGameExit() {
						if (onExitListener != null) {
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									onExitListener.onGameExit();
								}
							});
						}
					}

					@Override
					public void onChannelExit() {
						if (onExitListener != null) {
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									onExitListener.onChannelExit();
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * 进行充值
	 * 
	 * @param goodName
	 *            商品名称<br>
	 * @param amount
	 *            商品价格<br>
	 * @param serverNo
	 *            服务器ID<br>
	 * @param roleName
	 *            角色名称<br>
	 * @param rolelevel
	 *            角色等级<br>
	 * @param onChargeListener
	 *            充值回调<br>
	 */
	public void valroVanCharge(final Context context, final String orderId, final String goodName, final long amount, final String serverNo,
			final String roleName, final String rolelevel, final boolean isFixed, final String extension, final OnChargeListener onChargeListener) {

		// Defaults both flag and notifyUrl to the empty string. A call with extension "x" reaches
		// the twelve-argument overload as (..., "x", "", "", listener).
		valroVanCharge(context, orderId, goodName, amount, serverNo, roleName, rolelevel, isFixed, extension, "", "", onChargeListener);
	}

	public void valroVanCharge(final Context context, final String orderId, final String goodName, final long amount, final String serverNo,
			final String roleName, final String rolelevel, final boolean isFixed, final String extension, final String payCallback,
			final OnChargeListener onChargeListener) {
		// payCallback becomes notifyUrl while flag stays empty.
		valroVanCharge(context, orderId, goodName, amount, serverNo, roleName, rolelevel, isFixed, extension, "", payCallback, onChargeListener);
	}

	/**
	 * 进行充值
	 * 
	 * @param goodName
	 *            商品名称<br>
	 * @param amount
	 *            商品价格<br>
	 * @param serverNo
	 *            服务器ID<br>
	 * @param roleName
	 *            角色名称<br>
	 * @param rolelevel
	 *            角色等级<br>
	 * @param onChargeListener
	 *            充值回调<br>
	 */
	public void valroVanCharge(final Context context, final String orderId, final String goodName, final long amount, final String serverNo,
			final String roleName, final String rolelevel, final boolean isFixed, final String extension, final String flag, final String notifyUrl,
			final OnChargeListener onChargeListener) {
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// All eleven order fields pass through unchanged, and amount stays a long.
				mAgent.charge(context, orderId, goodName, amount, serverNo, roleName, rolelevel, isFixed, extension, flag, notifyUrl, new OnChargeListener() {

					@Override
					public void onSuccess(final PayResult result) {
						if (onChargeListener != null) {
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									onChargeListener.onSuccess(result);
								}
							});
						}
					}

					@Override
					public void onFailure(final int errorCode, final String errorMsg) {
						if (onChargeListener != null) {
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									onChargeListener.onFailure(errorCode, errorMsg);
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Runs on the caller's thread and returns LoginFlow's result directly, which the posted
	 * methods cannot do.
	 */
	public Object valroVanInvokeMethod(Activity activity, String methodName, String methodParams) {
		return mAgent.invokeMethod(activity, methodName, methodParams);
	}

	public void valroVanVerifiMobile(final Context context, final OnVerifiMobileListener onVerifiMobileListener) {
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Same wrapping as charge: both outcomes are re-posted to the UI thread, and a
				// null listener drops them.
				mAgent.verifyMobile(context, new OnVerifiMobileListener() {

					@Override
					public void onSuccess() {
						if (onVerifiMobileListener != null) {
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									onVerifiMobileListener.onSuccess();
								}
							});
						}
					}

					@Override
					public void onFailure(final int errorCode, final String errorMsg) {
						if (onVerifiMobileListener != null) {
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									onVerifiMobileListener.onFailure(errorCode, errorMsg);
								}
							});
						}
					}
				});
			}
		});
	}

	public void valroVanBindPhone(final Activity activity) {
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAgent.bindPhone(activity);
			}
		});
	}

	public void valrovanOpenWeb(final Activity activity, final String url) {
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAgent.openWeb(activity, url);
			}
		});
	}

	/**
	 * Synchronous, like valroVanInvokeMethod, because it returns a value.
	 */
	public String getChannelLabel(Activity activity) {
		return mAgent.getChannelLabel(activity);
	}

	/********************************* 以下为私有方法，游戏无法调用 ************************************/
	@Deprecated
	private String getVertifyKey() {
		// Each deprecated misspelled method and its correctly spelled counterpart call the same
		// LoginFlow method, so both return identical values.
		return mAgent.getVerifyKey();
	}

	private String getVerifyKey() {
		return mAgent.getVerifyKey();
	}

	@Deprecated
	private boolean isVertify() {
		return mAgent.isVerify();
	}

	private boolean isVerify() {
		return mAgent.isVerify();
	}

	private String getH5Url() {
		return mAgent.getH5Url();
	}

}
