import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/** Keeps and loads string data */
public final class PrefsStore
{
	/** Current record store name */
	private String storeName;
	/** Creates preferences store with given name
	 * @param name store name
	 */
	public PrefsStore(String name)
	{
		this.storeName = name;
	}
	/** Saves given string array in record store
	 * @param strings string array
	 */
	public final void saveStrings(String[] strings)
	{
		// Layout is an int count followed by each string written with writeUTF. A null element, or
		// a string over 65535 encoded bytes, throws, and the whole save is silently dropped.
		try
		{
			ByteArrayOutputStream baos;
			DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
			dos.writeInt(strings.length);
			for(int i = 0; i < strings.length; i++)
				dos.writeUTF(strings[i]);
			saveBytes(baos.toByteArray());
			baos.close();
		}
		catch(Exception e)
		{
		}
	}
	/** Loads string array from records store
	 * @return string array or null if not found
	 */
	public final String[] loadStrings()
	{
		try
		{
			ByteArrayInputStream bais;
			DataInputStream dis = new DataInputStream(bais = new ByteArrayInputStream(loadBytes()));
			// If the store is missing, loadBytes gives null and the stream constructor throws. A
			// short or damaged record fails while reading. Both cases return null.
			String[] r = new String[dis.readInt()];
			for(int i = 0; i < r.length; i++)
				r[i] = dis.readUTF();
			bais.close();
			return r;
		}
		catch(Exception e)
		{
		}
		return null;
	}
	/** Saves bytes array in record store
	 * @param bytes bytes array
	 */
	public final void saveBytes(byte[] bytes)
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			// The store keeps exactly one record. The first save adds it as record 1 of the fresh
			// store, and later saves overwrite record 1. The store is closed even when that fails.
			try
			{
				if(recordStore.getNumRecords() == 0)
					recordStore.addRecord(bytes, 0, bytes.length);
				else
					recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			finally
			{
				recordStore.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
	}
	/** Loads bytes array form record store
	 * @return bytes or null if not found
	 */
	public final byte[] loadBytes()
	{
		byte[] r = null;
		try
		{
			RecordStore recordStore;
			// Opening with create set to false throws when no store exists, so that case ends in
			// the catch with null.
			if((recordStore = RecordStore.openRecordStore(storeName, false)) != null)
			{
				// A store with no record 1 throws here, and is still closed.
				try
				{
					r = recordStore.getRecord(1);
				}
				finally
				{
					recordStore.closeRecordStore();
				}
			}
		}
		catch(Exception e)
		{
			r = null;
		}
		return r;
	}
	/** Saves hashtable in record store
	 * @param map hashtable
	 */
	public final void saveMap(Hashtable map)
	{
		try
		{
			String[] s = new String[map.size()];
			Enumeration keys = map.keys();
			int i = 0;
			Object v;
			while(keys.hasMoreElements())
			{
				// Save in "key=value" pair
				s[i] = (v = keys.nextElement()) + "=" + new String((byte[])map.get(v));
				i++;
			}
			saveStrings(s);
		}
		catch(Exception e)
		{
		}
	}
	/** Loads hashtable from record store
	 * @return hashtable or null on error
	 */
	public final Hashtable loadMap()
	{
		try
		{
			Hashtable map = new Hashtable();
			String s[];
			int eqPos;
			if((s = loadStrings()) != null && s.length > 0)
			{
				for(int i = 0; i < s.length; i++)
				{
					// Determining bounds of "key=value" pair
					if((eqPos = s[i].indexOf('=')) != -1)
					{
						map.put(
							s[i].substring(0, eqPos)	// put key
							, s[i].substring(eqPos + 1).getBytes()	// put value
						);
					}
				}
			}
			// An empty map means nothing was stored. Null comes back only when an exception is
			// thrown.
			return map;
		}
		catch(Exception e)
		{
		}
		return null;
	}
}
