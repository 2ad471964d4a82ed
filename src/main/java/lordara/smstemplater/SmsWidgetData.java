/*
 * Serializable record of one widget's data, written by custom writeObject/readObject as an int id
 * then four UTF strings in a fixed order. Both methods must keep that order; writeUTF throws on a
 * null string or one over 65535 encoded bytes.
 */
package lordara.smstemplater;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SmsWidgetData implements Serializable {

	private static final long serialVersionUID = -2885824720215243347L;
	public int id;
	public String number = "+373"; //tel number
	public String cid = "0"; //contact id for photo
	public String text = "";
	public String time = "--:--:--";

	private void writeObject(ObjectOutputStream out)throws IOException {
		out.writeInt(id);
		out.writeUTF(number);
		out.writeUTF(cid);
		out.writeUTF(text);
		out.writeUTF(time);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		id = in.readInt();
		number = in.readUTF();
		cid = in.readUTF();
		text = in.readUTF();
		time = in.readUTF();
	}

}
