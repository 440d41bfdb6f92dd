/*
 * Plain holder for a user's id, which the launcher fills from resources.
 */
package com.mivario.dev.model;

public class UserObj {
	public String user_id;
}
