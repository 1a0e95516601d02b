/*
 * Configures the database connection pool and returns without doing anything else.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.util.DbUtil;

public class UpdateSubmitMain {

	public static void main(String[] args) {
		
		DbUtil.configure();
	}
}
