/*
 * Runs the launch screen: it fetches server config in the background, decides from the current
 * MyApplication ad settings and a random draw whether to load a splash or full-screen video ad,
 * and then opens MainActivity through lastjump. The config request is asynchronous, so the ad
 * decision in onCreate uses the values MyApplication already holds, and the response only changes
 * fields and stored config for later use. For an anonymous user with no diaries it also seeds a
 * welcome diary whose content points at copied asset files, with one Media row per media tag. A
 * Handler, the ad callbacks and the resume flag all lead into lastjump.
 */
package com.dorvimex.riji;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.FileUtils;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.dao.SysConfigDAO;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch activity whose every exit into the app goes through lastjump, which starts MainActivity
 * and finishes this screen.
 */
public class WelcomeActivity extends Activity {

	private static final String TAG = "WelcomeActivity";

	//开屏广告加载超时时间
	private static final int AD_TIME_OUT = 3000;
	/**
	 * Holds the loaded full-screen ad between onFullScreenVideoAdLoad and onFullScreenVideoCached,
	 * where it is shown and then set back to null.
	 */
	private TTFullScreenVideoAd mttFullVideoAd;
	/**
	 * Picks the express AdSlot branch in loadChuanshanjiaFullVideo; it starts as false.
	 */
	private boolean mIsExpress = false;
	/**
	 * Makes the full-video download listener log "downloading" once per active spell; onIdle
	 * resets it to false.
	 */
	private boolean mHasShowDownloadActive = false;
	//开屏容器
	private ViewGroup adsParent;
	/**
	 * Splash-ad loader, created from this activity in onCreate only when the splash or full-video
	 * branch is chosen.
	 */
	private TTAdNative mTTAdNative;
	/**
	 * Full-video loader, created from the application context inside loadChuanshanjiaFullVideo.
	 */
	private TTAdNative mTTAdNative_fullvideo;

	private MyApplication myApp;
	private SysConfigDAO syscfgDAO;

	private DiaryDao diaryDao;
	private MediaDao mediaDao;

	public boolean canJump = false;

