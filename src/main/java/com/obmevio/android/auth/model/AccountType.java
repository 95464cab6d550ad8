/*
 * Enumerates login account kinds, each with an integer code that UserContext persists and reads
 * back through fromCode.
 */
package com.obmevio.android.auth.model;

public enum AccountType {
	Unknow(0),
	Guest(1),
	ObmeVio(2),
	Facebook(3),
	Google(4);

	private int code;

	AccountType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		switch (code) {
			case 0:
				return "Unknow";
			case 1:
				return "Guest";
			case 2:
				return "ObmeVio";
			case 3:
				return "Facebook";
			case 4:
				return "Google";
			default:
				return "Unknow";
		}
	}

	/**
	 * Any unlisted code, such as 9, maps to Unknow, so isLoggedIn then reports false.
	 */
	public static AccountType fromCode(int code) {
		switch (code) {
			case 0:
				return Unknow;
			case 1:
				return Guest;
			case 2:
				return ObmeVio;
			case 3:
				return Facebook;
			case 4:
				return Google;
			default:
				return Unknow;
		}
	}
}
