/*
 * Serializable template record: numeric id, title, message body, phone number and contact id.
 */
package lordara.smstemplater;

import java.io.Serializable;

public class FItem implements Serializable{

	private static final long serialVersionUID = -1985721549905430665L;
	public int id;
	public String name;
	public String body;
	public String number;
	public String cId;
}
