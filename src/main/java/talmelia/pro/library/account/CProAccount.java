/*
 * Plain holder for the signed-in account's fields, all starting empty or zero; clearSession resets
 * only the session id and its timestamp.
 */
package talmelia.pro.library.account;

public class CProAccount 
{
	public String user_id = "";
	public String username = "";
	public String password = "";
	public String email = "";
	public String full_name = "";
	public String session_id = "";
	public long session_id_timestamp = 0L;
	public String city_state = "";
	public int email_validated = 0;
	public String key = "";
	public int has_photo = 0;
	
	public CProAccount()
	{
		session_id = ""; session_id_timestamp = 0L;
		user_id = "";
		username = "";
		email = "";
		password = "";
		full_name = ""; city_state = ""; email_validated = 0; key = "";
		has_photo = 0;
	}
	
	public void clearSession()
	{
		session_id = ""; session_id_timestamp = 0L;
	}
	
	/**
	 * Returns the text before the first space, e.g. "Ana Lee" gives "Ana"; an empty name gives "".
	 */
	public String getFirstName(){
		return(full_name.split(" ")[0]);
	}
}
