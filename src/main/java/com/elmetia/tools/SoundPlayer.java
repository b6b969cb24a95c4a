/*
 * Plays up to two short sound effects through a single static SoundPool, gated by a per-user
 * on/off setting and by feature flags. init must run first: it stores the context, creates the
 * pool once, reads the setting and starts asynchronous loading. The load-complete listener marks
 * an effect as loaded only when the finished sample id matches that effect's id. playSound plays
 * an effect only after that, and setSoundEnabled reloads the sounds and saves the setting.
 */
package com.elmetia.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lanvotec.util.Persistence;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.RawIds;

/**
 * 声音播放类
 * 
 * 
 */

public class SoundPlayer {

	private static SoundPool soundPool = null;
	
	/** 是否启用声音 */
	private static boolean soundEnabled = true;
	
	private static Context appContext;
	
	
	private static boolean effectOneLoaded = false;
	private static boolean effectTwoLoaded = false;

	private static int effectOneId = -1;
	private static int effectTwoId = -1;

	public static void init(Context context) {
		appContext = context;
		//创建一个SoundPool, 允许2个声音同时播放
		if (soundPool == null){
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
		}
		
		// 加载设置
		loadSoundSetting();
		loadSounds();
	}

	private static void  loadSounds() {
		// Effect one needs effectOneFeature or allEffectsFeature, and effect two needs
		// allEffectsFeature. The loaded flags stop an effect from being loaded again once its load
		// has finished.
		if ((!soundEnabled) || !(DefaultFeatureFlags.effectOneFeature||DefaultFeatureFlags.allEffectsFeature)) return ;//未启用声音或没有需要声音的功能
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (effectOneId == sampleId) effectOneLoaded = true;
				if (effectTwoId == sampleId) effectTwoLoaded = true;
			}
		});
		
		if (!effectOneLoaded && (DefaultFeatureFlags.effectOneFeature||DefaultFeatureFlags.allEffectsFeature)) {
			effectOneId = soundPool.load(appContext, RawIds.effectOne, 0);
		}
		
		if (!effectTwoLoaded && (DefaultFeatureFlags.allEffectsFeature)) {
			effectTwoId = soundPool.load(appContext, RawIds.effectTwo, 0);
		}
		
	}
	
	/**
	 * 播放声音效果
	 * 
	 * @param soundid
	 *            1 : 第一个音效
	 *            2 : 第二个音效
	 */
	public static void playSound(int soundid) {
		
		if ((!soundEnabled)) return ;	// 未启用声音

		switch (soundid) {
		case 1:
			// 成功加载过,即不为－1
			if ( (effectOneId != -1) && effectOneLoaded && ((DefaultFeatureFlags.effectOneFeature||DefaultFeatureFlags.allEffectsFeature))) {
				soundPool.play(effectOneId, 2.0F, 2.0F, 0, 0, 1);
			} 
			break;
		
		case 2:
			if ( (effectTwoId != -1) && effectTwoLoaded && ( DefaultFeatureFlags.allEffectsFeature)) {
				soundPool.play(effectTwoId, 2.0F, 2.0F, 0, 0, 1);
			} 
			break;
		}
	}

	
	/**
	 * 读取声音开关配置，是否启用声音
	 * */
	private static synchronized void loadSoundSetting() {
		// The setting key ends with the user id and defaults to true; when nobody is logged in,
		// the current value is kept.
		if (KTLoginManager.isLoggedIn()) {
			soundEnabled = Persistence.getPreferences(appContext).getBoolean( "kt_sound" + KTLoginManager.getLoginUser().userId, true); // 默认为 true
		}
	}
	
	
	/**
	 * 保存声音开关配置
	 * 
	 * @param isEnable
	 *            true 表示开， false 表示关
	 */
	private static synchronized void saveSoundSetting(boolean isEnable) {
	
		if (KTLoginManager.isLoggedIn()) {
			Persistence.saveBoolean(appContext, "kt_sound"
					+ KTLoginManager.getLoginUser().userId, isEnable);
		}
	}
	
	
	/**
	 * 启用声音
	 * 
	 * @param isEnable
	 *            true 表示开， false 表示关
	 */
	public static void setSoundEnabled(boolean isEnable) {
		soundEnabled = isEnable;

		// Reloading here lets sounds that were skipped while sound was off load once it is
		// switched on.
		loadSounds();
		
		// 保存本地
		saveSoundSetting(isEnable);
	}
}
