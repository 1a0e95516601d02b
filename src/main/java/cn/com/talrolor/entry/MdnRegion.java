package cn.com.talrolor.entry;

/**
 * 号段归属地
 */
public class MdnRegion {

	/**
	 * Both fields stay null until their setters are called.
	 */
	private String province;// 省份
	private String city;// 城市

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
