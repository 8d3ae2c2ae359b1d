/*
 * Holds app-wide runtime settings in one lazily created instance reached through require(). Most
 * fields delegate to ObservableProperty subclasses that start from the value stored in globalSP
 * and write each later assignment back under the same key, so values outlive the process.
 * Per-account storage comes from requireAccount(), keyed by the current openId.
 */
package com.dalvatra.voyage.utils

import com.blankj.utilcode.util.SPUtils
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.extend.globalPreferences
import com.dalvatra.voyage.extend.readObject
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.SystemConfigRes

/**
 * 配置全局应用信息
 */
class IRuntimeConfig private constructor() {
	lateinit var domain: String
	lateinit var channel: String
	lateinit var appId: String
	lateinit var appKey: String
	var sandbox: Boolean = false
	/**
	 * Must stay above the delegated fields: initializers run in declaration order, and those
	 * fields read globalSP while being built.
	 */
	val globalSP: SPUtils = globalPreferences

	/**
	 * Not persisted, so each new instance starts UNINITIALIZED and accountLogin stays false until
	 * something sets it.
	 */
	var sdkStatus = SDKStatus.UNINITIALIZED
	var appsflyerKey = ""
	var loginRes by LoginResProperty(globalSP.readObject<LoginRes>("BoomLoginRes"), this)
	var accountType by AccountTypeProperty(
	  globalSP.getInt("loginType", -1),
	  this)
	var systemConfig by SystemConfigProperty(initSystemConfig(), this)
	var aaid: String by AaidProperty(globalSP.getString("aaid", ""), this)
	var aaidMd5: String by AaidMd5Property(globalSP.getString("aaidMD5", ""), this)
	var uuid: String by UuidProperty(globalSP.getString("uuid", ""), this)
	var uniqueId: String? by UniqueIdProperty(globalSP.getString("uniqueId", ""), this)
	var androidId: String by AndroidIdProperty(globalSP.getString("androidId", ""), this)
	//是否选择过外部文档
	var externalDocumentSelected: Boolean by ExternalDocumentSelectedProperty(
		globalSP.getBoolean("external-document-key", false), this)

	private fun initSystemConfig() =
	  globalSP.readObject<SystemConfigRes>("systemConfigRes")
		?: SystemConfigRes()

	//当前登录账号配置
	private var accountInstance: AccountConfig? = null

	//清理当前账号配置
	internal fun clearAccountConfig() {
		accountInstance = null
	}

	val accountLogin: Boolean
		get() = sdkStatus == SDKStatus.LOGINED

	val openId: String
		get() = loginRes?.openId ?: ""
	val token: String
		get() = loginRes?.token ?: ""
	val isRegister: Boolean
		get() = loginRes?.register ?: false

	companion object {

		private var instance: IRuntimeConfig? = null

		private fun getInstance(): IRuntimeConfig? {
			if (instance == null) {
				instance =  IRuntimeConfig()
			}
			return instance
		}

		@Synchronized
		fun require(): IRuntimeConfig {
			return requireNotNull(getInstance())
		}

		@Synchronized
		fun requireAccount(): AccountConfig {
			return require().requireAccount()
		}

	}

	/**
	 * Example: if openId changes from A to B after a login, the next call finds the cached openId
	 * A, drops it and builds an AccountConfig for B.
	 */
	internal fun requireAccount(): AccountConfig {
		//如果openId改变，需要重置accountInstance
		if (accountInstance == null || accountInstance?.openId != openId) {
			accountInstance = AccountConfig(openId)
		}
		return checkNotNull(accountInstance)
	}

	/**
	 * 账号维度的配置
	 * @property openId 账号openId
	 * @property accountSP 以openId命名的账号SP
	 */
	inner class AccountConfig(val openId: String) {
		/**
		 * One preferences store per openId, so values saved for one account are not seen by
		 * another.
		 */
		val accountSP: SPUtils = SPUtils.getInstance(openId)
	}
}
