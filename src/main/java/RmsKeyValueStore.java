import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// A class for maintaining data in the RMS store as {key, value} pairs
public final class RmsKeyValueStore
{
	public Hashtable keyToRecordId = new Hashtable();
	private int maxId = 0;
	public int idMode = 0; // If not 0, keys are treated as numeric IDs and an entry put with a null value is moved to a new ID; If -1, will not read from the storage on creation
	public String storeName;
	private Hashtable values = new Hashtable();
	
	public RmsKeyValueStore(String storeName, int idMode)
	{
		this.storeName = "" + storeName;
		this.idMode = idMode;
		if (idMode != -1)
			load();		
	}
	
	// Removes the value from the store
	public final void removeKey(String key)
	{
		if (keyToRecordId.containsKey(key))
		{
			storeRecordOp(2, (String)keyToRecordId.get(key));
			keyToRecordId.remove(key);
			values.remove(key);
		}
	}
	
	// Reads or writes the recordStore data by entries
	public static byte[] accessRecord(int recordId, int operation, byte value[])
	{
		byte result[] = null;
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(Integer.toString(recordId), true);
			if (operation == 0)
				recordStore.addRecord(value, 0, value.length);			
			if (operation == 1)
			{					
				RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
				if (re == null)
					return null;
				if (re.hasNextElement())
					result = recordStore.getRecord(re.nextRecordId());
				else 
					return null;
			}
			if (operation == 2)
				recordStore.deleteRecord(recordId);						
		}
		catch (Exception ex)
		{
			CommandFactory.logError("", ex);
		}
		finally
		{
			close(recordStore);
		}
		return result;
	}
	
	// Writes/reads the RMS cell information
	private String storeRecordOp(int operation, String value)
	{
		String result = "";
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
			if (operation == 0)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeUTF(value);
				result = CommandFactory.idToString(recordStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length));
				dos.close();
				bos.close();
			}
			if (operation == 1)
			{
				int id = CommandFactory.textToInt(value);
				byte bb[] = recordStore.getRecord(id);
				ByteArrayInputStream bis = new ByteArrayInputStream(bb);
				DataInputStream dis = new DataInputStream(bis);
				result = dis.readUTF();
				dis.close();
				bis.close();
			}
			if (operation == 2)
			{
				int id = CommandFactory.textToInt(value);
				recordStore.deleteRecord(id);
			}			
		}
		catch (Exception ex)
		{
			CommandFactory.logError("", ex);
		}
		finally
		{
			close(recordStore);
		}
		return result;
	}
	
	public final String getValue(String key)
	{
		if (values.containsKey(key))
			return (String)values.get(key); 
		return "";
	}
	
	public final boolean hasValue(String name)
	{
		if (!values.containsKey(name))
			return false;
		if (CommandFactory.textToInt(getValue(name)) > 0)
			return true;
		return false;
	}
	
	public final int getIntValue(String key)
	{
		if (values.containsKey(key))
			return CommandFactory.textToInt(getValue(key));
		return 0; 
	}
	
	// Fills the vectors with the keys, sorted in descending numeric order, and their values
	public final void collectEntries(Vector keys, Vector result)
	{
		try
		{
			Enumeration ker = values.keys();
			while (ker.hasMoreElements())
			{
				String s = (String)ker.nextElement();
				keys.addElement(s);
			}
			for (int i = 0; i < keys.size() - 1; i++)
			{
				int c = i;
				int n = Integer.parseInt((String)keys.elementAt(c));
				for (int j = i + 1; j < keys.size(); j++)
				{
					int a = Integer.parseInt((String)keys.elementAt(j));
					if (a > n)
					{
						c = j;
						n = a;
					}
				}
				keys.setElementAt(keys.elementAt(i), c);
				keys.setElementAt(Integer.toString(n), i);
			}
			for (int i = 0; i < keys.size(); i++)
			{
				result.addElement(values.get(keys.elementAt(i)));
			}
		}
		catch (Exception ex)
		{
			CommandFactory.logError("", ex);
		}
	}
	
	// Reads all entries from the storage
	private void load()
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);			
			recordStore.getSizeAvailable();
			if (recordStore == null) return;
			
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			if (re == null) return;
			
			while (re.hasNextElement())
			{						
				int id = re.nextRecordId();
				byte bb[] = recordStore.getRecord(id);
				ByteArrayInputStream bis = new ByteArrayInputStream(bb);
				DataInputStream dis = new DataInputStream(bis);
				String s = dis.readUTF();
				int p = s.indexOf(" ");
				if (p != -1)
				{
					values.put(s.substring(0, p), s.substring(p + 1));
					keyToRecordId.put(s.substring(0, p), Integer.toString(id));
    				if (idMode != 0)
    					if (maxId < Integer.parseInt(s.substring(0, p)))
    						maxId = Integer.parseInt(s.substring(0, p));
				}
				dis.close();
				bis.close();
			}			
		}
		catch (Exception ex)
		{
			CommandFactory.logError("", ex);
		}
		finally
		{
			close(recordStore);
		}
	}
	
	// Writes the data to the misc. storage; returns its key, or null when it could not be stored
	public final String put(String key, String value)
	{
		String result = key;
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// A missing key gets a newly generated ID
			if (key == null)
			{
				maxId++;
				key = Integer.toString(maxId);
				result = key;
			}
			// If idMode is not 0 and the value is null, move the existing entry to a new ID
			if (idMode != 0 && value == null)
			{
				value = (String)values.get(key);
				values.remove(key);
				maxId++;
				String newKey = Integer.toString(maxId);
				String recordId = (String)keyToRecordId.get(key);
				keyToRecordId.remove(key);
				keyToRecordId.put(newKey, recordId);
				key = newKey;
				result = newKey;
			}
			dos.writeUTF(key + " " + value);
			// Store the data and its index value in the hashtable
			if (keyToRecordId.containsKey(key))
			{
				recordStore.setRecord(Integer.parseInt((String)keyToRecordId.get(key)), bos.toByteArray(), 0, bos.toByteArray().length);
				values.put(key, value);
			}
			else
			{
				int recId = recordStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
				values.put(key, value);
				keyToRecordId.put(key, Integer.toString(recId));
			}
			dos.close();
			bos.close();
		}
		catch (Exception ex)
		{
			CommandFactory.logError("", ex);
			result = null;
		}
		finally
		{
			close(recordStore);
		}
		return result;
	}
	
	// Closes a store that the operations above opened, also when the operation failed or returned early
	private static void close(RecordStore recordStore)
	{
		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{
			CommandFactory.logError("", ex);
		}
	}
	
	// Returns the key under which the value was stored
	public final String putBoolean(String key, boolean value)
	{		
		return put(key, Integer.toString(value ? 1 : 0));
	}

	public final String putInt(String key, int value)
	{
		return put(key, Integer.toString(value));
	}

}