	/**
	 * Main-looper handler used for the delayed 1500 ms lastjump; onDestroy clears its queue.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Set true at the end of onResume and false in onPause; jumpWhenCanClick reads it to decide
	 * whether to leave at once.
	 */
	public boolean canJumpImmediately = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "WelcomeActivity start...");

		// Must run before setContentView, because requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);

		myApp = (MyApplication)this.getApplication();
		syscfgDAO = new SysConfigDAO(this);
		// open() returns the DAO that is kept, so later setConfigValue calls in HandleSysConfig
		// use the opened instance.
		syscfgDAO = syscfgDAO.open();

		diaryDao = new DiaryDao(this);
		mediaDao = new MediaDao(this);

		// Only enqueues the request; the ad branch below runs before any response and reads the
		// MyApplication values as they stand now.
		webGetSysConfig();

		adsParent = findViewById(R.id.adsRl);

		MyLog.i(TAG, "getAdExpireTime " + myApp.gUserInfo.getAdExpireTime() );

		// Ads are considered only when the global switch is on and isUserAdExpired() returns true;
		// otherwise the screen waits 1500 ms and leaves.
		if (myApp.adAllSwitchOn && myApp.isUserAdExpired() ) {
			double rnd = Math.random();
			// Turns a percentage into a fraction: 30 gives 0.3, so rnd from Math.random() in [0,1)
			// passes about 30% of the time; 100 always passes and 0 never does.
			double showchance = (myApp.adKaiping_showchance/100.0f);
			MyLog.i(TAG, "rnd is " + rnd + ", myApp.adKaiping_showchance is " + myApp.adKaiping_showchance + ", showchance is " + showchance);
			if (rnd < showchance) {
				// adKaipingPlat and adKaipingADType must be non-null here, since equals is called
				// on them; an unknown platform or ad type goes straight to MainActivity.
				if (myApp.adKaipingPlat.equals("chuanshanjia")) {
					MyLog.i(TAG, "start chuanshanjia");
					mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
					if (myApp.adKaipingADType.equals("kaiping")) {
						MyLog.i(TAG, "start chuanshanjia kaiping");
						loadChuanshanjiaKaipingAd();
					} else if (myApp.adKaipingADType.equals("fullvideo")) {
						MyLog.i(TAG, "start chuanshanjia 全屏视频");
						loadChuanshanjiaFullVideo();
					} else {
						adFailedJump();
					}
				} else {
					adFailedJump();
				}
			} else {
				// The random draw lost, so the layout stays on screen for 1500 ms before lastjump.
				handler.postDelayed(new Runnable() {
					public void run() {
						lastjump();
					}
				}, 1500);
			}
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					lastjump();
				}
			}, 1500);
		}

		// Runs right after ad loading starts and does its database and file work synchronously on
		// the main thread; getUsername() must not be null.
		if (myApp.gUserInfo.getUsername().equals("anonymous") && diaryDao.getAllDiaryCount() == 0) {//该用户是首次登陆，插入一篇指导日记。
			CreateDefaultWelcomeDiary();
		}
	}

	/**
	 * Builds the first-run guide diary: four asset files go to app-specific external folders, the
	 * diary content embeds their paths in media tags, and after the diary is inserted each tag
	 * becomes a Media row linked to its local id.
	 */
	private void CreateDefaultWelcomeDiary() {
		MyLog.i(TAG, "CreateDefaultWelcomeDiary");
		String defaultAudioWelcome_LocalPath1;
		String defaultAudioWelcome_LocalPath2;
		String defaultImageWelcome_LocalPath1;
		String defaultImageWelcome_LocalPath2;

		// Concatenating the File from getExternalFilesDir gives its absolute path; the same
		// strings are reused in the content tags and as Media local paths.
		defaultImageWelcome_LocalPath1 = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + "welcome1.jpg";
		defaultImageWelcome_LocalPath2 = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + "welcome2.jpg";

		defaultAudioWelcome_LocalPath1 = getExternalFilesDir(Environment.DIRECTORY_PODCASTS) + "/" + "welcome3.amr";
		defaultAudioWelcome_LocalPath2 = getExternalFilesDir(Environment.DIRECTORY_PODCASTS) + "/" + "welcome4.amr";

		// Each copy callback only logs, so the diary and Media rows are written whatever the copy
		// result.
		FileUtils.getInstance(WelcomeActivity.this).copyAssetsToSD("welcome1.jpg", defaultImageWelcome_LocalPath1)
				.setFileOperateCallback(new FileUtils.FileOperateCallback() {
					@Override
					public void onSuccess() {
						MyLog.i(TAG, "copy asset file ok welcome1.jpg");
					}

					@Override
					public void onFailed(String error) {
						MyLog.i(TAG, "copy asset file failed welcome1.jpg");
					}
				});

		FileUtils.getInstance(WelcomeActivity.this).copyAssetsToSD("welcome2.jpg", defaultImageWelcome_LocalPath2)
				.setFileOperateCallback(new FileUtils.FileOperateCallback() {
					@Override
					public void onSuccess() {
						MyLog.i(TAG, "copy asset file ok welcome2.jpg");
					}

					@Override
					public void onFailed(String error) {
						MyLog.i(TAG, "copy asset file failed welcome2.jpg");
					}
				});

		FileUtils.getInstance(WelcomeActivity.this).copyAssetsToSD("welcome3.amr", defaultAudioWelcome_LocalPath1)
				.setFileOperateCallback(new FileUtils.FileOperateCallback() {
					@Override
					public void onSuccess() {
						MyLog.i(TAG, "copy asset file ok welcome3.amr");
					}

					@Override
					public void onFailed(String error) {
						MyLog.i(TAG, "copy asset file failed welcome3.amr");
					}
				});

		FileUtils.getInstance(WelcomeActivity.this).copyAssetsToSD("welcome4.amr", defaultAudioWelcome_LocalPath2)
				.setFileOperateCallback(new FileUtils.FileOperateCallback() {
					@Override
					public void onSuccess() {
						MyLog.i(TAG, "copy asset file ok welcome4.amr");
					}

					@Override
					public void onFailed(String error) {
						MyLog.i(TAG, "copy asset file failed welcome4.amr");
					}
				});

		MyLog.i(TAG, "CreateDefaultWelcomeDiary 1");



		Diary newDiary = new Diary();

		// Media are embedded as <audio local="path"/> and <img local="path"/> tags in the order
		// audio, image, image, audio; the loop below parses these same tags back out.
		String Content = "山水清渺渺，故乡诗意好，相信鸽子飞翔的天空充满微笑。江南风情赛南海，满满的故事里写着路迢迢。夏日清风徐徐，姑娘欢歌笑语，" +
				"清风掠过你的发梢，燕子呢喃，黄莺儿啼叫，时光匆匆地脚步里记录了无限美好。<audio local=\"" + defaultAudioWelcome_LocalPath1 + "\"/>" +
				"我们的第二站是位于桂林市中心的“靖江王府”，所谓的“靖江王府”其实是“朱元璋”的侄子“朱守谦”当上“靖江王”时所建造的。" +
				"整个王府建得甚是气派，给人一种十分庄严、肃静的感觉，在“靖江王府”的后花园里，有一座着名的山峰——“独秀峰”，" +
				"是桂林市的中心，相传在很久以前，桂林的房屋便是围绕着“独秀峰”所建的。“桂林山水甲天下”的出处也是在此。" +
				"<img local=\"" + defaultImageWelcome_LocalPath1 +
						"\"/>泉水叮咚，清风似水，白云点点，碧空如洗。梦里江南，深情无限，江南风情，青山含翠，诗花点点，爱想江南。夏日美景总含绿，朵朵鲜花粉艳艳，杏花儿红，桃花儿美，一枝香瓣吐诗意，点点爱花心，点点思乡意，无数次的期盼，无数次的祝愿，一番风雨之后目睹了江南柳。" +

				"<img local=\"" + defaultImageWelcome_LocalPath2 +
				"\"/>情系江南山水间，无尽相思最永远。真情本美丽，来自水云间，天若有情梦明月，甘为做月老。梦里爱江南，竹船湖水边，一支情歌两人唱，笑的是玉莲。湖水情悠悠，竹筏俯连连。湖中鱼儿悄悄游，醉人的是远山一片。" +
				"<audio local=\"" + defaultAudioWelcome_LocalPath2 + "\"/>";

		try {
			newDiary.set_title("欢迎使用彩色日记APP");
			newDiary.set_subtitle("记录多彩生活，从今天开始");
			newDiary.set_content(Content);
			// Times are whole Unix seconds; the three currentTimeMillis calls are separate and can
			// differ by one second at a boundary.
			newDiary.set_create_time(System.currentTimeMillis() / 1000);
			newDiary.set_update_time(System.currentTimeMillis() / 1000);
			newDiary.set_allupdate_ts(System.currentTimeMillis() / 1000);
			// Marks the seeded diary as already synced, with no pending sync.
			newDiary.set_sync_needed(false);
			newDiary.set_synced(true);
			newDiary.set_location_text("江西省井冈山市");
			newDiary.set_energy("positiveplus");
			newDiary.set_tag_1("旅游");
			newDiary.set_weather("晴，30度");
			// insertDiary returns the new local id, which is set back on the object before
			// insertUpdateDiary_ext and before the Media rows read get_local_id.
			int diaryLocalId = diaryDao.insertDiary(newDiary);
			MyLog.i(TAG, "diaryLocalId: " + diaryLocalId);
			newDiary.set_local_id(diaryLocalId);
			diaryDao.insertUpdateDiary_ext(newDiary);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MyLog.i(TAG, "save media database...");
		try {
			// Splits the content into text and tag pieces; only pieces for which getMediaLocal
			// returns a path produce a Media row.
			List<String> stringList = StringUtils.cutStringByImgAudioTag(Content);
			for (int i = 0; i < stringList.size(); i++) {
				String itemStr = stringList.get(i);
				MyLog.i(TAG, "handle " + itemStr);
				String medialocal = StringUtils.getMediaLocal(itemStr);
				if (medialocal != null) {
					Media newMedia = new Media();
					newMedia.set_riji_local_id(newDiary.get_local_id());
					newMedia.set_localpath_app(medialocal);
					newMedia.set_type(CommonUtil.getMediaType(medialocal.toLowerCase()));
					// File.length() returns 0 when the file does not exist, so a copy that has not
					// finished or has failed is stored with size 0.
					newMedia.set_sizebyte((new File(medialocal)).length());
					newMedia.set_type(CommonUtil.getMediaType(medialocal.toLowerCase()));
					newMedia.set_synced(true);
					mediaDao.insertMedia(newMedia);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 加载开屏广告
	 */
	private void loadChuanshanjiaKaipingAd() {
		//AdSlot参数设置

		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(myApp.adKaipingPosID_chuanshanjia)
				.setSupportDeepLink(true)
				.setImageAcceptedSize(1080, 1920)
				.build();


		// Requests a 1080x1920 splash with AD_TIME_OUT; onError and onTimeout both continue to
		// MainActivity instead of waiting.
		mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
			@Override
			public void onError(int code, String message) {
				MyLog.d(TAG, String.valueOf(message));
				lastjump();
			}

			@Override
			public void onTimeout() {
				MyLog.i(TAG, "开屏广告加载超时");
				lastjump();
			}

			@Override
			public void onSplashAdLoad(TTSplashAd ad) {
				MyLog.d(TAG, "开屏广告请求成功");
				if (ad == null) {
					return;
				}

				//获取SplashView
				View view = ad.getSplashView();
				// The splash view is attached only while the activity is not finishing; a missing
				// view or container sends the user on at once.
				if (view != null && adsParent != null && !WelcomeActivity.this.isFinishing()) {
					adsParent.removeAllViews();
					//把SplashView 添加到ViewGroup中
					adsParent.addView(view);
				} else {
					lastjump();
				}
				//设置SplashView的交互监听器
				ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
					@Override
					public void onAdClicked(View view, int type) {
						MyLog.d(TAG, "onAdClicked");
					}

					@Override
					public void onAdShow(View view, int type) {
						MyLog.i(TAG, "onAdShow");
					}

					@Override
					public void onAdSkip() {
						MyLog.d(TAG, "onAdSkip");
						lastjump();
					}

					@Override
					public void onAdTimeOver() {
						MyLog.d(TAG, "onAdTimeOver");
						lastjump();
					}
				});
				// A download listener is attached only to download-type splash ads; its own
				// hasShow flag makes "downloading" log once per listener.
				if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
					ad.setDownloadListener(new TTAppDownloadListener() {
						boolean hasShow = false;

						@Override
						public void onIdle() {
						}

						@Override
						public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
							if (!hasShow) {
								MyLog.i(TAG, "下载中...");
								hasShow = true;
							}
						}

						@Override
						public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
							MyLog.i(TAG, "下载暂停...");
						}

						@Override
						public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
							MyLog.i(TAG, "下载失败...");
						}

						@Override
						public void onDownloadFinished(long totalBytes, String fileName, String appName) {
							MyLog.i(TAG, "下载完成...");
						}

						@Override
						public void onInstalled(String fileName, String appName) {
							MyLog.i(TAG, "安装完成...");
						}
					});
				}
			}
		}  , AD_TIME_OUT);
	}


	private void loadChuanshanjiaFullVideo() {
		//step1:初始化sdk
		TTAdManager ttAdManager = TTAdManagerHolder.get();
		//step2:申请部分权限
		TTAdManagerHolder.get().requestPermissionIfNecessary(WelcomeActivity.this);
		//step3:创建TTAdNative对象
		mTTAdNative_fullvideo = ttAdManager.createAdNative(getApplicationContext());
		//step4:创建广告请求参数AdSlot
		AdSlot adSlot = null;
		// Both branches use adExportPosID_chuanshanjia in vertical orientation; the express branch
		// also sets a 500x500 accepted view size.
		if (mIsExpress) {
			//个性化模板全屏视频
			adSlot = new AdSlot.Builder()
					.setCodeId(myApp.adExportPosID_chuanshanjia)
					.setExpressViewAcceptedSize(500,500)
					.setSupportDeepLink(true)
					.setOrientation(TTAdConstant.VERTICAL)
					.build();
		} else {
			//普通全屏视频
			adSlot = new AdSlot.Builder()
					.setCodeId(myApp.adExportPosID_chuanshanjia)
					.setSupportDeepLink(true)
					.setOrientation(TTAdConstant.VERTICAL)
					.build();

		}
		//step5:请求广告
		mTTAdNative_fullvideo.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				MyLog.i(TAG, "onError: " + code + ", " + message);
				lastjump();
			}

			@Override
			public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
				MyLog.i(TAG, "onFullScreenVideoAdLoadFullVideoAd loaded  广告类型：");

				// Kept in the field because the ad is shown later, from onFullScreenVideoCached,
				// not here.
				mttFullVideoAd = ad;
			    mttFullVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        MyLog.i(TAG, "FullVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        MyLog.i(TAG, "FullVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {

						// Closing the video is what moves the user on; show, bar click, complete
						// and skip only log.
						lastjump();

                        MyLog.i(TAG, "FullVideoAd close");
                    }

                    @Override
                    public void onVideoComplete() {
                        MyLog.i(TAG, "FullVideoAd complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        MyLog.i(TAG, "FullVideoAd skipped");
                    }
                });
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        // Clearing the shared flag lets the next active download log its message
                        // once more.
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                            MyLog.i(TAG, "下载中，点击下载区域暂停");
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "下载暂停，点击下载区域继续");
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "下载完成，点击下载区域重新下载");
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        MyLog.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "安装完成，点击下载区域打开");
                    }
                });
			}

			@Override
			public void onFullScreenVideoCached() {
				MyLog.e(TAG, "onFullScreenVideoCached");
				MyLog.i(TAG, "FullVideoAd video cached");

				// Shown only after the video is cached, with this activity as host; the field is
				// then cleared to drop the reference.
				mttFullVideoAd.showFullScreenVideoAd(WelcomeActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
				mttFullVideoAd = null;

			}
		});

	}

	/**
	 * Returns true if any of up to 30 services from getRunningServices has the fixed class name
	 * compared below, and false otherwise, including on an empty list.
	 */
	public static boolean isServiceRun(Context context ) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo service : list) {
			if (service.service.getClassName().equals("com.conghe.zainaerne.activity.BGService")) {
				return true;
			}
		}
		return false;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //避免handler导致的内部泄漏
        handler.removeCallbacksAndMessages(null);
    }

	/**
	 * 在onResume调用时会回调该方法，该方法表示开屏页面已经处于前台状态
	 */
	private void jumpWhenCanClick() {
		MyLog.d(TAG, "this.hasWindowFocus():" + this.hasWindowFocus());
		// Acts as a two-step gate: a call with the flag already true leaves at once, and otherwise
		// it only sets the flag.
		if (this.canJumpImmediately) {
			lastjump();
		} else {
			this.canJumpImmediately = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag means the next onResume sets it again without calling
		// jumpWhenCanClick.
		this.canJumpImmediately = false;
	}

	private void adFailedJump() {
		lastjump();
	}

	private void lastjump() {
		// Uses the application context to start MainActivity; finish() then drops the welcome
		// screen so Back does not return to it.
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		this.finish();
	}

	/**
	 * 重写onResume方法，判断开屏页面的状态
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is true here only if onResume runs again without an onPause in between; the
		// first resume just sets it.
		if (this.canJumpImmediately) {
			jumpWhenCanClick();
		}
		this.canJumpImmediately = true;
	}

	private void webGetSysConfig() {
		MyLog.i(TAG, "webGetSysConfig...");

		// Multipart form with the user name, platform, device maker and model, and version name
		// and code.
		MultipartBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("username", myApp.gUserInfo.getUsername())
				.addFormDataPart("phoneplat", "android")
				.addFormDataPart("phonemaker", Build.MANUFACTURER)
				.addFormDataPart("phonemodel", Build.MODEL)
				.addFormDataPart("version", CommonUtil.getVersionName(this))
				.addFormDataPart("versioncode", Integer.toString(CommonUtil.getVersionCode(this)) )
				.build();


		// Replaces the default User-Agent header with CommonUtil.getUserAgent().
		Request request = new Request.Builder()
				.url(myApp.gWeb_getsysconfig)
				.post(body)
				.removeHeader("User-Agent")  //设置User-Agent
				.addHeader("User-Agent", CommonUtil.getUserAgent())
				.build();
		MyLog.i(TAG, "webGetSysConfig start2： ");

		try {
			// Creates the shared OkHttp client lazily on first use.
			if (myApp.gokHttpClient==null) {
				myApp.setokhttpclient();
			}
			myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response)  throws IOException {
					// 可以得到响应body
					String respStr = response.body().string();
					MyLog.i(TAG,"onResponse：" +  response.isSuccessful());
					MyLog.i(TAG,"onResponse：" +  response.toString());
					MyLog.LogLongPrint(TAG, respStr);

					if (response.isSuccessful()) {//回调的方法执行在子线程。
						MyLog.i(TAG,"获取到的响应信息为： "+respStr);
						try {
							JSONObject json_obj = new JSONObject(respStr);
							// getString throws JSONException when "retcode" is missing; it is
							// caught below, so HandleSysConfig is skipped.
							String errcode = json_obj.getString("retcode");
							if (errcode.equals("OK")) {
								MyLog.i(TAG, "webGetSysConfig OK.");
								HandleSysConfig(respStr);
							} else {
								MyLog.i(TAG, "webGetSysConfig FAILED." + json_obj.getString("retcode"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs on every path that reaches it, whatever the status or retcode.
					response.body().close();
				}

				@Override
				public void onFailure(Call call, IOException e) {

					// Network failure is only logged; the screen's navigation does not depend on
					// this request.
					MyLog.i(TAG,"response：" + " onFailure");
					e.printStackTrace();
				}

			});

		} catch (Exception ex) {
			MyLog.i(TAG, "webGetSysConfig start3： ");
			ex.printStackTrace();
		}
	}

    /**
     * Runs on the OkHttp callback thread and writes MyApplication fields and stored config.
     */
    private void HandleSysConfig(String respStr) {
		MyLog.e(TAG, "HandleSysConfig: " + respStr);
		// An empty or null string ends the method early, before any parsing.
		if (TextUtils.isEmpty(respStr)) {
			return;
		}
		JSONObject json_obj = null;
        try {
            json_obj = new JSONObject(respStr);

            // Each key has its own try, so one missing key does not stop the others.
            try {
				String adcontrol = json_obj.getString("adcontrol");
				// Applies the ad settings to MyApplication before storing the same string.
				myApp.handleADControlString(adcontrol);

				syscfgDAO.setConfigValue("adcontrol", adcontrol);
            } catch (JSONException e) {
				// A missing "adcontrol" is stored as an empty string, while missing "webdc" or
				// "httphttps" leave their stored values as they were.
				syscfgDAO.setConfigValue("adcontrol", "");
            }



			try {
				String webdc = json_obj.getString("webdc");
				// Sets the web address used by later requests and saves it.
				myApp.WEB_address = webdc;
				syscfgDAO.setConfigValue("webdc", webdc);
			} catch (JSONException e) {
			}

			try {
				String httphttps = json_obj.getString("httphttps");
				// Sets the http/https choice and saves it.
				myApp.WEB_http_https = httphttps;
				syscfgDAO.setConfigValue("httphttps", httphttps);
			} catch (JSONException e) {
			}

        } catch (JSONException e) {
			// Reached only when the whole response is not valid JSON; nothing is updated then.
			MyLog.e(TAG, "HandleSysConfig: " + respStr);
            e.printStackTrace();
        }
    }

}
