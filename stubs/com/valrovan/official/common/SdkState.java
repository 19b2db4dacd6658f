// Stand-in for the maker's official sign-in and billing SDK: its shared state.
package com.valrovan.official.common;

public class SdkState {
	public static final Config config = new Config();

	public static class Config {
		public boolean isAntiAddiction;
	}
}
