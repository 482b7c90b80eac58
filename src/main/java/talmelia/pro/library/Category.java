/*
 * Holds a category's display name paired with its code string.
 */
package talmelia.pro.library;

public class Category {
	public String name;
	public String code;
	
	public Category(String name, String code) {
		this.name = name;
		this.code = code;
	}
}
