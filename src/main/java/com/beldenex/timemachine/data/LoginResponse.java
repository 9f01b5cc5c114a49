/*
 * Gson target for a login reply; its auth field takes the JSON array of LoginData entries.
 */
package com.beldenex.timemachine.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoginResponse implements Serializable{
	
	private static final long serialVersionUID = 1964515531246619910L;
	
	private ArrayList<LoginData> auth;

	public List<LoginData> getAuth(){
		return auth;
	}
	
	

}
