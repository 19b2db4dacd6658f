/*
 * Holds the update-check answer as one Data object. Its values are kept as strings, even the
 * switch-like is_force and is_confirm, with length as a long.
 */
package com.valrovan.sdk.dto;

/**
 * Answer of the update check: {"data":{...}}.
 */
public class CheckCompatUpdateResponse {
	public Data data;

	public static class Data {
		private String update_type;
		private String is_force;
		private String is_confirm;
		private String md5;
		private String url;
		private String title;
		private String remark;
		private String full_url;
		private String full_md5;
		private long length;

		public String getUpdate_type() {
			return update_type;
		}

		public String getIs_force() {
			return is_force;
		}

		public String getIs_confirm() {
			return is_confirm;
		}

		public String getMd5() {
			return md5;
		}

		public String getUrl() {
			return url;
		}

		public long getLength() {
			return length;
		}

		public String getTitle() {
			return title;
		}

		public String getRemark() {
			return remark;
		}

		public String getFull_url() {
			return full_url;
		}

		public String getFull_md5() {
			return full_md5;
		}

		/**
		 * This is the only setter, so is_force is the one value that can be changed after the
		 * answer is built.
		 */
		public void setIs_force(String is_force) {
			this.is_force = is_force;
		}
	}
}
