/*
 * Holds one release record (a name, an integer version code, a url and a note) behind plain
 * getters and setters, and builds one from JSON text through parse.
 */
package com.evsabex.OurPilot;

import org.json.JSONObject;
import org.json.JSONTokener;

class VersionInfo {
	private String name;
	private int versionCode;
	private String url;
	private String releaseNote;

	public VersionInfo() {
	}

	public VersionInfo(String name, int versionCode, String url,
			String releaseNote) {
		this.name = name;
		this.versionCode = versionCode;
		this.url = url;
		this.releaseNote = releaseNote;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReleaseNote() {
		return releaseNote;
	}

	public void setReleaseNote(String releaseNote) {
		this.releaseNote = releaseNote;
	}
	
	// expects an object with the keys "name", "code", "url" and "note"
	public static VersionInfo parse(String json){
		VersionInfo info=null;
		try{
			JSONTokener jsonParser = new JSONTokener(json);
			Object obj=null;
			// Values before the first JSON object are skipped and reading stops at that object.
			// Input with no object runs out and nextValue throws, so the result is null. A missing
			// key or wrong type also throws, so callers get a complete VersionInfo or null.
			while((obj=jsonParser.nextValue())!=null){
				if(obj instanceof JSONObject){
					JSONObject versionJson=(JSONObject)obj;
					info=new VersionInfo(versionJson.getString("name"),versionJson.getInt("code"),versionJson.getString("url"),versionJson.getString("note"));
					break;
				}
			}
		}catch(Exception e){
			info=null;
		}
		return info;
	}
}
