/*
 * Holds one saved account's email and password as mutable public fields.
 */
package talmelia.pro.library.account;

public class UserAccount {
	public String email = "";
	public String password = "";
	
	public UserAccount(String mail, String pass) {
		email = mail;
		password = pass;
	}
}
