/*
 * Keeps the signed-in user's identity, tokens and per-user counters in memory and mirrors each
 * change to a preferences file, from which the constructor reloads everything. Setters update the
 * field first and then persist with apply, so writes reach storage asynchronously. Switching to a
 * different account or logging out clears the SDK cache. Logout also signs out of Google and
 * Facebook and wipes the whole file. The Google and Facebook helpers are created lazily and kept
 * for the object's lifetime.
 */
package com.obmevio.android.auth.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;
import android.util.Log;

import com.securepreferences.SecurePreferences;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.utility.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserContext {
	private AccountType loginType;
	private String account;
	private String password;
	private String zone;
	private String phone;
	private String accessToken;
	private String refreshToken;
	private long accessTokenExpired;
	private long unfreezeTime;
	private String loginContinue;
	private long lastPurchaseTime;
	private long lastModifyMapTime;
	private Set<String> roleIdSet;
	private Map<Pair<String, String>, String> roleIdMap = new HashMap<>();
	private Context context;
	private GoogleAuth googleAuth;
	private FacebookAuth facebookAuth;
	private SharedPreferences prefs;

	public UserContext(Context context) {
		this.context = context;

		// A probe read picks the store: if reading the encrypted preferences throws, this object
		// uses the plain private file wg_user_pri instead.
		prefs = new SecurePreferences(context, "PREFS_PASSWORD_PLACEHOLDER", "wg_user_prefs.xml");
		try {
			prefs.getInt("USER_LOGIN_TYPE_KEY", 0);
		} catch (Exception e) {
			prefs = context.getSharedPreferences("wg_user_pri", Context.MODE_PRIVATE);
		}

		// A missing type key yields code 0, which is Unknow, so a fresh store starts logged out.
		loginType = AccountType.fromCode(
				prefs.getInt("USER_LOGIN_TYPE_KEY", 0));
		account = prefs.getString("USER_ACCOUNT_KEY", "");
		password = prefs.getString("USER_PASSWORD_KEY", "");
		zone = prefs.getString("USER_ZONE_KEY", "");
		phone = prefs.getString("USER_PHONE_KEY", "");
		accessToken = prefs.getString("ACCESS_TOKEN_KEY", "");
		refreshToken = prefs.getString("REFRESH_TOKEN_KEY", "");
		accessTokenExpired = prefs.getLong("ACCESS_TOKEN_EXPIRED_KEY", 0L);
		loginContinue = prefs.getString("LOGIN_CONTINUE_KEY", "");
		lastModifyMapTime = prefs.getLong("LAST_MODIFY_MAP_TIME_KEY", 0L);

		// Entries are stored as "first,second,roleId"
		roleIdSet = prefs.getStringSet("ROLE_ID_MAP_KEY", new HashSet<String>());
		try {
			// For example, "a,b,7" maps the pair (a, b) to 7. An entry with fewer than three parts
			// throws and ends the loop, so the remaining entries are not loaded.
			for (String entryStr : roleIdSet) {
				String[] parts = entryStr.split(",");
				roleIdMap.put(new Pair<>(parts[0], parts[1]), parts[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		lastPurchaseTime = prefs.getLong("LAST_PURCHASE_TIME_KEY", 0L);
		unfreezeTime = prefs.getLong("UNFREEZE_TIME_KEY", 0L);
	}

	private void clearLocalData() {
		// Zone, phone and the role id map stay in memory, but clearing the whole file means they
		// are gone after the next reload.
		loginType = AccountType.Unknow;
		account = "";
		password = "";
		accessToken = "";
		refreshToken = "";
		accessTokenExpired = 0;
		loginContinue = "";
		lastPurchaseTime = 0;
		unfreezeTime = 0;
		prefs.edit()
				.clear()
				.apply();
	}

	public void setLoginInfo(AccountType loginType, String account, String password) {
		// Logging in again with the same account and type keeps the cache.
		if (this.loginType != loginType || !this.account.equals(account)) {
			WGSDK.get().clearCache();
		}

		this.loginType = loginType;
		this.account = account;
		this.password = password;
		// Resetting the stored day makes needsLoginContinue return true right after a login for
		// ObmeVio or third-party accounts.
		this.loginContinue = "";

		prefs.edit()
				.putInt("USER_LOGIN_TYPE_KEY", loginType.getCode())
				.putString("USER_ACCOUNT_KEY", account)
				.putString("USER_PASSWORD_KEY", password)
				.putString("LOGIN_CONTINUE_KEY", "")
				.apply();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccount() {
		return account;
	}

	public FacebookAuth getFacebookAuth() {
		if (facebookAuth == null) {
			// Creating FacebookAuth registers its login callback, so this happens at most once per
			// UserContext.
			facebookAuth = new FacebookAuth(WGSDK.get().getCallbackManager());
		}

		return facebookAuth;
	}

	public GoogleAuth getGoogleAuth() {
		if (googleAuth == null) {
			googleAuth = new GoogleAuth(context);
		}

		return googleAuth;
	}

	public long getLastPurchaseTime() {
		return lastPurchaseTime;
	}

	public AccountType getLoginType() {
		return loginType;
	}

	public String getAccountName() {
		String accountName;
		// Maps the login type to a localized label; Unknow falls to the default label.
		switch (loginType) {
			case ObmeVio:
				accountName = context.getString(R.string.wgstring_account_wg);
				break;
			case Google:
				accountName = context.getString(R.string.wgstring_account_google);
				break;
			case Facebook:
				accountName = context.getString(R.string.wgstring_account_fb);
				break;
			case Guest:
				accountName = context.getString(R.string.wgstring_account_guest);
				break;
			default:
				accountName = context.getString(R.string.wgstring_account_unknow);
				break;
		}
		return accountName;
	}

	public String getPassword() {
		return password;
	}

	public String getPhone() {
		return phone;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Map<Pair<String, String>, String> getRoleIdMap() {
		return roleIdMap;
	}

	public long getUnfreezeTime() {
		return unfreezeTime;
	}

	public String getZone() {
		return zone;
	}

	public boolean isAccessTokenExpired() {
		// accessTokenExpired is an absolute time in seconds. The default 0 counts as expired,
		// while the exact expiry second itself does not.
		return System.currentTimeMillis() / 1000L > accessTokenExpired;
	}

	public boolean isGuest() {
		return loginType == AccountType.Guest;
	}

	public boolean isLoggedIn() {
		return loginType != AccountType.Unknow;
	}

	public boolean isObmeVioOrThirdParty() {
		return loginType == AccountType.ObmeVio || isThirdParty();
	}

	public boolean isThirdParty() {
		return loginType == AccountType.Google || loginType == AccountType.Facebook;
	}

	public void logout() {
		// Both helpers are created here if they were never used, so their sign-outs run even for
		// guest accounts.
		getGoogleAuth().logOut();
		getFacebookAuth().logOut();

		clearLocalData();

		WGSDK.get().clearCache();
	}

	public void updatePurchaseTime() {
		lastPurchaseTime = System.currentTimeMillis() / 1000;

		prefs.edit()
				.putLong("LAST_PURCHASE_TIME_KEY", lastPurchaseTime)
				.apply();
	}

	public void setLoginContinue(String loginContinue) {
		this.loginContinue = loginContinue;

		prefs.edit()
				.putString("LOGIN_CONTINUE_KEY", loginContinue)
				.apply();
	}

	public void setUnfreezeTime(long unfreezeTime) {
		this.unfreezeTime = unfreezeTime;

		prefs.edit()
				.putLong("UNFREEZE_TIME_KEY", this.unfreezeTime)
				.apply();
	}

	public void setZoneAndPhone(String zone, String phone) {
		this.zone = zone;
		this.phone = phone;

		prefs.edit()
				.putString("USER_ZONE_KEY", zone)
				.putString("USER_PHONE_KEY", phone)
				.apply();
	}

	public UserContext setAccessToken(String accessToken, String refreshToken, long expiresIn) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		// expiresIn is in relative seconds: 3600 received at second 1000 stores 4600.
		this.accessTokenExpired = System.currentTimeMillis() / 1000L + expiresIn;

		prefs.edit()
				.putString("ACCESS_TOKEN_KEY", accessToken)
				.putString("REFRESH_TOKEN_KEY", refreshToken)
				.putLong("ACCESS_TOKEN_EXPIRED_KEY", accessTokenExpired)
				.apply();

		return this;
	}

	public boolean needsLoginContinue() {
		String today = StringUtils.DATE_FORMAT.format(System.currentTimeMillis());
		return needsLoginContinue(today);
	}

	/**
	 * This is an exact string comparison with the value last stored by setLoginContinue, and the
	 * empty value left by a login never matches. Guests and logged-out users always get false.
	 */
	public boolean needsLoginContinue(String today) {
		if (!isObmeVioOrThirdParty()) {
			return false;
		}
		return !today.equals(loginContinue);
	}

	public void putRoleId(Pair <String, String> key, String id) {
		roleIdMap.put(key, id);
		// Stored in the same first,second,id form the constructor parses, so a comma inside any
		// part would split differently on reload.
		roleIdSet.add(key.first + "," + key.second + "," + id);

		lastModifyMapTime = System.currentTimeMillis() / 1000;

		prefs.edit()
				.putStringSet("ROLE_ID_MAP_KEY", roleIdSet)
				.putLong("LAST_MODIFY_MAP_TIME_KEY", lastModifyMapTime)
				.apply();
	}

	/**
	 * timestamp is compared directly with lastModifyMapTime, which is in seconds; clearing does
	 * not reset lastModifyMapTime.
	 */
	public void clearRoleIdMapIfOlder(long timestamp) {
		if (timestamp > lastModifyMapTime) {
			Log.d(WGSDK.TAG, "toServerCode clear");

			roleIdMap.clear();
			roleIdSet.clear();

			prefs.edit()
					.remove("ROLE_ID_MAP_KEY")
					.apply();
		}
	}
}
