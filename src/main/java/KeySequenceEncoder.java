// Encodes text as a sequence of key press/release scan codes,
// including SHIFT, CONTROL and ALT modifiers
public final class KeySequenceEncoder
{
    public final char specialChars[] = {}; // Characters inserted for keys whose code is -2
    // Character of each key name in the key table; -1 for the empty names
    public final short keyCodes[] = {
        -1, 16, -1, -1, 27, 8, 10, 9,
        -1, 17, 18, 19, 20, 21, 22, 23,
        32, 127, -1, 24, 25, 26,
        28, 29
    };
    public final String keyNames[] = {
        "", "Shift", "", "", "Escape", "Backspace", "Enter", "Tab",
        "", "Down", "Left", "Right", "PageUp", "PageDown", "End", "Home",
        "Space", "Delete", "", "Insert", "PrintScreen", "CapsLock",
        "NumLock", "ScrollLock"
    };
    
	private int symbolCount = -1;
	private byte metaFlags[] = null;
	private byte scanCodes[] = null;
	private short modifiers[][] = null;
	private int pendingStack[] = null;
	private int stackSize = 0;
	
	// Loads the mapping tables for converting Unicode to host key sequences        
	private void loadTables()
	{
		try
		{
		    symbolCount = -1;
		    stackSize = 0;
		    modifiers = new short[3][2];
		    modifiers[0][0] = 42; // SHIFT
		    modifiers[0][1] = 1; // 0x0001
		    modifiers[1][0] = 29; // CONTROL
		    modifiers[1][1] = 2; // 0x0002
		    modifiers[2][0] = 56; // ALT
		    modifiers[2][1] = 4; // 0x0004
		    pendingStack = new int[3];
		    pendingStack[0] = pendingStack[1] = pendingStack[2] = 0;
        
		    // Calculate number of symbols
		    byte tables[] = CommandFactory.loadResource("", 1000);
		    for (int i = 0; i < tables.length - 3; i += 4)
		    {
			int sym = (tables[i] & 0xff) + (tables[i + 1] & 0xff) * 256;
			if (sym > symbolCount) symbolCount = sym;
		    }
		    symbolCount++;
        
		    // Allocate tables
		    metaFlags = new byte[symbolCount];
		    scanCodes = new byte[symbolCount];
		    for (int i = 0; i < symbolCount; i++)
                metaFlags[i] = scanCodes[i] = 0x00;

		    // Load tables
		    for (int i = 0; i < tables.length - 3; i += 4)
            {
                int sym = (tables[i] & 0xff) + (tables[i + 1] & 0xff) * 256;

                metaFlags[sym] = tables[i + 2];
                scanCodes[sym] = tables[i + 3];
            }
		}
		catch (Exception ex)
		{
		    CommandFactory.logError("", ex);
		}
	}
    
	private int encodeChar(char code, short buf[], int pos)
	{
		if (code != 0)
		{
			short meta = 0x01;
			short scan = 0x35;
            
			if ((code < symbolCount) && (scanCodes[code] != 0))
			{
				meta = (short)(metaFlags[code] & 0x00ff);
				scan = (short)(scanCodes[code] & 0x00ff);
			}

            // If the scan code is SHIFT, CONTROL or ALT, add it to the stack
            int i = 0;
            for (i = 0; i < 3; i++)
                if (modifiers[i][0] == scan)
                    break;
            if (i < 3)
            {
                int j = 0;

                for (j = 0; j < stackSize; j++)
                    if (pendingStack[j] == i)
                        break;
                if (j == stackSize)
                {
                    pendingStack[stackSize++] = i;
                    
                    buf[pos++] = 0x00; // Press
                    buf[pos++] = scan;
                }
                
                return pos;
            }
            
            // Check for metakeys
            for (i = 0; i < 3; i++)
                if ((modifiers[i][1] & meta) != 0)
                    break;
            if (i < 3)
            {
                int j = 0;
                
                for (j = 0; j < stackSize; j++)
                    if (pendingStack[j] == i)
                        break;
                if (j == stackSize)
                {
                    // Push the pressed key onto the stack
                    pendingStack[stackSize++] = i;
                    
                    buf[pos++] = 0x00; // Press
                    buf[pos++] = modifiers[i][0];
                }
            }
            
			// Press and release the main key
			buf[pos++] = 0x00; // Press
			buf[pos++] = scan;
			buf[pos++] = 0x01; // Release
			buf[pos++] = scan;
		}
        
		// Release all keys at the stack in the reverse order
        for (int j = stackSize - 1; j >= 0; j--)
        {
            buf[pos++] = 0x01; // Release
            buf[pos++] = modifiers[pendingStack[j]][0];
        }
        stackSize = 0;
        
		return pos;
	}
    
	// The name of function key n, 1 to 12, that encode reads after a '#': F01 to F12
	public static String functionKeyName(int n)
	{
		return "F" + (n < 10 ? "0" : "") + n;
	}

	public final short[] encode(String s)
	{
		if (metaFlags == null)
			loadTables();
		
		//
		// PROCESS THE SPECIAL CHARACTER SEQUENCES
		//
		int pos = 0;
		StringBuffer expanded = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '#')
			{
				i++;
				if ((i >= s.length()) || (s.charAt(i) == '#'))
				{
					expanded.append('#');
					continue;
				}
                
				// Check for and process the special keys
				int n = 0;
				for (n = 0; n < keyNames.length; n++)
					if (keyCodes[n] != -1)
						if (s.length() - i >= keyNames[n].length())						
							if (s.substring(i, i + keyNames[n].length()).equalsIgnoreCase(keyNames[n]))
							{
								if (keyCodes[n] == -2)
									expanded.append(specialChars);
								else
									expanded.append((char)keyCodes[n]);
								i += keyNames[n].length() - 1;
								n = keyNames.length;
							}
                
				//
				// PROCESS THE FUNCTION KEYS
				//
				if (n == keyNames.length)
				{
					for (n = 1; n < 13; n++)
						if (s.length() - i >= 3)
							if (s.substring(i, i + 3).equalsIgnoreCase(functionKeyName(n)))
							{
								expanded.append((char)(201 + n));
								i += 2;
								n = 13;
							}
					if (n == 13)
					{
						// Not a key name: keep the '#' and read the next character again
						expanded.append('#');
						i--;
					}
				}
            }
			else
				expanded.append(s.charAt(i));
		
		//
		// TRANSLATE THE STRING TO ITS HOST BINARY COUNTERPART
		//
		pos = 0;
		s = expanded.toString();
		short buf[] = new short[s.length() * 8];
		for (int i = 0; i < s.length(); i++)
			pos = encodeChar(s.charAt(i), buf, pos);
        int binLen = 0;
		if ((binLen = encodeChar((char)0, buf, pos)) > 0)
        {
            short result[] = new short[binLen];
            System.arraycopy(buf, 0, result, 0, binLen);
            return result;
        }
        return null;
	}
    
}
